package util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A receiver of the packets of a context: a console window or a WebSocket of a page.
 */
public interface IConnection {
  public void close() throws IOException;
  public void send(HashMap<String, Object> packet) throws IOException;
  /**
   * A receiver takes either one packet or a list of packets at once.
   */
  public void send(ArrayList<HashMap<String, Object>> packets) throws IOException;
  public boolean isOpen();
}
