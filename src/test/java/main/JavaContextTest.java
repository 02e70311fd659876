/*
 * Checks through PageSession that JavaContext compiles before running, that it reports compile
 * errors without starting anything, and that a run whose output file cannot be written is refused
 * and leaves nothing running.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class JavaContextTest {
  /**
   * Name-value pairs for Configure. Greeter.java arrives as a hidden, which compile() compiles
   * along with the sources.
   */
  private static final String[] HELLO = {"context", "JavaContext", "sources", "Hello.java", "hiddens", "Greeter.java", "output", "out.txt"};

  @Test
  public void runCompilesAndRunsTheProgram() throws Exception {
    PageSession page = new PageSession();
    page.configure(HELLO);
    page.get("Run", "args", "Hello");
    page.readUntil("\"running\":\"true\"");
    page.post("Write", Collections.singletonMap("message", "World"));
    // Output is read up to the prompt, which here marks the run as over.
    String read = page.readUntil("Wappen&gt;");
    assertTrue(read, read.contains("java -Djava.security.manager"));
    assertTrue(read, read.contains("Hello World\\n"));
    assertTrue(read, read.contains("\"running\":\"false\""));
    assertTrue(page.get("View", "file", "out.txt").body().contains("Hello World"));
  }

  @Test
  public void aFailedCompileRunsNothing() throws Exception {
    PageSession page = new PageSession();
    page.configure(HELLO);
    page.post("Save", Collections.singletonMap("Hello.java", "public class Hello {\n  int x = ;\n}\n"));
    page.get("Run", "args", "Hello");
    String read = page.readUntil("Wappen&gt;");
    // compile() prefixes each diagnostic with the file name and line, which gives Hello.java:2:
    // for the broken second line.
    assertTrue(read, read.contains("Hello.java:2: illegal start of expression"));
    // After a failed compile, run returns before calling super.run, so no running status is ever
    // added.
    assertFalse(read, read.contains("running"));
  }

  @Test
  public void anOutputFileThatCannotBeWrittenLeavesNothingRunning() throws Exception {
    PageSession page = new PageSession();
    page.configure("context", "JavaContext", "sources", "Hello.java", "hiddens", "Greeter.java", "output", "missing/out.txt");
    // The missing directory makes the run fail with 400, and the status afterwards must still say
    // not running.
    assertEquals(400, page.get("Run", "args", "Hello").statusCode());
    assertTrue(page.get("GetStatus").body().contains("\"running\":false"));
  }
}
