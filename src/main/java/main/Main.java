/*
 * Runs a desktop window that hosts an embedded Jetty web application and shows one tab per
 * execution context. main reads the port and title options, then on the Swing event thread builds
 * the frame, sends standard output and error into the server log tab, and starts the server.
 * startServerCore registers the filters and session servlets and, once started, stores the frame
 * in the servlet context under FRAME. addContext adds a tab whose buttons act on an IContext and
 * whose console receives that context's output through an IConnection it registers.
 */
package main;

import filters.AuthFilter;
import filters.CrossSiteFilter;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import servlets.Configure;
import servlets.Connect;
import servlets.Exec;
import servlets.GetStatus;
import servlets.Load;
import servlets.Read;
import servlets.Run;
import servlets.Save;
import servlets.Upload;
import servlets.Version;
import servlets.View;
import servlets.Write;

import util.IConnection;
import util.IContext;

@SuppressWarnings("serial")
public class Main extends JFrame {
  private  static final long serialVersionUID = 1L;
  /**
   * Servlet context attribute name under which startServer stores this frame.
   */
  public final static String FRAME = "frame";
  /**
   * Used both as the web application's context path and as the last segment of the printed URL.
   */
  final static String contextName = "WappenLite";
  
  private Server server;
  JPanel panel;
  /**
   * Read-only display of the server URL; shows a placeholder until startServer fills it in.
   */
  private JTextField urlField;
  private JTabbedPane tabbedPane;

  /**
   * Called from main before startServer; until it runs, urlField is null, which startServer checks
   * for.
   */
  public void init() {
    TypeUtil.convertHexDigit((byte) '0');  // touch Jetty's TypeUtil before anything else

    panel = new JPanel();
    setLayout(new BorderLayout());
    add("North", panel);

    JLabel label = new JLabel("Server URL: ");
    panel.add(label);

    urlField = new JTextField("(not yet started)", 48);
    urlField.setEditable(false);
    urlField.setFont(new Font("Monospaced", Font.PLAIN, urlField.getFont().getSize()));
    panel.add(urlField);

    tabbedPane = new JTabbedPane();
    add("Center", tabbedPane);
    
    JTextArea serverLog = new JTextArea(20, 80);
    serverLog.setFont(new Font("Monospaced", Font.PLAIN, serverLog.getFont().getSize()));
    serverLog.setEditable(false);
    final JScrollPane  scroll = new JScrollPane(serverLog);
    tabbedPane.addTab("Server log", scroll);
    
    // From here on, everything printed to System.out or System.err goes to JTextAreaStream, which
    // is given the log area and the previous stream, so server output shows in the log tab.
    System.setOut(new JTextAreaStream(serverLog, System.out)); 
    System.setErr(new JTextAreaStream(serverLog, System.err));
    System.out.printf("java.home: %s%n", System.getProperty("java.home"));
  }
  
  private static void addLine(StringBuffer buffer, String msg) {
    buffer.append(msg+"\n");
  }
  
  /**
   * Adds a tab titled "#" plus id. Abort and Reset ask for confirmation first, and a failed reset
   * shows its IOException message in an error dialog. Info shows env and the working directory,
   * and Open Directory opens that directory through Desktop.
   */
  public void addContext(int id, final HashMap<String, String> env, final IContext context) {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    final JPanel toolBox = new JPanel();
    toolBox.setAlignmentX(0);
    toolBox.setLayout(new BoxLayout(toolBox, BoxLayout.X_AXIS));

    final JButton abortButton = new JButton();
    // Each button gets its symbol prefix only when its font can draw that code point; otherwise it
    // uses plain text.
    if (abortButton.getFont().canDisplay(0x2620)) {
        abortButton.setText("(\u2620) Abort Process");
    }
    else {
        abortButton.setText("Abort Process");
    }

    abortButton.addActionListener(e -> {
      int result = JOptionPane.showConfirmDialog(Main.this, "Do you really want to abort the process?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      if (result == JOptionPane.YES_OPTION) {
          context.abort();
      }
    });
    toolBox.add(abortButton);
    
    JButton resetButton = new JButton();
    if (resetButton.getFont().canDisplay(0x21BA)) {
        resetButton.setText("(\u21BA) Reset");
    }
    else {
        resetButton.setText("Reset");
    }
    resetButton.addActionListener(e -> {
        int result = JOptionPane.showConfirmDialog(Main.this, "Do you really want to reset?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            try {
                context.reset();
            } 
            catch (IOException e1) {
                JOptionPane.showConfirmDialog(Main.this, "Could not reset (" + e1.getMessage() + ").", "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        
      }
    });
    toolBox.add(resetButton);
    
    StringBuffer buf = new StringBuffer();
    addLine(buf, String.format("Context (id: %d) Information", id));

    // Entries follow HashMap iteration order, which is unspecified, so the listed order can vary.
    for (String key: env.keySet()) {
      String val = env.get(key);
      addLine(buf, String.format("   %s:\t%s", key, val));
    }
    // cwd is assigned exactly once so the Open Directory lambda can capture it; if getBaseDir
    // throws, the placeholder text is kept.
    String cwd;
    {
        String path = "(unknown)";
        try {
            path = context.getBaseDir();
        } 
        catch (IOException e) {
        }
        cwd = path;
    }
    addLine(buf, String.format("Working Dir:\t%s", cwd));
    
    final JTextPane info = new JTextPane();
    info.setContentType("text/html");
    // The pre block keeps the tabs and newlines from addLine laid out as written inside the HTML
    // pane.
    info.setText("<html><pre>"+buf.toString()+"</pre></html>");
    info.setEditable(false);
    info.setBackground(null);
    info.setBorder(null); 

    final JScrollPane iScrollPane = new JScrollPane(info);
    iScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    iScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    iScrollPane.setAlignmentX(0);

    {
      final JButton infoButton = new JButton();
      if (infoButton.getFont().canDisplay(0x1F6C8)) {
          // Code points above the Basic Multilingual Plane need a surrogate pair, which the
          // String(int[], int, int) constructor builds.
          infoButton.setText("("+new String(new int[]{0x1F6C8}, 0, 1)+") Info");
      }
      else {
          infoButton.setText("Info");
      }
      infoButton.addActionListener(e -> {
        // The same scroll pane is shown every time, so the info text is fixed when the tab is
        // created.
        JOptionPane.showConfirmDialog(Main.this, iScrollPane, "Info", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
      });
      toolBox.add(infoButton);
    }
    {
      JButton openButton = new JButton();
      if (openButton.getFont().canDisplay(0x1F4C2)) {
          openButton.setText("("+new String(new int[]{0x1F4C2}, 0, 1)+") Open Directory");
      }
      else {
          openButton.setText("Open Directory");
      }
      openButton.addActionListener(e -> {
        try {
          Desktop.getDesktop().open(new File(cwd));
        } 
        catch (Exception e1) {
            JOptionPane.showConfirmDialog(Main.this, "Could not open the working directory (" + e1.getMessage() + ").", "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }        
      });
      toolBox.add(openButton);
    }
    panel.add(toolBox);
    
    final JTextArea console = new JTextArea();
    console.setFont(new Font("Monospaced", Font.PLAIN, console.getFont().getSize()));
    console.setEditable(false);

    {
      context.connect(new IConnection() {
        @Override
        public void close() throws IOException {
            // Disabling the console marks the closed connection; the text already shown stays.
            console.setEnabled(false);
        }
        @Override
        public void send(HashMap<String, Object> json) throws IOException {
            // A single message is wrapped in a one-element list so both send variants share the
            // same filtering.
            ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
            arr.add(json);
            send(arr);
        }
        @Override
        public void send(ArrayList<HashMap<String, Object>> json) throws IOException {
          for (HashMap<String, Object> map: json) {
            // Maps without an output entry are skipped; a non-String value makes the cast throw
            // ClassCastException.
            Object output = map.get("output");
            if (output != null) {
              console.append((String)output);
            }
          }
        }
        @Override
        public boolean isOpen() {
          return true;
        }
      });
    }
    JScrollPane scrollPane = new JScrollPane(console);
    scrollPane.setAlignmentX(0);
    panel.add(scrollPane);
    panel.validate();
    tabbedPane.addTab("#"+id, panel);
  }
	
  /**
   * Accepts -p PORT and -t TITLE in any order and ignores other arguments. For example, "-p 8080
   * -t Demo" gives port 8080 and title Demo. A missing or non-numeric port value keeps port 0,
   * which lets the connector pick a free port.
   */
  public static void main(String[] args) {
    TypeUtil.convertHexDigit((byte) '0');  // touch Jetty's TypeUtil before anything else

    int port0 = 0;
    String title0 = "WappenLiteVer2";
    
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "-p":
          try {
            port0 = Integer.parseInt(args[i+1]);
            // The index moves past the value only after a successful parse, so a bad value is
            // examined next as an option.
            i += 1;
          } 
          catch (Exception e1) {
            System.err.printf("WappenLite.Port is specified but cannot be parsed (ignored).%n");
          }
          break;
        case "-t":
          try {
            title0 = args[i+1];
            i += 1;
          } 
          catch (ArrayIndexOutOfBoundsException e1) {
            System.err.printf("WappenLite.Title is not specified.%n");
          }
          break;
      }
    }
    
    final int port = port0;
    final String title = title0;

    // All frame work, including the server start, runs on the event thread that owns the URL
    // field.
    SwingUtilities.invokeLater(() -> {
      Main frame = new Main();
      frame.setVisible(true);
      frame.init();
      frame.setTitle(title);
      frame.pack();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      try {
        frame.startServer("localhost", port);
      } 
      catch (Exception e) {
        e.printStackTrace();
      }
    });
  }
  
  private void startServer(String host, int port) throws IOException {
    try {
      server = startServerCore(port, FRAME, this);
      Connector currentConnector = server.getConnectors()[0];
      int realPort = currentConnector.getLocalPort();
      String urlStr = String.format("http://%s:%d/%s/", host, realPort, contextName);
      if (urlField != null) {
        urlField.setText(urlStr);
        urlField.requestFocusInWindow();
        urlField.selectAll();
      }
      System.err.printf("Server URL: %s%n", urlStr);
    } 
    catch (Exception e) {
      System.err.println("Server failed to start.");
      e.printStackTrace(System.err);
    }
  }
  
  /**
   * With an empty configuration list the web application reads no descriptor, so every filter and
   * servlet it has is registered here in code.
   */
  static Server startServerCore(int port, String key, Object value) throws Exception {
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setPort(port);
    Server server = new Server();
    server.setConnectors(new Connector[]{connector});
  
    WebAppContext web = new WebAppContext();
    String context = String.format("/%s", contextName);
    web.setContextPath(context);
    // Parent-first loading makes the web application use the launcher's classes, so types such as
    // Main are the same classes on both sides.
    web.setParentLoaderPriority(true);
    web.setConfigurations(new Configuration[] {});

    web.addFilter(CrossSiteFilter.class, "/*", null);
    web.addFilter(AuthFilter.class, "/Session/*", null);

    web.addServlet(Configure.class, "/Session/Configure");
    {
      final ServletHolder connect = web.addServlet(Connect.class, "/Session/Connect");
      connect.setInitParameter("maxIdleTime", "18000000"); // five hours
    }
    web.addServlet(Save.class, "/Session/Save");
    web.addServlet(View.class, "/Session/View");
    web.addServlet(GetStatus.class, "/Session/GetStatus");
    web.addServlet(Run.class, "/Session/Run");
    {
      final ServletHolder exec = web.addServlet(Exec.class, "/Session/Exec");
      exec.setInitParameter("maxIdleTime", "18000000"); // five hours
    }
    web.addServlet(Load.class, "/Session/Load");
    web.addServlet(Read.class, "/Session/Read");
    web.addServlet(Upload.class, "/Session/Upload");
    web.addServlet(Write.class, "/Session/Write");
    web.addServlet(Version.class, "/Session/Version");
    
    server.setHandler(web);
    server.start();
    
    // The attribute is set only after start; ServerMain passes null for both and skips it.
    if (key != null && value != null) {
      ServletContext application = web.getServletContext();
      application.setAttribute(key, value);
    }

    return server;
  }
}
