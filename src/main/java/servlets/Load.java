package servlets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Answers the sources as JSON (path to text), or the one named by "file" as plain text.
 */
@SuppressWarnings("serial")
public class Load extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String file = request.getParameter("file");
    // The context's JSON text is passed through as it is, not encoded again.
    if (file == null) {
      reply(response, "application/json", context.load());
    } 
    else {
      reply(response, "text/plain", context.load(file));
    }
  }
}
