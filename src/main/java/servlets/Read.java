package servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Answers the packets after serial "offset" (0 when absent), waiting for one when there is none
 * yet.
 */
@SuppressWarnings("serial")
public class Read extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String param = request.getParameter("offset");
    // An offset that is not a number throws NumberFormatException, which ContextServlet answers
    // 400.
    int offset = param != null ? Integer.parseInt(param) : 0;
    ArrayList<HashMap<String, Object>> packets = context.read(offset);
    if (packets.isEmpty()) {
      // The request waits just once, then answers whatever has arrived by then.
      context.waitForRead(offset);
      packets = context.read(offset);
    }
    answer(response, packets);
  }
}
