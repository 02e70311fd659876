package servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import util.AbstractContext;

/**
 * A WebSocket bound to a process of its own, started with context.exec and the values of the
 * repeated parameter "args": its output goes to the page as {"kind": "STDOUT" or "ERROR",
 * "output": text}, the page's messages go to its input. The socket closes when the process has
 * ended; the process is destroyed when the page closes the socket first. Refused when the context
 * starts no process.
 */
@SuppressWarnings("serial")
public class Exec extends WebSocketServlet {
  @Override
  public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
    Process process;
    try {
      // With no "args" parameter, the process gets an empty argument array.
      process = AbstractContext.getCurrentContext(request).exec(Run.arguments(request));
    } 
    catch (IOException e) {
      e.printStackTrace();
      // Returning null refuses the WebSocket handshake.
      return null;
    }
    return process == null ? null : new ProcessSocket(process);
  }

  static class ProcessSocket implements WebSocket.OnTextMessage {
    private final Process process;
    private Connection connection;

    ProcessSocket(Process process) {
      this.process = process;
    }

    @Override
    public void onOpen(Connection connection) {
      this.connection = connection;
      final Thread out = pump("STDOUT", process.getInputStream());
      final Thread err = pump("ERROR", process.getErrorStream());
      // The socket closes only after the process has ended and both pumps have sent all of its
      // output, so no output comes after the close.
      new Thread(() -> {
        try {
          process.waitFor();
          out.join();
          err.join();
        } 
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        // This also runs after an interrupt, so the socket is always closed.
        connection.close();
      }).start();
    }

    private Thread pump(final String kind, final InputStream in) {
      Thread t = new Thread(() -> {
        // Each read of up to 1024 chars becomes one message, so one line of output may be split
        // across several messages.
        char[] chars = new char[1024];
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
          int len;
          while ((len = reader.read(chars)) >= 0) {
            HashMap<String, Object> packet = new HashMap<String, Object>();
            packet.put("kind", kind);
            packet.put("output", new String(chars, 0, len));
            // Here "this" is the ProcessSocket, not the thread. Both pumps share this lock, so
            // their messages never interleave.
            synchronized (this) {
              connection.sendMessage(JSON.encode(packet));
            }
          }
        } 
        catch (IOException e) {
          // the process or the socket has gone
        }
      });
      t.start();
      return t;
    }

    @Override
    public void onMessage(String data) {
      try {
        OutputStream in = process.getOutputStream();
        // The text goes to the process exactly as sent, with no newline added, so the page has to
        // send its own line ends.
        in.write(data.getBytes(StandardCharsets.UTF_8));
        in.flush();
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onClose(int closeCode, String message) {
      // destroy does nothing when the process has already ended.
      process.destroy();
    }
  }
}
