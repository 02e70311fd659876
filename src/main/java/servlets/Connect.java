/*
 * Opens one WebSocket per page, bound to the request's current context. On open, the socket
 * registers with the context through connect and first sends whatever context.read() returns. Each
 * text message is decoded as a JSON object and passed to context.send. On close, the socket
 * unregisters through disconnect. Its send methods let the context push one packet or a list of
 * packets as JSON text.
 */
package servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.arnx.jsonic.JSON;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import util.AbstractContext;
import util.IConnection;
import util.IContext;

/**
 * The live console of a page: a WebSocket that gets the packets of the context as they are
 * added, and whose messages are JSON objects handed to the context (as the servlet Write does).
 */
@SuppressWarnings("serial")
public class Connect extends WebSocketServlet {
  @Override
  public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
    // The context is looked up once, while the HTTP request is still at hand, and the socket keeps
    // it for its whole life.
    return new Console(AbstractContext.getCurrentContext(request));
  }

  static class Console implements WebSocket.OnTextMessage, IConnection {
    private final IContext context;
    private Connection connection;

    Console(IContext context) {
      this.context = context;
    }

    @Override
    public void onOpen(Connection connection) {
      // send uses connection, so connection is set before connect makes this socket reachable from
      // the context.
      this.connection = connection;
      context.connect(this);
      try {
        send(context.read());
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(String data) {
      try {
        context.send(JSON.decode(data, HashMap.class));
      } 
      catch (IOException | RuntimeException e) {
        // Errors are only printed, so a malformed message leaves the socket open.
        e.printStackTrace();
      }
    }

    @Override
    public void onClose(int closeCode, String message) {
      context.disconnect(this);
    }

    /**
     * Both send methods lock the same Console, so a single packet and a batch never interleave on
     * the connection.
     */
    @Override
    public synchronized void send(HashMap<String, Object> packet) throws IOException {
      connection.sendMessage(JSON.encode(packet));
    }

    @Override
    public synchronized void send(ArrayList<HashMap<String, Object>> packets) throws IOException {
      connection.sendMessage(JSON.encode(packets));
    }

    @Override
    public boolean isOpen() {
      return connection.isOpen();
    }

    @Override
    public void close() throws IOException {
      connection.close();
    }
  }
}
