/*
 * Filters each request before it reaches a servlet. Configure and Version pass straight on,
 * because Configure is what creates a context in the first place. Any other request goes on only
 * when its session already exists, AbstractContext.getCurrentContext finds a context for it, and
 * that context either needs no authentication or already holds an account.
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

import util.AbstractContext;
import util.IContext;

/**
 * Lets through Configure, Version and the requests for a context of the session that needs no
 * account or has one.
 */
public class AuthFilter implements Filter {
  @Override
  public void init(FilterConfig config) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String path = request.getServletPath();
    // endsWith rather than equals matches these names under any servlet-path prefix.
    if (path.endsWith("/Configure") || path.endsWith("/Version")) {
      chain.doFilter(req, res);
      return;
    }
    IContext context;
    try {
      // getSession(false) opens no session, so a request without one is refused below instead of
      // getting an empty session. Any RuntimeException from the lookup counts the same as finding
      // no context.
      context = request.getSession(false) == null ? null : AbstractContext.getCurrentContext(request);
    } catch (RuntimeException e) {
      context = null;
    }
    if (context == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "No such context");
      return;
    }
    // This check reads the context, so it has to come after the null check.
    if (context.isAuthenticationNecessary() && context.getAccount() == null) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated");
      return;
    }
    chain.doFilter(req, res);
  }

  @Override
  public void destroy() {
  }
}
