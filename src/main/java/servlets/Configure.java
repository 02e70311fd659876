/*
 * Builds one new context per request. The parameters are flattened, util.<context> is instantiated
 * by reflection, and the context is configured, appended to the session's contextList and started
 * with uid and pass. Its index in that list becomes the contextId that later requests name. When a
 * Main window is stored under Main.FRAME, it is told about the context on the Swing thread. A
 * failure at any step is answered 400.
 */
package servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.SwingUtilities;

import main.Main;
import util.IContext;

/**
 * Creates a context of the class that the parameter "context" names (TrivialContext when
 * absent), configures it with the request's parameters, adds it to the session's contextList
 * and starts it. Answers {"contextId": its index in that list}.
 */
@SuppressWarnings("serial")
public class Configure extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    final HashMap<String, String> params = new HashMap<String, String>();
    for (Map.Entry<String, String[]> e: request.getParameterMap().entrySet()) {
      // Only the first value of a repeated parameter is kept, so ?a=1&a=2 yields a=1.
      params.put(e.getKey(), e.getValue()[0]);
    }
    String name = params.containsKey("context") ? params.get("context") : "TrivialContext";
    final IContext context;
    try {
      // A class that is not an IContext fails asSubclass with ClassCastException. That, a missing
      // class, or a missing no-argument constructor all end in 400.
      context = Class.forName("util." + name).asSubclass(IContext.class).getDeclaredConstructor().newInstance();
    } 
    catch (ReflectiveOperationException | ClassCastException e) {
      ContextServlet.fail(response, HttpServletResponse.SC_BAD_REQUEST, "Unknown context: " + name);
      return;
    }
    final int id;
    try {
      context.configure(params);
      HttpSession session = request.getSession();
      // Locking the session stops two concurrent Configure calls from each creating a list or
      // getting the same index. The first context gets id 0, the next id 1.
      synchronized (session) {
        @SuppressWarnings("unchecked")
        ArrayList<IContext> contextList = (ArrayList<IContext>) session.getAttribute("contextList");
        if (contextList == null) {
          contextList = new ArrayList<IContext>();
          session.setAttribute("contextList", contextList);
        }
        contextList.add(context);
        id = contextList.size() - 1;
      }
      // start runs only after the context is in the list. A start that throws is answered 400 but
      // leaves the context registered under its id.
      context.start(params.get("uid"), params.get("pass"));
    } 
    catch (Exception e) {
      ContextServlet.fail(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
      return;
    }
    final Main frame = (Main) getServletContext().getAttribute(Main.FRAME);
    if (frame != null) {
      // The lambda captures id, params and context, which is why all three are final.
      SwingUtilities.invokeLater(() -> frame.addContext(id, params, context));
    }
    ContextServlet.answer(response, Collections.singletonMap("contextId", id));
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }
}
