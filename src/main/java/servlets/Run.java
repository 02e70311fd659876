/*
 * Starts the context's program with the "args" values and answers an empty JSON object. The static
 * arguments helper is also used by Exec.
 */
package servlets;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Runs the context's program with the values of the repeated parameter "args".
 */
@SuppressWarnings("serial")
public class Run extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    context.run(arguments(request));
    answer(response, new HashMap<String, Object>());
  }

  /**
   * Without any args parameter this gives an empty array instead of null, so the context always
   * receives an array.
   */
  static String[] arguments(HttpServletRequest request) {
    String[] args = request.getParameterValues("args");
    return args != null ? args : new String[0];
  }
}
