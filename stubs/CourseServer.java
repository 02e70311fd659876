/*
 * Stand-in for the course web server that the pages and their files come from, which can't be
 * had here. Run it as `java stubs/CourseServer.java DIR PORT`: on 127.0.0.1:PORT it serves the
 * files of DIR to GET, and stores each part of a multipart/form-data POST (the working files
 * that the servlet Upload sends) under DIR/uploads/<the part's name>, answering "success".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourseServer {
  public static void main(String[] args) throws IOException {
    final Path root = Paths.get(args[0]).toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    server.createContext("/", exchange -> {
      try {
        if ("POST".equals(exchange.getRequestMethod())) {
          store(root.resolve("uploads"), exchange);
          answer(exchange, 200, "success\n".getBytes(StandardCharsets.UTF_8));
        }
        else {
          Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
          if (file.startsWith(root) && Files.isRegularFile(file)) {
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            answer(exchange, 200, Files.readAllBytes(file));
          }
          else {
            answer(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
          }
        }
      }
      catch (IOException | RuntimeException e) {
        answer(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    System.out.printf("Course server: http://127.0.0.1:%d/ serves %s%n", server.getAddress().getPort(), root);
  }

  /** Stores each part of the multipart body under dir, named by the part's name. */
  static void store(Path dir, HttpExchange exchange) throws IOException {
    Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
    if (!m.find()) {
      throw new IOException("not multipart/form-data");
    }
    // ISO-8859-1 keeps each byte as one character, so binary parts come back unchanged
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part: body.split(Pattern.quote("--" + m.group(1)))) {
      int end = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
      if (part.startsWith("--") || end < 0 || !name.find()) {
        continue;
      }
      String content = part.substring(end + 4);
      if (content.endsWith("\r\n")) {
        content = content.substring(0, content.length() - 2);
      }
      Path file = dir.resolve(name.group(1)).normalize();
      if (!file.startsWith(dir)) {
        throw new IOException("invalid name: " + name.group(1));
      }
      Files.createDirectories(file.getParent());
      Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
    }
  }

  static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
