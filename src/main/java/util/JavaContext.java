package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the .java files among the sources and hiddens into the working directory before it
 * runs or executes a program; nothing runs when the compile fails.
 */
public class JavaContext extends AbstractCompilerBasedContext {
  @Override
  public int run(String[] userArgs, String[] envp, Path path) throws IOException {
    // While a program runs, run skips the compile and goes straight to super.run. A failed compile
    // shows the prompt again, starts nothing and returns 0.
    if (!isRunning() && !compile()) {
      addMessage("STDOUT", getPrompt());
      return 0;
    }
    return super.run(userArgs, envp, path);
  }

  @Override
  public Process exec(String[] userArgs, String[] envp, Path path) throws IOException {
    // exec always compiles first. A null result makes Exec refuse the socket.
    if (!compile()) {
      return null;
    }
    return super.exec(userArgs, envp, path);
  }

  /**
   * Compiles the Java files of the context, adding each diagnostic to the buffer as "ERROR".
   *
   * @return whether the compile succeeded.
   */
  protected boolean compile() throws IOException {
    ArrayList<File> files = new ArrayList<File>();
    ArrayList<String> paths = new ArrayList<String>(Arrays.asList(sources));
    paths.addAll(Arrays.asList(hiddens));
    for (String p: paths) {
      // a path of the form "local@remote" is stored locally under "local"
      int pos = p.indexOf('@');
      // For example, "Greeter.java@lib/G.java" is compiled from "Greeter.java" in baseDir.
      String local = pos < 0 ? p : p.substring(0, pos);
      if (local.endsWith(".java")) {
        files.add(new File(baseDir, local));
      }
    }
    // With no Java files there is nothing to compile, and that counts as success.
    if (files.isEmpty()) {
      return true;
    }
    // The same charset is used to read the sources and is passed as -encoding.
    Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, charset)) {
      // Classes are written into baseDir itself, next to the sources.
      boolean ok = compiler.getTask(null, fileManager, diagnostics,
          Arrays.asList("-d", baseDir.getCanonicalPath(), "-classpath", classpath, "-encoding", charset.name()),
          null, fileManager.getJavaFileObjectsFromFiles(files)).call();
      for (Diagnostic<? extends JavaFileObject> d: diagnostics.getDiagnostics()) {
        String where = d.getSource() == null ? "" : String.format("%s:%d: ", new File(d.getSource().getName()).getName(), d.getLineNumber());
        String text = where + d.getMessage(null);
        // The text is escaped as HTML, so "<" in a message reaches the page as "&lt;".
        addMessage("ERROR", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\n");
      }
      return ok;
    }
  }
}
