/*
 * Starts the headless ServerMain on an ephemeral port, takes the port from the URL it prints to
 * standard error, and checks that Version answers 200 there.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ServerMainTest {
  @Test
  public void theHeadlessServerPrintsItsURLAndAnswersThere() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      ServerMain.main(new String[] {"-p", "0"});
    } 
    finally {
      // Restoring System.err in finally keeps later tests' output visible even if main throws.
      System.setErr(err);
    }
    Matcher url = Pattern.compile("Server URL: http://[^:/]+:([0-9]+)/" + Main.contextName + "/").matcher(printed.toString());
    assertTrue(printed.toString(), url.find());
    // The printed host may be any name, so only its port is reused, with localhost as the host.
    String local = "http://localhost:" + url.group(1) + "/" + Main.contextName + "/";
    assertEquals(200, new PageSession(local).get("Version").statusCode());
  }
}
