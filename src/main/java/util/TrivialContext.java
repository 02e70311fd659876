package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TrivialContext provides the skeleton of a context: it buffers message and status packets
 * and forwards them to the connections.
 */
public class TrivialContext extends AbstractContext {
	/* Stream feeding the standard input of the process. */
	protected OutputStream out = null;

	/* Buffer of message and status packets. */
	protected ContextBuffer buf;

	protected Process process = null;

	private boolean running = false;
	protected ArrayList<IConnection> connections;
	protected String account = null;
	protected int index = 0;

	/**
	 * set running status (updates status of the context).
	 * 
	 * @param value must be a boolean value. Basically running or not.
	 */
	public void setRunning(boolean value) {
		// A status packet is added only when the value changes, so repeated calls send nothing.
		if (running != value) {
			running = value; 
			addStatus("running", "" + value);
		}
	}

	/**
	 * A method to get running status.
	 * 
	 * @return a boolean value: true if running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Checks the output file and the watched directory, configured by "watchDir",
	 * and returns the files updated since the last check, or null if there are none.
	 */
	protected HashMap<String,Object> checkWatchedDir() {
		HashMap<String,Object> ret = null;
		if (this.output != null) {
			// A file is reported when its modification time is later than the last one recorded;
			// an unrecorded output file counts as 0.
			Long last = watched.get(this.output);
			File outfile = new File(this.baseDir, this.output);
			long mtime = outfile.lastModified();
			if ((last == null ? 0 : last)< mtime) {
				ret = new HashMap<String,Object>();
				watched.put(this.output, mtime);
				ret.put(this.output, mtime);
			}
		}
		if (watchDir == null)
			return ret;
		File dir = new File(baseDir, watchDir);
		if (dir.exists() && dir.isDirectory()) {
			// listFiles is called only after the directory check.
			for (File f: dir.listFiles()) {
				String name = f.getName();
				// An empty watchDir means the base directory itself, and names then carry no
				// prefix.
				if (watchDir.length() > 0)
					name = watchDir + "/" + name;
				Long last = watched.get(name);
				long mtime = f.lastModified();
				if (last == null ||  (last < mtime)) {
					if (ret == null) {
						ret = new HashMap<String,Object>();
					}
					watched.put(name, mtime);
					ret.put(name, mtime);
				}
			}
		}
		return ret;
	}

	public TrivialContext() {
		connections = new ArrayList<IConnection>();
	}

	/**
	 * Configures context and parameters.
	 */
	@Override
	public void configure(HashMap<String, String> map) throws Exception {
		this.initialize(map);
		if (buf == null)
			buf = new ContextBuffer();
		loadContents();
	}


	/**
	 * Writes a string to the process.
	 */
	@Override
	public String write(String str) throws IOException {
		if (out == null)
			return "{}";
		// The echo is HTML-escaped for display, but the raw string goes to the process.
		addMessage("ECHO", str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		try {
			// No newline is appended; the caller must supply one.
			out.write(this.getEncoding() != null ? str.getBytes(this.getEncoding()) : str.getBytes());
			out.flush();
			return "{}";
		} catch (IOException e) {
			e.printStackTrace();
			return "{}";
		}
	}

	/**
	 * Closes the input of the process.
	 */
	@Override
	public String eof() throws IOException {
		if (out == null)
			return "{}";
		try {
			out.close();
			return "{}";
		} catch (IOException e) {
			e.printStackTrace();
			return "{}";
		}
	}

	/**
	 * Stops the context by destroying the process.
	 */
	@Override
	public String abort() {
		if (this.process != null) {
			this.process.destroy();
			// Destroying the process lets its streams reach end of file, so the reader threads and
			// the watcher in subclasses finish.
			this.process = null;
		}
		return "{}";
	}

	private static boolean shouldCheckWatchedDir(ArrayList<HashMap<String,Object>> json) {
		for (HashMap<String,Object> pack : json) {
			Object kind = pack.get("kind");
			// The kinds are compared by reference; this matches only when the stored kind is the
			// same string object, such as a literal.
			if (kind == "STDOUT" ||  kind == "ERROR") {
				// A newline in output may mean a line finished writing a file, so watched files
				// are checked then.
				if (((String)pack.get("output")).contains("\n"))
					return true;
			}
		}
		return false;
	}


	/**
	 * Reads at most "length" elements of the buffer, beginning at the "index"-th element.
	 */
	@Override
	public ArrayList<HashMap<String,Object>> read(int index, int length) throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArrayWithIndex(index, length);
		if (shouldCheckWatchedDir(ret)) {
			notifyUpdatedFiles();
			// The buffer is read again because notifyUpdatedFiles may have appended a status
			// packet.
			ret = buf.toJSONArrayWithIndex(index, length);	
		}
		return ret;
	}

	/**
	 * Reads the elements ranging from the "index"-th element to the end of buffer.
	 */
	@Override
	public ArrayList<HashMap<String,Object>> read(int index) throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArrayWithIndex(index, -1);
		if (shouldCheckWatchedDir(ret)) {
			notifyUpdatedFiles();
			ret = buf.toJSONArrayWithIndex(index, -1);
		}
		return ret;
	}

	/**
	 * Reads the whole buffer.
	 */
	@Override
	public ArrayList<HashMap<String,Object>> read() throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray();
		if (shouldCheckWatchedDir(ret)) {
			notifyUpdatedFiles();
			ret = buf.toJSONArray();
		}
		return ret;
	}

	/**
	 * Returns the whole buffer.
	 * 
	 *  @return an ArrayList containing HashMap. 
	 */
	@Override
	public ArrayList<HashMap<String,Object>> receive() throws IOException {
		return read();
	}

	@Override
	public ArrayList<HashMap<String,Object>> receive(int begin) throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(begin);
		if (shouldCheckWatchedDir(ret)) {
			notifyUpdatedFiles();
			ret = buf.toJSONArray(begin);
		}
		return ret;
	}

	@Override
	public ArrayList<HashMap<String,Object>> receive(int begin, int num) throws IOException {
		ArrayList<HashMap<String,Object>> ret = buf.toJSONArray(begin, num);
		if (shouldCheckWatchedDir(ret)) {
			notifyUpdatedFiles();
			ret = buf.toJSONArray(begin, num);
		}
		return ret;
	}

	/**
	 * Waits until context has a new output, after serial "index".
	 * 
	 * @param index lower bound of the serial numbers of generated outputs.
	 * 
	 * @return boolean value. Always true.
	 */
	@Override
	public boolean waitForRead(int index) throws IOException {
		buf.waitForInput(index);
		return true;
	}

	@Override
	public boolean waitForReceive() throws IOException {
		return waitForReceive(0);
	}

	@Override
	public boolean waitForReceive(int serial) throws IOException {
		buf.waitForPacket(serial);
		return true;
	}

	/**
	 * establishes connection. 
	 */
	@Override
	synchronized public void connect(IConnection out) {
		connections.add(out);
	}

	/**
	 * removes connection. 
	 */
	@Override
	synchronized public void disconnect(IConnection out) {
		connections.remove(out);
	}

	/**
	 * adds a message to the buffer.
	 * 
	 * @param kind flag indicating where message comes from. 
	 * @param text message string.
	 */
	public void addMessage(String kind, String text) {
		HashMap<String,Object> newPair = buf.newMessagePacket(kind, text);
		addToBuf(newPair);
		// Any message with a newline triggers a check for updated files.
		if (text.contains("\n"))
			notifyUpdatedFiles();
	}

	/**
	 * adds a status to the buffer.
	 * 
	 * @param kind flag indicating what is notified. 
	 * @param value status value, sometimes a map of updated files.
	 */
	public void addStatus(String kind, Object value) {
		HashMap<String,Object> newPair = buf.newStatusPacket(kind, value);
		addToBuf(newPair);
	}

	private void addToBuf(HashMap<String,Object> newPair) {
		buf.addPacket(newPair);
		// Each packet is stored in the buffer before it goes to the connections, so a reader can
		// always find what it was sent.
		sendPacket(newPair);
	}

	// Synchronized like connect and disconnect, which change the list it walks.
	synchronized private void sendPacket(HashMap<String,Object> newPair) {
		for (IConnection out: connections) {
			try {
				out.send(newPair);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sends information about status, such as whether the interpreter is running.
	 */
	@Override
	public HashMap<String, Object> getStatus() {
		HashMap<String,Object> updated = checkWatchedDir();
		if (updated != null && updated.size() > 0)
			status.put("watchDir", updated);
		status.put("running",running);
		return super.getStatus();
	}

	protected void notifyUpdatedFiles() {
		HashMap<String,Object> updated = checkWatchedDir();
		if (updated != null && updated.size() > 0)
			addStatus("watchDir", updated);
	}


	public Thread connectStream(final String kind, InputStream in) {
		return connectStream(kind, in, null);
	}

	public Thread connectStream(final String kind, InputStream in, OutputStream out) {
		return connectStream(kind, in, out, true);
	}
	
    public Charset getCharset() {
    	return Charset.defaultCharset();
    }
	
	/**
	 * Each read chunk becomes one message, and the raw bytes are also copied to out when it is
	 * given.
	 */
	public Thread connectStream(final String kind, final InputStream in, final OutputStream out, final boolean convert) {
		Thread t = new Thread() {
			byte[] bytes = new byte[1024];
			public void run() {
				// Both streams are closed when the loop ends, at end of stream or on an error.
				try (in; out) {
					while (true) {
						int len = in.read(bytes);
						// End of stream ends the thread.
						if (len < 0) {
							break;
						}
						// A multi-byte character split across two reads of 1024 bytes decodes
						// wrongly in both chunks.
						String str = new String(bytes, 0, len, getCharset());
						// Escaping is done only for the message; out receives the raw bytes.
						if (convert)
							str = str.replaceAll("&", "&amp;")
								.replaceAll("<", "&lt;")
								.replaceAll(">", "&gt;");
						addMessage(kind, str);
						if (out != null) {
							out.write(bytes, 0, len);
							out.flush();
						}
						Thread.yield();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}
	
	/**
	 * Opens the output file of a process that has just started. When it can't be opened, nothing
	 * would read or wait for the process, so it is ended and the context no longer runs.
	 */
	protected FileOutputStream openOutputFile(File outfile) throws IOException {
		try {
			return new FileOutputStream(outfile);
		} catch (IOException e) {
			abort();
			setRunning(false);
			throw e;
		}
	}

	public PrintWriter getWriter(final String kind) {
		return getWriter(kind,false);
	}
	
	public PrintWriter getWriter(final String kind, final boolean convert) {
		Writer w = new Writer() {
            @Override
            public void write(String s) throws IOException {
            	if (convert)
            		s = s.replaceAll("&", "&amp;")
                                     .replaceAll("<", "&lt;")
                                     .replaceAll(">", "&gt;");
            	addMessage(kind, s);
            }

            public void write(char cbuf[], int off, int len) throws IOException {
                String s = new String(cbuf, off, len);
                write(s);
            }
            public void write(String str, int off, int len) throws IOException {
                String s = str.substring(off, off + len);
                write(s);
            }
            public void flush() { }
            public void write(int c) throws IOException { 
                write(String.valueOf((char)c)); 
            } 
            public void close() { } 
        };

		return new PrintWriter(w);
	}

	// methods for account
	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public void setAccount(String newAccount) {
		this.account = newAccount;
	}

	@Override
	public boolean start(String account,String passwd) throws IOException {
		boolean ret = super.start(account, passwd);
		setAccount(account);
		return ret;
	}

	@Override
	public int getIndex() {
		return index;
	}

	OutputStream getOutputStream(final String kind) {
	  return getOutputStream(kind, false);
	}

	OutputStream getOutputStream(final String kind, final boolean convert) {
		return new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				byte[] bs = {(byte) b};
				this.write(bs);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Decoded as UTF-8 per call, so a character split across calls is lost.
				String s = new String(b, off, len, "UTF-8");
				if (convert) {
					s = s
						.replaceAll("&", "&amp;")
						.replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;");
				}
				System.out.print(s);
				addMessage(kind, s);
			}

		};
	}
}
