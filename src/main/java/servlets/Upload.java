/*
 * Uploads the named files one after another through AbstractContext.uploadFile to the context's
 * upload URL.
 */
package servlets;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

/**
 * Sends each working file named by a "file" parameter to the context's upload URL.
 */
@SuppressWarnings("serial")
public class Upload extends ContextServlet {
  @Override
  protected void handle(IContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String[] files = request.getParameterValues("file");
    // This check comes first, so nothing is sent when either the URL or the file list is missing.
    if (context.getUpload() == null || files == null) {
      fail(response, HttpServletResponse.SC_BAD_REQUEST, "No upload URL or no file");
      return;
    }
    // The first failing file stops the loop and is answered 502, not the 400 that ContextServlet
    // would give. Files sent before it stay uploaded.
    try {
      for (String file: files) {
        ((AbstractContext) context).uploadFile(file, context.getUpload());
      }
    } 
    catch (IOException e) {
      fail(response, HttpServletResponse.SC_BAD_GATEWAY, e.getMessage());
      return;
    }
    answer(response, new HashMap<String, Object>());
  }
}
