/*
 * Declares the operations a context offers: configuration, reading and receiving message lists,
 * sending input, aborting and resetting, running programs, and loading, viewing and saving files.
 * In the shown code, Main.addContext uses getBaseDir, connect, abort and reset, and
 * AbstractCompilerBasedContext supplies configure, run and exec. Most methods throw IOException,
 * so callers handle file and process failures through one exception type.
 */
package util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public interface IContext {
	final static String defaultBoundary = "----------------3243F6A8885A308D31319";

  public void configure(HashMap<String, String> params) throws Exception;
  
  public String getBaseDir() throws IOException;
  
  /**
   * Messages come back as lists of maps, the same shape that IConnection.send receives in Main.
   */
  public ArrayList<HashMap<String, Object>> read() throws IOException;
  public ArrayList<HashMap<String, Object>> read(int offset) throws IOException;
  public ArrayList<HashMap<String, Object>> read(int offset, int length) throws IOException;
  public boolean waitForRead() throws IOException;
  public boolean waitForRead(int offset) throws IOException;
  
  
  public ArrayList<HashMap<String, Object>> receive() throws IOException;
  public ArrayList<HashMap<String, Object>> receive(int offset) throws IOException;
  public ArrayList<HashMap<String, Object>> receive(int offset, int length) throws IOException;
  public boolean waitForReceive() throws IOException;
  public boolean waitForReceive(int offset) throws IOException;
  
  public void reset() throws IOException;

  /**
   * Main registers one connection per tab here and reads the output entry of every map sent to it.
   */
  public void connect(IConnection conn);
  public void disconnect(IConnection conn);
  
  public String write(String input) throws IOException;
  
  public String eof() throws IOException;
  
  public String abort();
  
  public String send(HashMap<String, Object> params) throws IOException;
  
  /**
   * In the shown implementation, run returns 0 and delivers output as messages, while exec returns
   * the Process itself.
   */
  public int run(String[] args) throws IOException;

  public int run(String[] args, String[] envp, Path path) throws IOException;
  
  public Process exec(String[] args) throws IOException;

  public Process exec(String[] args, String[] envp, Path path) throws IOException;
  
  public void view(String filename, OutputStream out) throws IOException;

  public String view() throws IOException;

  public void view(Appendable out) throws IOException;
  
  public void load(Appendable out) throws IOException;

  public String load() throws IOException;
  
  public void load(String filename, Appendable out) throws IOException;
  
  public String load(String filename) throws IOException;
  
  public boolean waitForLoad() throws IOException;
  
  public String save(String filename, String content) throws IOException;
  
  public boolean isAuthenticationNecessary();
  
  public boolean start(String uid, String pass) throws IOException;
  
  public boolean stop() throws IOException;

  public HashMap<String, Object> getStatus();
  
  public String save(HashMap<String, String> params) throws IOException;
  
  public String getUpload();
  
  public String getAccount();
  public void setAccount(String uid);
  
  public int getIndex();

  public String getEncoding();
}
