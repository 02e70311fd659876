/*
 * Reports the version read from the package's manifest. AuthFilter lets this through without a
 * context.
 */
package servlets;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers {"version": the Implementation-Version of the jar's manifest}.
 */
@SuppressWarnings("serial")
public class Version extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // getImplementationVersion returns null when no manifest sets the value, and the map then
    // holds null.
    String version = Version.class.getPackage().getImplementationVersion();
    ContextServlet.answer(response, Collections.singletonMap("version", version));
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }
}
