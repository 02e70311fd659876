package servlets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Answers whether a program runs, and the output and watchDir files updated since the last look.
 */
@SuppressWarnings("serial")
public class GetStatus extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The map from getStatus is sent as it is, encoded as JSON.
    answer(response, context.getStatus());
  }
}
