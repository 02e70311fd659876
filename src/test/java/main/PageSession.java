/*
 * Sends requests to the servlets under /Session/, each instance with its own HttpClient and cookie
 * jar, so successive calls share one server-side session. The static startServers runs its work
 * once per JVM. It fills a temporary course directory, launches stubs/CourseServer.java as a child
 * process on a free port and polls until that process answers. It then starts the servlet server
 * through Main.startServerCore on an ephemeral port and records both URLs in static fields. An
 * instance uses either a given server URL or, when none is given, the one startServers records.
 * get, post and send build requests against base. configure prefixes the course URL to its
 * parameters, readUntil pages through Read by packet offset, and webSocket and wsURI reuse the
 * session cookie for WebSocket calls.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.server.Server;

/**
 * A course page's session: a cookie jar and the calls to /Session/ of a server started with
 * Main.startServerCore, whose pages' files the course-server stand-in of stubs/ serves.
 */
class PageSession {
  /**
   * Holds the files that the child process serves; tests also read uploaded files back from here,
   * under uploads/.
   */
  static Path course;
  static String courseURL;
  /**
   * A non-null value means both servers are up, so it is assigned last; an exception earlier in
   * startServers leaves it null, and the next call starts over.
   */
  static String serverURL;

  /** Starts, once for all the tests, the server and the stand-in serving the course files. */
  static synchronized void startServers() throws Exception {
    if (serverURL != null) {
      return;
    }
    course = Files.createTempDirectory("course");
    write("a.txt", "hello\n");
    write("t.html", "<p>hidden</p>\n");
    // Holds every byte value from 0 to 255 once, so a download can be compared byte for byte.
    byte[] bytes = new byte[256];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) i;
    }
    Files.write(course.resolve("bin.dat"), bytes);
    // Hello reads one line from standard input and calls Greeter, so the two sources must be
    // compiled together.
    write("Hello.java", "public class Hello {\n  public static void main(String[] args) {\n"
        + "    System.out.println(Greeter.greet(new java.util.Scanner(System.in).nextLine()));\n  }\n}\n");
    write("Greeter.java", "class Greeter {\n  static String greet(String name) { return \"Hello \" + name; }\n}\n");
    // Echo prints "echo " plus each input line until input ends or a line is exactly "bye"; the
    // WebSocket tests rely on both behaviours.
    write("Echo.java", "public class Echo {\n  public static void main(String[] args) throws Exception {\n"
        + "    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));\n"
        + "    for (String line; (line = in.readLine()) != null && !line.equals(\"bye\"); ) System.out.println(\"echo \" + line);\n  }\n}\n");
    write("a.clj", "(defn sq [x] (* x x))\n");
    // The system property clojure.jars must name a directory; each jar in it is copied next to
    // a.clj so the child process serves it too.
    try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get(System.getProperty("clojure.jars")), "*.jar")) {
      for (Path jar: jars) {
        Files.copy(jar, course.resolve(jar.getFileName()));
      }
    }
    int port;
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the child
    // process can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Launches the child with the same JDK's java as a single source file. The relative path
    // stubs/CourseServer.java is resolved against the working directory. inheritIO sends the
    // child's output to the test output.
    final Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/CourseServer.java", course.toString(), String.valueOf(port)).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    courseURL = "http://127.0.0.1:" + port + "/";
    HttpClient client = HttpClient.newHttpClient();
    // Retries only on IOException, such as a refused connection while the child starts; any HTTP
    // answer, even an error status, ends the loop.
    for (int i = 0; ; i++) {
      try {
        client.send(HttpRequest.newBuilder(URI.create(courseURL + "a.txt")).build(), HttpResponse.BodyHandlers.ofString());
        break;
      } 
      catch (IOException e) {
        // Throws on the 302nd failed attempt (i = 301), after about 30 seconds of 100 ms sleeps.
        if (i > 300) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    // Port 0 asks for an ephemeral port, so the real port is read back from the first connector.
    Server server = Main.startServerCore(0, null, null);
    serverURL = "http://localhost:" + server.getConnectors()[0].getLocalPort() + "/" + Main.contextName + "/";
  }

  static void write(String name, String text) throws IOException {
    Files.write(course.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * One cookie jar per instance keeps each PageSession a separate session; webSocket copies its
   * cookies by hand.
   */
  final CookieManager cookies = new CookieManager();
  final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
  final String base;

  PageSession() throws Exception {
    this(null);
  }

  /** A session with the server at serverURL, or the one that startServers starts when null. */
  PageSession(String serverURL) throws Exception {
    // A caller-given URL, such as the desktop or headless server's, skips starting the shared
    // servers.
    if (serverURL == null) {
      startServers();
      serverURL = PageSession.serverURL;
    }
    base = serverURL + "Session/";
  }

  /** GET servlet?name=value&... with the pairs of params. */
  HttpResponse<String> get(String servlet, String... params) throws Exception {
    // Every GET has a 60-second timeout; HttpClient throws HttpTimeoutException when it passes.
    return send(HttpRequest.newBuilder(URI.create(base + servlet + query(params))).timeout(Duration.ofSeconds(60)));
  }

  HttpResponse<String> post(String servlet, Object json) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + servlet)).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(JSON.encode(json))));
  }

  /**
   * Error statuses do not throw; the response is returned so tests can assert its status code.
   */
  HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Takes name, value pairs: names are appended as they are and values are URL-encoded as UTF-8.
   * For example ("file", "a b", "x", "1") gives "?file=a+b&x=1". No params give "", and an odd
   * count throws ArrayIndexOutOfBoundsException.
   */
  static String query(String... params) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  /** Configures a context whose files come from the stand-in, and answers its id. */
  int configure(String... params) throws Exception {
    // Puts baseURL first, followed by the caller's pairs, so a caller's own baseURL appears later
    // in the query.
    String[] all = new String[params.length + 2];
    all[0] = "baseURL";
    all[1] = courseURL;
    System.arraycopy(params, 0, all, 2, params.length);
    HttpResponse<String> response = get("Configure", all);
    assertEquals(response.body(), 200, response.statusCode());
    // JSONIC may decode a number as any Number subtype, hence the cast to Number before intValue.
    return ((Number) JSON.<Map<String, Object>>decode(response.body()).get("contextId")).intValue();
  }

  /** Reads the packets of context 0 until their text holds expected; answers that text. */
  String readUntil(String expected) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Counts the packets received so far, so each Read asks only for later ones.
    int offset = 0;
    // Searches for expected in the raw JSON text of all responses joined together, not in decoded
    // fields.
    while (sb.indexOf(expected) < 0) {
      HttpResponse<String> response;
      try {
        // A 30-second timeout ends the wait when no new packets arrive, and the test then fails
        // with the text read so far.
        response = send(HttpRequest.newBuilder(URI.create(base + "Read?offset=" + offset)).timeout(Duration.ofSeconds(30)));
      } 
      catch (HttpTimeoutException e) {
        fail("\"" + expected + "\" not read in: " + sb);
        // Never reached, because fail throws; it is needed because response must be assigned on
        // every path.
        return null;
      }
      assertEquals(200, response.statusCode());
      // Each response is a JSON array of packets; its length advances the offset.
      offset += JSON.<List<?>>decode(response.body()).size();
      sb.append(response.body());
    }
    return sb.toString();
  }

  /** A WebSocket builder that sends this session's cookie. */
  WebSocket.Builder webSocket() {
    // The WebSocket builder comes from a new client without this cookie handler, so the cookies
    // are joined into a header as "name=value; " for each one.
    StringBuilder cookie = new StringBuilder();
    for (HttpCookie c: cookies.getCookieStore().getCookies()) {
      cookie.append(c.getName()).append('=').append(c.getValue()).append("; ");
    }
    return HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", cookie.toString());
  }

  /** The ws: URI of servlet (with its query). */
  URI wsURI(String servlet) {
    // replaceFirst on "^http" turns http into ws and https into wss.
    return URI.create(base.replaceFirst("^http", "ws") + servlet);
  }
}
