/*
 * Checks two WebSocket servlets against Echo.java. Connect attaches a socket to a process that Run
 * already started: it first sends the packets so far, then takes JSON messages for the process's
 * input and abort commands. Exec starts the process itself and passes each text frame to its
 * standard input. Received queues the frames so each test can block on until, waiting at most 30
 * seconds for each frame.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebSocketTest {
  /** Puts each text that arrives, and "closed" at the close, in a queue. */
  static class Received implements WebSocket.Listener {
    /**
     * Filled on the WebSocket's listener thread and polled on the test thread; the queue is
     * unbounded.
     */
    final BlockingQueue<String> texts = new LinkedBlockingQueue<String>();

    @Override
    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
      texts.add(data.toString());
      // The WebSocket delivers one message per request, so without request(1) no further onText
      // would arrive; fragments are queued separately, whatever last is.
      socket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
      texts.add("closed");
      return null;
    }

    /** Takes the texts until one holds expected, and answers them. */
    String until(String expected) throws InterruptedException {
      StringBuilder sb = new StringBuilder();
      while (sb.indexOf(expected) < 0) {
        // Answers null after 30 seconds without a frame, and the assertion then fails with the
        // text so far.
        String text = texts.poll(30, TimeUnit.SECONDS);
        assertTrue("\"" + expected + "\" not received in: " + sb, text != null);
        sb.append(text);
      }
      return sb.toString();
    }
  }

  @Test
  public void connectIsTheLiveConsole() throws Exception {
    PageSession page = new PageSession();
    page.configure("context", "JavaContext", "sources", "Echo.java");
    page.get("Run", "args", "Echo");
    // Waits until Run's status packets show running, so Connect attaches to a live process.
    page.readUntil("\"running\":\"true\"");
    Received received = new Received();
    WebSocket socket = page.webSocket().buildAsync(page.wsURI("Connect"), received).join();
    // The first frame is a JSON array of the packets sent before the connection.
    assertTrue(received.until("]").startsWith("[{"));
    socket.sendText("{\"message\": \"one\"}", true).join();
    received.until("echo one");
    socket.sendText("{\"abort\": \"true\"}", true).join();
    // The abort command ends the process, which shows as a running status of false.
    received.until("\"running\":\"false\"");
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
  }

  @Test
  public void execBindsAProcessToTheSocket() throws Exception {
    PageSession page = new PageSession();
    page.configure("context", "JavaContext", "sources", "Echo.java");
    Received received = new Received();
    // contextId is omitted, so the servlet uses context 0 and passes the args to the process it
    // starts.
    WebSocket socket = page.webSocket().buildAsync(page.wsURI("Exec?args=Echo"), received).join();
    socket.sendText("two\n", true).join();
    String texts = received.until("echo two\\n");
    assertTrue(texts, texts.contains("\"kind\":\"STDOUT\"") && texts.contains("\"kind\":\"ERROR\""));
    // "bye" ends Echo's loop, and the socket is then closed, which until("closed") waits for.
    socket.sendText("bye\n", true).join();
    received.until("closed");

    page.configure();
    try {
      // Context 1 is configured with no context class, and the refused handshake surfaces as a
      // CompletionException wrapping WebSocketHandshakeException.
      page.webSocket().buildAsync(page.wsURI("Exec?args=Echo&contextId=1"), new Received()).join();
      throw new AssertionError("a TrivialContext has no process to bind");
    } 
    catch (CompletionException e) {
      assertEquals(java.net.http.WebSocketHandshakeException.class, e.getCause().getClass());
    }
  }
}
