package servlets;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.IContext;

/**
 * Answers the targets as script text, each file in base64, or the one file named by "file" with
 * its content type.
 */
@SuppressWarnings("serial")
public class View extends ContextServlet {
  /** The MIME types of the text files that the pages use, by extension. */
  public static final HashMap<String, String> aExtMap = new HashMap<String, String>();
  static {
    aExtMap.put("java", "text/x-java");
    aExtMap.put("txt", "text/plain");
    aExtMap.put("html", "text/html");
    aExtMap.put("htm", "text/html");
    aExtMap.put("css", "text/css");
    aExtMap.put("js", "text/javascript");
    aExtMap.put("json", "application/json");
    aExtMap.put("xml", "application/xml");
    aExtMap.put("csv", "text/csv");
    aExtMap.put("scm", "text/x-scheme");
    aExtMap.put("clj", "text/x-clojure");
    aExtMap.put("fr", "text/x-frege");
  }

  /**
   * @return the lower-cased text after the last dot of the file's name, "" when there is none.
   */
  public static String getExtention(String path) {
    String name = new File(path).getName();
    int pos = name.lastIndexOf('.');
    // For example, "src/B.JAVA" gives "java", "Makefile" gives "", and ".bashrc" gives "bashrc".
    return pos < 0 ? "" : name.substring(pos + 1).toLowerCase();
  }

  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String file = request.getParameter("file");
    if (file == null) {
      // With no "file", all targets are answered as one script text.
      reply(response, "text/javascript", context.view());
      return;
    }
    String type = aExtMap.get(getExtention(file));
    if (type != null) {
      String encoding = context.getEncoding();
      // Only the listed text types get a charset: the context's encoding, or UTF-8 when it has
      // none.
      type += "; charset=" + (encoding != null ? encoding : "UTF-8");
    } 
    else {
      // Other files get a type guessed from the name, or application/octet-stream when the name
      // says nothing.
      type = URLConnection.guessContentTypeFromName(file);
      if (type == null) {
        type = "application/octet-stream";
      }
    }
    // The content type has to be set before the stream is taken and written to.
    response.setContentType(type);
    context.view(file, response.getOutputStream());
  }
}
