/*
 * Runs Java programs for a context as child processes in its base directory. configure builds the
 * buffer and a classpath starting with the base directory, then loads contents. run starts one
 * program at a time, echoes its command, streams its output into the context's messages and prints
 * the prompt when it ends. exec starts a process from the same command line and leaves its streams
 * to the caller.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;

public abstract class AbstractCompilerBasedContext extends TrivialContext {
  private final static String PROMPT = "<span style='color:orange;'>Wappen&gt; </span>";

  protected String getPrompt() {
    return PROMPT;
  }
  
  @Override
  protected void initialize(HashMap<String, String> params) throws IOException {
    super.initialize(params);

    if (buf == null) {
      buf = new ContextBuffer();
    }

    classpath = baseDir.getCanonicalPath();
    classpath += File.pathSeparator;
  }

  @Override
  public void configure(HashMap<String, String> params) throws IOException {
    initialize(params);
    loadContents();
  }

  @Override
  public Process exec(String[] userArgs) throws IOException {
    return exec(userArgs, new String[0], null);
  }
  
  @Override
  public Process exec(String[] userArgs, String[] envp, Path path) throws IOException {
    String[] args = prepareArgs(userArgs);
    File dir;
    if (path == null) {
      dir = baseDir;
    } 
    else {
      dir = resolveDir(path);
    }
    // Runtime.exec inherits this process's environment only for a null envp, so the empty array
    // gives the child no environment variables.
    if (envp == null) {
      envp = new String[0];
    }
    return Runtime.getRuntime().exec(args, envp, dir);
  }

  @Override
  public int run(String[] userArgs) throws IOException {
    return run(userArgs, new String[0], null);
  }
  
  @Override
  public int run(String[] userArgs, String[] envp, Path path) throws IOException {
    // A call made while a program is running returns 0 without starting anything, the same value a
    // successful start returns.
    if (isRunning()) {
      return 0;
    }
    String[] args = prepareArgs(userArgs);
    File dir;
    if (path == null) {
      dir = baseDir;
    } 
    else {
      dir = resolveDir(path);
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("java");
    sb.append(" ");
    for (int i = 1; i < args.length; i++) {
      String arg = args[i];
      sb.append(arg);
      sb.append(' ');
    }
    {
      final StringBuilder buf = new StringBuilder();
      buf.append("<span style='color:green;'>");
      buf.append(sb.toString());
      buf.append("</span>\n");
      addMessage("ECHO", buf.toString());
    }
    
    process = Runtime.getRuntime().exec(args, envp, dir);
    setRunning(true);

    final Thread t1;
    if (output == null) {
      t1 = connectStream("STDOUT", process.getInputStream());
    } 
    else {
      File outfile = new File(baseDir, output);
      t1 = connectStream("STDOUT", process.getInputStream(), openOutputFile(outfile));
    }
    final Thread t2 = connectStream("ERROR", process.getErrorStream());
    out = process.getOutputStream();

    // Retries after an interrupt until the process and both stream threads finish, so all output
    // is delivered before the running flag is cleared and the prompt is printed.
    new Thread() {
      public void run() {
        for (;;) {
          try {
            process.waitFor();
            t1.join();
            t2.join();
            break;
          } 
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if (output != null) {
          notifyUpdatedFiles();
        }
        setRunning(false);
        process = null;
        addMessage("STDOUT", getPrompt());
      }
    }.start();
    
    return 0;
  }
  
  /**
   * Throws IOException when the canonical result is not under the canonical base; for example,
   * base /w with ../x gives /x and is rejected.
   */
  private File resolveDir(Path path) throws IOException {
    Path base = baseDir.getCanonicalFile().toPath();
    Path dir = base.resolve(path).normalize().toFile().getCanonicalFile().toPath();
    if (!dir.startsWith(base)) {
      throw new IOException("Directory is outside the base directory: " + path);
    }
    return dir.toFile();
  }

	/**
	 * Writes exactly six entries from start and returns the next free index, which matches the 6
	 * that prepareArgs adds to its array size.
	 */
	protected int setJavaRunCommand(String[] args, int start) {
    String javaCommand = findJavaExecutable();
    int i = start;
    args[i++] = javaCommand;
    args[i++] = "-Djava.security.manager";
    args[i++] = "-Djava.security.policy=WappenLite.policy";
    args[i++] = "-Dfile.encoding=UTF-8";
    args[i++] = "-classpath";
    args[i++] = classpath;
    return i;
	}
	
  /**
   * For userArgs {"Main"} the result has seven entries: the Java executable, two security-manager
   * flags, the encoding flag, -classpath, the classpath, then Main.
   */
  protected String[] prepareArgs(String[] userArgs) {
    String[] args = new String[6 + userArgs.length];
    int i = setJavaRunCommand(args, 0);
    for (String arg: userArgs) {
      args[i++] = arg;
    }
    return args;
  }
}
