/*
 * Drives InterpreterBasedContext through PageSession the way a page would: it configures a
 * context, writes input, saves sources and reads output until the expected text appears.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class InterpreterTest {
  @Test
  public void clojureLoadsTheSourcesAndAnswers() throws Exception {
    PageSession page = new PageSession();
    page.configure("context", "InterpreterBasedContext", "sources", "a.clj",
        "jars", "clojure.jar spec.alpha.jar core.specs.alpha.jar", "arguments", "clojure.main",
        "prompt", "user=> ", "loadCommand", "(load-file \"%s\")", "exitCommand", "(System/exit 0)");
    // The text is matched inside the JSON of the packets, hence the escaped quotes and the literal
    // \n.
    page.readUntil("(load-file \\\"a.clj\\\")");
    page.readUntil("#'user/sq");
    page.post("Write", Collections.singletonMap("message", "(sq 7)"));
    page.readUntil("49\\n");

    // The saved a.clj redefines sq to double its argument, so (sq 7) now gives 14 instead of 49.
    // The assertion below checks that a newer load-file appears after the first answer.
    page.post("Save", Collections.singletonMap("a.clj", "(defn sq [x] (+ x x))\n"));
    page.post("Write", Collections.singletonMap("message", "(sq 7)"));
    String read = page.readUntil("14\\n");
    assertTrue(read, read.lastIndexOf("(load-file") > read.indexOf("49\\n"));
    page.post("Write", Collections.singletonMap("abort", "true"));
    page.readUntil("\"running\":\"false\"");
  }

  @Test
  public void anOutputFileThatCannotBeWrittenLeavesNothingRunning() throws Exception {
    PageSession page = new PageSession();
    page.configure();
    // contextId 1 names the context that this failed Configure still registered, since Configure
    // adds it to the list before starting it. That context must not be running.
    assertEquals(400, page.get("Configure", "baseURL", PageSession.courseURL, "context", "InterpreterBasedContext",
        "output", "missing/out.txt").statusCode());
    assertTrue(page.get("GetStatus", "contextId", "1").body().contains("\"running\":false"));
  }
}
