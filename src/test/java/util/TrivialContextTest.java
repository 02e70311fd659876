/*
 * Tests TrivialContext in-process, without a server. The tests cover packet serial numbers and
 * reads from an offset, a blocked waitForRead woken by a new packet, and the refusal of non-HTTP
 * download URLs. They also cover a watched directory that reports a change once, and a disconnect
 * while another connection is sending. configured builds a context from name, value pairs, and
 * Console is a connection whose send can be paused with two latches.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TrivialContextTest {
  /**
   * Pairs go into a HashMap, so a repeated name keeps its last value; an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static TrivialContext configured(String... properties) throws Exception {
    HashMap<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < properties.length; i += 2) {
      map.put(properties[i], properties[i + 1]);
    }
    TrivialContext context = new TrivialContext();
    context.configure(map);
    return context;
  }

  @Test
  public void packetsAreReadFromAnOffsetAndWakeAWaiter() throws Exception {
    final TrivialContext context = configured();
    // Serials start at 1: "a" gets 1, "b" gets 2 and the status gets 3, which the reads below
    // depend on.
    context.addMessage("STDOUT", "a");
    context.addMessage("ERROR", "b");
    context.addStatus("running", "true");

    // read(1) answers the packets after serial 1, here serials 2 and 3.
    ArrayList<HashMap<String, Object>> after1 = context.read(1);
    assertEquals(2, after1.size());
    assertEquals(2, after1.get(0).get("serial"));
    assertEquals("b", after1.get(0).get("output"));
    assertEquals("STATUS", after1.get(1).get("kind"));
    assertEquals("true", ((HashMap<?, ?>) after1.get(1).get("status")).get("running"));
    // Adding a second argument of 1 limits the answer to one packet.
    assertEquals(1, context.read(1, 1).size());
    assertTrue(context.read(3).isEmpty());

    // waitForRead(3) must block while no packet follows serial 3; an IOException escapes as a
    // RuntimeException on the waiter thread.
    Thread waiter = new Thread(() -> {
      try {
        context.waitForRead(3);
      } 
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    waiter.start();
    // 300 ms alive is taken as evidence that it is blocked, not as proof.
    waiter.join(300);
    assertTrue("waits while nothing follows serial 3", waiter.isAlive());
    context.addMessage("STDOUT", "c");
    // The new message gets serial 4, which should wake the waiter well within 5 seconds.
    waiter.join(5000);
    assertFalse(waiter.isAlive());
    assertEquals(4, context.read(3).get(0).get("serial"));
  }

  @Test
  public void onlyHttpURLsAreDownloaded() throws Exception {
    // The cases are a file: base URL, a host containing a space, and a file: source URL; each must
    // throw IOException, and any other exception fails the test.
    for (String[] properties: new String[][] {
        {"baseURL", "file:///etc/"},
        {"baseURL", "http://bad host/"},
        {"sources", "file:///etc/hostname"}}) {
      try {
        configured(properties);
        fail("downloaded with " + String.join(" ", properties));
      } 
      catch (IOException e) {
        // refused
      }
    }
  }

  @Test
  public void aWatchedFileIsReportedOnlyAfterItChanges() throws Exception {
    TrivialContext context = configured("watchDir", "w");
    // The first check reports the saved file; the second answers null because nothing changed
    // since the first.
    context.save("w/out.txt", "x\n");
    assertTrue(context.checkWatchedDir().containsKey("w/out.txt"));
    assertNull(context.checkWatchedDir());
  }

  @Test
  public void aConnectionLeavesWhileAPacketIsSent() throws Exception {
    final TrivialContext context = configured();
    final CountDownLatch sending = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // Null latches make this connection's send return at once.
    final IConnection other = new Console(null, null);
    context.connect(other);
    context.connect(new Console(sending, release));
    final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    Thread reader = new Thread(() -> {
      try {
        // Sends the packet to both connections, blocking inside the latched Console's send until
        // release.
        context.addMessage("STDOUT", "a");
      } 
      catch (Throwable e) {
        failure.set(e);
      }
    });
    reader.start();
    // Returns once the latched send is in progress, so the disconnect below overlaps it.
    sending.await();
    Thread leaving = new Thread(() -> context.disconnect(other));
    leaving.start();
    // Gives the disconnect 300 ms to finish or to block before sending is released; the test
    // accepts either.
    leaving.join(300);
    release.countDown();
    reader.join(5000);
    leaving.join(5000);
    // Any Throwable from addMessage while a connection left during its send was stored here and
    // fails the test.
    assertNull(failure.get());
  }

  /** A connection whose sending counts sending down, then waits for release, when they are given. */
  private static class Console implements IConnection {
    /**
     * Either both latches are null or both are given; a non-null sending with a null release would
     * throw NullPointerException at await.
     */
    private final CountDownLatch sending, release;

    Console(CountDownLatch sending, CountDownLatch release) {
      this.sending = sending;
      this.release = release;
    }

    @Override
    public void send(HashMap<String, Object> packet) throws IOException {
      if (sending != null) {
        sending.countDown();
        try {
          release.await();
        } 
        catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
    }

    @Override
    public void send(ArrayList<HashMap<String, Object>> packets) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
      // Always answers true, so the context keeps the connection on the grounds of it being open.
      return true;
    }
  }
}
