/*
 * Adds CORS headers to every response and answers preflights itself. Whatever Origin the request
 * names is echoed back with credentials allowed, so a page on another origin can send its cookies
 * and read the answer. An OPTIONS request is answered 200 here and never reaches a servlet. Every
 * other method goes on down the chain.
 */
package filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets pages of another origin call the server with their cookies, and answers their preflights.
 */
public class CrossSiteFilter implements Filter {
  @Override
  public void init(FilterConfig config) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String origin = request.getHeader("Origin");
    if (origin != null) {
      // CORS forbids the wildcard "*" together with credentials, hence the echoed origin.
      response.setHeader("Access-Control-Allow-Origin", origin);
      response.setHeader("Access-Control-Allow-Credentials", "true");
    }
    if ("OPTIONS".equals(request.getMethod())) {
      response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
      // Echoing Access-Control-Request-Headers allows whatever headers the preflight asks for.
      // When it asks for none, the header is left out.
      String headers = request.getHeader("Access-Control-Request-Headers");
      if (headers != null) {
        response.setHeader("Access-Control-Allow-Headers", headers);
      }
      response.setStatus(HttpServletResponse.SC_OK);
      return;
    }
    chain.doFilter(req, res);
  }

  @Override
  public void destroy() {
  }
}
