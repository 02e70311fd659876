/*
 * Runs an interpreter as a child JVM process and loads source files into it once its prompt
 * appears. A start builds the command line from a fixed security prefix, the configured arguments
 * and the caller's arguments, then launches the process in the base directory or in a subdirectory
 * that must stay inside it. Standard output and standard error are copied into the message buffer,
 * and standard output can also be copied to a file. A watcher thread marks the end of the run and
 * clears the running state. Load and exit commands are written to the process input, using
 * configured templates or Lisp-style defaults.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

public class InterpreterBasedContext extends TrivialContext {
	/**
	 * Retrieves arguments from properties.
	 *
	 * @return an array of string arguments.
	 */
	protected String[] getArguments() {
		String args = properties.get("arguments");
		if (args != null) {
			// Splits on runs of whitespace, so one argument cannot contain a space: "-Xmx1g
			// -Dx=1" gives "-Xmx1g" and "-Dx=1".
			return args.split("\\s+");
		} else {
			return new String[0];
		}
	}

	/**
	 * The path is rewritten by regex before it is put into the format string. For example,
	 * pathPattern "^src/" with no replacement turns "src/a.scm" into "(load a.scm)".
	 */
	protected String getLoadCommand(String path) {
		String command = properties.get("loadCommand");
		String pattern = properties.get("pathPattern");
		String replace = properties.get("pathReplacement");

		if (command == null) {
			command = "(load %s)";
		}
		if (pattern != null) {
			if (replace == null) {
				replace = "";
			}
			path = path.replaceAll(pattern, replace);
		}
		return String.format(command, path);
	}

	protected String getExitCommand() {
		String command = properties.get("exitCommand");

		if (command != null)
			return command;
		return "(exit)";
	}

	@Override
	public void configure(HashMap<String, String> map) throws Exception {
		// Sources are loaded here only when a process is already running; otherwise run loads them
		// after it starts.
		super.configure(map);
		if (isRunning()) {
			loadSources();
		}
	}

	@Override
	public boolean start(String account, String passwd) throws IOException {
		super.start(account, passwd);
		// Starts with no user arguments. The result of run is ignored, so this returns true unless
		// an exception is thrown.
		run(new String[0]);
		return true;
	}

	/**
	 * Sends the exit command to the command interpreter.
	 *
	 * @return always true.
	 */
	@Override
	public boolean stop() throws IOException {

		// Only asks the interpreter to quit; the watcher thread in run notices the exit and clears
		// the running state.
		write(getExitCommand());
		return true;
	}

	@Override
	public int run(String[] userArgs) throws IOException {
		return run(userArgs,new String[0],null);
	}

	@Override
	public int run(String[] userArgs, String[] envp, Path path) throws IOException {
		/*
		 * (1) create process given executable and args.
		 * (2) connect in/out/err to buffers.
		 * (3) start a thread waiting for the process and its streams to finish.
		 */
		final String[] args = prepareArgs(userArgs);

		File dir ;
		if (path == null) {
			dir = baseDir;
		} else {
			dir = resolveInBaseDir(path).toFile();
		}

		try {
			// The process gets the given environment; an empty envp array gives it no environment
			// variables at all.
			process = Runtime.getRuntime().exec(args, envp, dir);
			setRunning(true); // notifyIt
			Thread t1;

			if (output == null) {
				t1 = connectStream("STDOUT", process.getInputStream());
			} else {
				File outfile = new File(baseDir, output);
				t1 = connectStream("STDOUT", process.getInputStream(), openOutputFile(outfile));
			}
			final Thread t2 = connectStream("ERROR", process.getErrorStream());
			// Standard input is kept for write and loadFile.
			out = process.getOutputStream();

			// Waits for the process and both stream readers so that "Exit." is added after all
			// output; the process is cleared only then. The watcher keeps its own process, since a
			// later run replaces the field.
			final Process started = process;
			new Thread() {
				@Override
				public void run() {
					// Retries after an interrupt, so the exit marker is added only once the
					// process and both readers have finished.
					while (true) {
						try {
							started.waitFor();
							t1.join();
							t2.join();
							break;
						} catch (InterruptedException e) {
							e.printStackTrace(System.err);
							continue;
						}
					}
					addMessage("ECHO", "\nExit.\n<hr/>\n");
					// A process started since then keeps the context running.
					if (process == started || process == null) {
						setRunning(false);
						process = null;
					}
				}
			}.start();

			if (sources.length > 0) {
				// Only the last source is loaded at start, while loadSources loads every one.
				waitPromptToLoadFiles(new String[] {sources[sources.length - 1]});
			}
			return 0;
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			throw e;
		}
	}

	private Path resolveInBaseDir(Path path) throws IOException {
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		// Normalizing before the check rejects climbing out: with base /w, "../etc" resolves to
		// /etc, which fails startsWith.
		Path resolved = base.resolve(path).normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("path is outside the base directory: " + path);
		}
		return resolved;
	}

	private String[] prepareArgs(String[] userArgs) {
		String javaCommand = findJavaExecutable();
		System.err.printf("javaCommand: %s%n", javaCommand);
		// Configured and user arguments follow this prefix. For example, configured "Main" gives
		// java, the two security options, -classpath, classpath, Main.
		String[] fixed = {
			javaCommand, "-Djava.security.manager",
			"-Djava.security.policy=WappenLite.policy", "-classpath", classpath
		}; // for security
		String[] configArgs = getArguments();
		String[] args = new String[fixed.length + configArgs.length
												   + userArgs.length];
		int i = 0;
		for (String arg : fixed) {
			args[i++] = arg;
		}
		for (String arg : configArgs) {
			args[i++] = arg;
		}
		for (String arg : userArgs) {
			args[i++] = arg;
		}
		System.err.printf("InterpreterBasedContext: args = \"");
		for (String arg : args) {
			System.err.printf("%s ", arg);
		}
		System.err.printf("\"%n");
		System.err.printf(
				"InterpreterBasedContext: baseDir = \"%s\"%n", baseDir);
		writeCommandLineToInfoFile(String.format("run command:%n\t"), args, false);
		return args;
	}

	public void waitPromptToLoadFiles(final String[] files) {
		final String prompt = properties.get("prompt");

		// seenPrompt returns -1 once the prompt is found, or else the highest serial seen;
		// waitForRead then blocks until a newer packet arrives.
		new Thread(() -> {
			int idx;

			// wait until the interpreter has printed its prompt
			while ((idx = seenPrompt(prompt)) >= 0) {
				// An interpreter that ended before its prompt gets nothing loaded.
				if (!isRunning())
					return;
				try {
					waitForRead(idx);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			try {
				for (String f : files) {
					loadFile(f);
				}
			} catch (Exception e) {
				System.err.printf("load failed: %s%n", e);
			}
		}).start();
	}

	private int seenPrompt(String prompt) {
		int lastIndex = 0;
		// With no prompt property the search text is empty, which any output contains, so files
		// are loaded without waiting.
		if (prompt == null)
			prompt = "";
		// the output is buffered HTML-escaped (connectStream), so the prompt is looked for escaped too
		prompt = prompt.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		ArrayList<HashMap<String,Object>> sofar;
		try {
			// The whole buffer is rescanned on each call.
			sofar = this.receive(0);
		} catch (IOException e) {
			// On failure the caller waits for any packet after serial 0.
			return 0;
		}
		String outStr = "";
		String errStr = "";
		for (HashMap<String, Object> map: sofar) {
			String kind = (String)map.get("kind");
			try {
				int idx = (Integer)map.get("serial");
				lastIndex = Math.max(lastIndex, idx);
			} catch (Exception e) {
			}

			switch (kind) {
			// Echoed text is skipped, so a written load command never counts as the prompt.
			case "ECHO":
				break;
			case "STDOUT":
				outStr += (String)map.get("output");
				break;
			case "ERROR":
				errStr += (String)map.get("output");
				break;
			}
		}
		// A match anywhere in the accumulated output counts, not only at its end.
		boolean found = (errStr.lastIndexOf(prompt) >= 0)
				|| (outStr.lastIndexOf(prompt) >= 0);
		return found ? -1 : lastIndex;
	}

	protected boolean loadFile(String path) throws IOException {
		String load = getLoadCommand(path);

		addMessage("ECHO", load);
		// Always encoded as UTF-8, unlike write, which uses getEncoding.
		out.write(String.format("%s%n", load).getBytes("UTF-8"));
		out.flush();
		writelnToInfoFile(String.format("%s%n", load), true);
		return true;
	}

	@Override
	public String save(String path,String contents)  throws IOException {
		// Only checks that the path stays inside the base directory; the resolved path is
		// discarded.
		resolveInBaseDir(Paths.get(path));
		saveContents(path, contents);
		loadFile(path);
		return null;
	}

	protected void loadSources() {
		waitPromptToLoadFiles(sources);
	}
}
