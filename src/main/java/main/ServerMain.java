/*
 * Starts the same web application without a window. It listens on 8096 unless the first two
 * arguments are -p and a number, stores no frame attribute, and prints a URL built from the
 * machine's local address and the bound port.
 */
package main;

import java.net.InetAddress;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.TypeUtil;

public class ServerMain {
	public static void main(String[] args) {
            TypeUtil.convertHexDigit((byte) '0');  // touch Jetty's TypeUtil before anything else

            int port = 8096;
            // The option is recognised only in first position; an unparsable value keeps 8096.
            if (args.length > 1 && args[0].equals("-p")) {
              try {
                port = Integer.parseInt(args[1]);
              } 
              catch (Exception e) {
                System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", args[1]);
              }
            }
              try {
                String host = InetAddress.getLocalHost().getHostAddress();
                Server server = Main.startServerCore(port, null, null);
                Connector currentConnector = server.getConnectors()[0];
                int realPort = currentConnector.getLocalPort();
                String urlStr = String.format("http://%s:%d/%s/", host, realPort, Main.contextName);
                System.err.printf("Server URL: %s%n", urlStr);
              } 
              catch (Exception e) {
                e.printStackTrace();
              }
	}
}
