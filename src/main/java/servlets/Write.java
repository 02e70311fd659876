package servlets;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Hands the body, a JSON object (message, eof, abort, delete, rename or save), to the context.
 */
@SuppressWarnings("serial")
public class Write extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String result = context.send(body(request));
    // A null result is answered as an empty JSON object.
    reply(response, "application/json", result != null ? result : "{}");
  }
}
