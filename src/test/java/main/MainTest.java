package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop program, under a display (xvfb-run in CI). */
public class MainTest {
  /**
   * Holds everything written to System.err from setup onward; System.err is not restored
   * afterwards, so later output in this JVM also lands here.
   */
  private static final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
  /**
   * Set only by the setup's polling and shared by every test, so the tests depend on setup having
   * found the window.
   */
  private static Main frame;

  @BeforeClass
  public static void startTheDesktopProgram() throws Exception {
    // A failed assumption in @BeforeClass marks the tests as skipped rather than failed, because
    // no window can be shown without a display.
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    // Redirected before main runs so the port warning lands in the buffer; autoflush lets toString
    // see it without an explicit flush.
    System.setErr(new PrintStream(stderr, true));
    // The port "notanumber" cannot be parsed; the first test expects the warning for it and still
    // a nonzero port in the URL.
    Main.main(new String[] {"-p", "notanumber", "-t", "Course Server"});
    waitFor(() -> {
      for (Frame f: Frame.getFrames()) {
        // Matching the title as well as the type picks this window out from any other Main frames
        // open in the JVM.
        if (f instanceof Main && "Course Server".equals(f.getTitle())) {
          frame = (Main) f;
        }
      }
      // The && short-circuits, so the Swing call runs only after the frame has been found.
      return frame != null && onSwingThread(() -> find(frame, JTextField.class).get(0).getText().startsWith("http://"));
    });
  }

  /**
   * Calls the condition, sleeping 100 ms after each false answer; when i reaches 300, after about
   * 30 seconds, the assertion fails. Exceptions thrown by the condition propagate at once.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; !condition.call(); i++) {
      assertTrue("waited in vain", i < 300);
      Thread.sleep(100);
    }
  }

  /**
   * invokeAndWait blocks until the lambda has run on the event thread, and it must not itself be
   * called from that thread. The list carries the value out because a lambda cannot assign a local
   * variable. A checked exception from call is wrapped in a RuntimeException, which invokeAndWait
   * rethrows inside an InvocationTargetException.
   */
  private static <T> T onSwingThread(Callable<T> call) throws Exception {
    ArrayList<T> result = new ArrayList<T>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.add(call.call());
      } 
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return result.get(0);
  }

  /**
   * Walks the tree depth-first in getComponents order, adding a match before its descendants, so
   * get(0) is the first match in that order.
   */
  private static <T> ArrayList<T> find(Container container, Class<T> type) {
    ArrayList<T> found = new ArrayList<T>();
    for (Component c: container.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      // A matching component that is also a container is searched as well, so nested matches are
      // not missed.
      if (c instanceof Container) {
        found.addAll(find((Container) c, type));
      }
    }
    return found;
  }

  @Test
  public void theWindowShowsTheServerURLAndItsLog() throws Exception {
    // Checks the warning printed during setup, when "notanumber" failed to parse.
    assertTrue(stderr.toString().contains("Port is specified but cannot be parsed (ignored)"));
    String url = onSwingThread(() -> find(frame, JTextField.class).get(0).getText());
    // The port must start with a nonzero digit. Main.contextName is inserted into the regex
    // unquoted.
    assertTrue(url, url.matches("http://localhost:[1-9][0-9]*/" + Main.contextName + "/"));
    // The log area can lag behind the URL field, so this polls until the log names the same URL.
    waitFor(() -> onSwingThread(() -> find(frame, JTextArea.class).get(0).getText().contains("Server URL: " + url)));
    String log = onSwingThread(() -> find(frame, JTextArea.class).get(0).getText());
    assertTrue(log, log.contains("java.home: " + System.getProperty("java.home")));
    assertEquals("Server log", onSwingThread(() -> find(frame, JTabbedPane.class).get(0).getTitleAt(0)));
  }

  @Test
  public void configureOpensATabForTheContext() throws Exception {
    // Talks to the server that this window runs, not to the one that PageSession.startServers
    // starts; Configure is sent with no parameters.
    String url = onSwingThread(() -> find(frame, JTextField.class).get(0).getText());
    new PageSession(url).get("Configure");
    final JTabbedPane tabs = onSwingThread(() -> find(frame, JTabbedPane.class).get(0));
    // The tab is added some time after the HTTP answer, so this polls for the second tab.
    waitFor(() -> onSwingThread(() -> tabs.getTabCount() == 2));
    assertEquals("#0", onSwingThread(() -> tabs.getTitleAt(1)));
    // Joins the button texts with '|' so that one regex can check both their presence and their
    // order.
    String buttons = onSwingThread(() -> {
      StringBuilder sb = new StringBuilder();
      for (AbstractButton b: find((Container) tabs.getComponentAt(1), AbstractButton.class)) {
        sb.append(b.getText()).append('|');
      }
      return sb.toString();
    });
    // The ".*" before each name allows other buttons, or other text before a name, while still
    // requiring these four buttons in this order.
    assertTrue(buttons, buttons.matches(".*Abort Process\\|.*Reset\\|.*Info\\|.*Open Directory\\|.*"));
    assertEquals(1, onSwingThread(() -> find((Container) tabs.getComponentAt(1), JTextArea.class)).size());
  }
}
