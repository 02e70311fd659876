package servlets;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import util.AbstractContext;
import util.IContext;

/**
 * A servlet of /Session/ that works on the context that the request names (AuthFilter has
 * checked that it exists). GET and POST are served alike; an IOException of the context, a
 * malformed JSON body or number is answered 400 with its message.
 */
@SuppressWarnings("serial")
public abstract class ContextServlet extends HttpServlet {
  protected abstract void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      // AuthFilter has already answered 403 for a request whose context does not exist.
      handle(AbstractContext.getCurrentContext(request), request, response);
    } 
    catch (IOException | JSONException | IllegalArgumentException e) {
      fail(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }

  /** The request's body, a JSON object, read as UTF-8 where the request names no charset. */
  @SuppressWarnings("unchecked")
  static HashMap<String, Object> body(HttpServletRequest request) throws IOException {
    // a form's body has been taken apart into parameters already
    if (String.valueOf(request.getContentType()).startsWith("application/x-www-form-urlencoded")) {
      throw new IOException("The body must be JSON, not a form");
    }
    // The encoding has to be set before getReader, or it has no effect on the reader.
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    return JSON.decode(request.getReader(), HashMap.class);
  }

  static void answer(HttpServletResponse response, Object json) throws IOException {
    reply(response, "application/json", JSON.encode(json));
  }

  /** Answers text of the given MIME type in UTF-8. */
  static void reply(HttpServletResponse response, String type, String text) throws IOException {
    // The charset is set before getWriter, so the writer encodes the text as UTF-8.
    response.setContentType(type + "; charset=UTF-8");
    response.getWriter().write(text);
  }

  static void fail(HttpServletResponse response, int status, String message) throws IOException {
    // reset drops headers and buffered output, so the error text replaces a half-written answer.
    // Per the servlet API, it throws IllegalStateException once the response is committed.
    response.reset();
    response.setStatus(status);
    // A null message is answered as the text "null".
    reply(response, "text/plain", String.valueOf(message));
  }
}
