package main;

import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A PrintStream that writes to the original stream and appends the same text to a text area.
 */
public class JTextAreaStream extends PrintStream {
  private final JTextArea area;

  public JTextAreaStream(JTextArea area, PrintStream original) {
    // With autoflush on, byte arrays and println reach the original stream at once.
    super(original, true);
    this.area = area;
  }

  @Override
  public void write(int b) {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    super.write(buf, off, len);
    final String text = new String(buf, off, len);
    // The text is copied out of buf before the call returns. Swing is changed only on the event
    // thread.
    SwingUtilities.invokeLater(() -> area.append(text));
  }
}
