/*
 * Drives the /Session/ servlets over HTTP against the shared server from PageSession.startServers.
 * Each test makes its own PageSession, so contexts and their ids are separate per session,
 * starting at 0 as the first test asserts. The tests configure contexts from the course files,
 * then check the effects and answers of Load, Save, View, Write, Upload, GetStatus and Version,
 * the CORS preflight headers and the refusal status codes.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.junit.Test;

public class SessionServletsTest {
  /**
   * Name, value pairs for Configure; a value can list several files separated by spaces, as
   * "t.html bin.dat" does.
   */
  private static final String[] FILES = {"sources", "a.txt", "hiddens", "t.html bin.dat", "targets", "a.txt bin.dat", "upload", "upload"};

  /**
   * Asserts status 200 with the body as the failure message, then decodes the body as a JSON
   * object.
   */
  private static Map<String, Object> json(HttpResponse<String> response) {
    assertEquals(response.body(), 200, response.statusCode());
    return JSON.decode(response.body());
  }

  @Test
  public void configureDownloadsIntoAFreshWorkingDirectory() throws Exception {
    PageSession page = new PageSession();
    assertEquals(0, page.configure(FILES));
    // A second Configure in the same session gets the next id, 1, with a working directory of its
    // own.
    assertEquals(1, page.configure());
    HttpResponse<String> policy = page.get("View", "file", Main.contextName + ".policy");
    assertTrue(policy.body().startsWith("grant {"));
    // Read as raw bytes rather than a String, so that every byte can be compared.
    HttpResponse<byte[]> binary = page.client.send(HttpRequest.newBuilder(URI.create(page.base + "View?file=bin.dat")).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertArrayEquals(Files.readAllBytes(PageSession.course.resolve("bin.dat")), binary.body());
    assertEquals("application/octet-stream", binary.headers().firstValue("Content-Type").get());
    // Context 1 was configured without sources, so a.txt is not in its working directory and View
    // answers 400.
    assertEquals(400, page.get("View", "file", "a.txt", "contextId", "1").statusCode());
  }

  @Test
  public void loadSaveAndView() throws Exception {
    PageSession page = new PageSession();
    page.configure(FILES);
    // Load without a file answers a JSON map from file name to content; with a file it answers
    // that file's raw text.
    assertEquals("hello\n", json(page.get("Load")).get("a.txt"));
    assertEquals("hello\n", page.get("Load", "file", "a.txt").body());

    json(page.post("Save", Collections.singletonMap("a.txt", "changed\n")));
    assertEquals("changed\n", page.get("Load", "file", "a.txt").body());
    json(page.post("Save", Collections.singletonMap("new.txt", "new\n")));
    assertEquals("new\n", json(page.get("Load")).get("new.txt"));

    // A file listed under hiddens can still be viewed; the Content-Type is compared with spaces
    // removed, so "text/html; charset=UTF-8" also matches.
    HttpResponse<String> text = page.get("View", "file", "t.html");
    assertEquals("<p>hidden</p>\n", text.body());
    assertEquals("text/html;charset=UTF-8", text.headers().firstValue("Content-Type").get().replace(" ", ""));
    String script = page.get("View").body();
    // View without a file answers a script, which must hold a line for a.txt with a quoted name,
    // colon, quoted value and a CRLF ending.
    assertTrue(script, script.contains("\"a.txt\": \"Y2hhbmdlZAoA\"\r\n"));
  }

  @Test
  public void writeRenamesAndDeletes() throws Exception {
    PageSession page = new PageSession();
    page.configure(FILES);
    // rename takes a [from, to] array and delete takes one name; Write's own answers are not
    // checked, only their effects through Load.
    page.post("Write", Collections.singletonMap("rename", new String[] {"a.txt", "b.txt"}));
    assertEquals("hello\n", json(page.get("Load")).get("b.txt"));
    page.post("Write", Collections.singletonMap("delete", "b.txt"));
    assertEquals(400, page.get("Load", "file", "b.txt").statusCode());
  }

  @Test
  public void uploadSendsAWorkingFileToTheCourseServer() throws Exception {
    PageSession page = new PageSession();
    page.configure(FILES);
    json(page.post("Save", Collections.singletonMap("up.txt", "to upload\n")));
    // Upload posts the working file to the course server's process, which stores it under
    // course/uploads.
    json(page.get("Upload", "file", "up.txt"));
    assertEquals("to upload\n", new String(Files.readAllBytes(PageSession.course.resolve("uploads/up.txt"))));

    // Both refusals answer 400: the first has no file parameter, and context 1 is new and has no
    // up.txt.
    assertEquals(400, page.get("Upload").statusCode());
    page.configure();
    assertEquals(400, page.get("Upload", "file", "up.txt", "contextId", "1").statusCode());
  }

  @Test
  public void statusListsTheFilesWrittenIntoWatchDir() throws Exception {
    PageSession page = new PageSession();
    // watchDir is a path relative to the working directory; no process has been started yet, so
    // running is false.
    page.configure("watchDir", "w");
    assertEquals(false, json(page.get("GetStatus")).get("running"));
    page.post("Save", Collections.singletonMap("w/out.txt", "x\n"));
    assertTrue(json(page.get("GetStatus")).get("watchDir").toString().contains("w/out.txt"));
  }

  @Test
  public void versionAnswersTheImplementationVersion() throws Exception {
    Map<String, Object> version = json(new PageSession().get("Version"));
    // getImplementationVersion can be null when no manifest attribute exists; assertEquals(null,
    // ...) would pass for a missing key too, hence the extra containsKey check.
    assertEquals(Main.class.getPackage().getImplementationVersion(), version.get("version"));
    assertTrue(version.containsKey("version"));
  }

  @Test
  public void anotherOriginMayCall() throws Exception {
    PageSession page = new PageSession();
    // An OPTIONS request with Origin and Access-Control-Request-Headers is how a browser asks
    // before a cross-origin POST with a JSON content type.
    HttpResponse<String> preflight = page.send(HttpRequest.newBuilder(URI.create(page.base + "Save"))
        .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://course.example")
        .header("Access-Control-Request-Headers", "content-type"));
    assertEquals(200, preflight.statusCode());
    // With credentials allowed, the origin must be echoed back; a "*" value would not be accepted
    // by browsers.
    assertEquals("http://course.example", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
    assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Credentials").get());
    assertEquals("content-type", preflight.headers().firstValue("Access-Control-Allow-Headers").get());
  }

  @Test
  public void refusals() throws Exception {
    PageSession page = new PageSession();
    // A fresh session has no context, so Run answers 403 rather than 400.
    assertEquals("no context yet", 403, page.get("Run").statusCode());
    assertEquals(400, page.get("Configure", "baseURL", "file:///etc/").statusCode());
    assertEquals(400, page.get("Configure", "context", "AbstractContext").statusCode());
    assertEquals(400, page.get("Configure", "context", "ContextBuffer").statusCode());
    // The source missing.txt is not in the course directory, so its download fails and Configure
    // answers 400.
    assertEquals("download fails", 400, page.get("Configure", "baseURL", PageSession.courseURL, "sources", "missing.txt").statusCode());

    page.configure(FILES);
    // Paths that climb out of the working directory are refused with 400 by Load, View and Save
    // alike.
    assertEquals(400, page.get("Load", "file", "../x").statusCode());
    assertEquals(400, page.get("View", "file", "../x").statusCode());
    assertEquals(400, page.post("Save", Collections.singletonMap("../x", "x")).statusCode());
    // Only context 0 exists in this session here, so the unknown id 7 answers 403.
    assertEquals(403, page.get("Load", "contextId", "7").statusCode());

    page.configure("context", "LockedContext");
    // Of the two locked contexts, only the second gets a uid; the first, with id locked - 1,
    // answers 401 and the second answers 200.
    int locked = page.configure("context", "LockedContext", "uid", "student");
    assertEquals(401, page.get("GetStatus", "contextId", String.valueOf(locked - 1)).statusCode());
    assertEquals(200, page.get("GetStatus", "contextId", String.valueOf(locked)).statusCode());
  }
}
