package servlets;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Saves the files of the body, a JSON object from path to content.
 */
@SuppressWarnings("serial")
public class Save extends ContextServlet {
  @Override
  @SuppressWarnings("unchecked")
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The cast is unchecked, so JSON values that are not strings are not caught here.
    context.save((HashMap<String, String>) (HashMap<String, ?>) body(request));
    answer(response, new HashMap<String, Object>());
  }
}
