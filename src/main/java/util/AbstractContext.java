/*
 * Keeps one project workspace: a timestamped directory under the system temp dir with a generated
 * security policy file, files fetched from a base URL, and an in-memory cache of source text. The
 * constructor's init makes the directory; configure then reads the property map into
 * whitespace-separated path lists, and loadContents downloads those paths into it. load returns
 * sources as JSON, save, delete and rename change file, cache and source list together, and view
 * streams target files out. uploadFile posts a file as multipart form data, and send routes one
 * JSON request to these operations, while the process hooks here only return fixed values.
 */
package util;

import check.CheckURI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.arnx.jsonic.JSON;

import servlets.View;

public abstract class AbstractContext implements IContext {
	/**
	 * Live map handed out by getStatus; init replaces it with a fresh empty map, so reset drops
	 * earlier entries.
	 */
	protected HashMap<String, Object> status;
	/**
	 * The map given to initialize, kept by reference so reset can configure again from the same
	 * values.
	 */
	protected HashMap<String, String> properties;
	protected String baseURL;
	protected URI refererURI = null;
	protected File baseDir = null;
	/**
	 * Cache of text keyed by path relative to baseDir; it is also the monitor used by waitForLoad
	 * and contentChangeNotify.
	 */
	protected HashMap<String, String> content;
	/**
	 * Set by contentChangeNotify and cleared by waitForLoad once it wakes, so each notification
	 * releases one wait.
	 */
	protected boolean contentChanged = false;
	/**
	 * Local path to the URL it was last downloaded from, used to skip a repeated download of the
	 * same URL.
	 */
	protected HashMap<String, URL> origin;
	/**
	 * Whitespace-separated path lists from the properties; each is an empty array when its
	 * property is absent, never null after initialize.
	 */
	protected String[] sources = null;
	protected String[] hiddens = null;
	protected String[] targets = null;
	protected String[] jars = null;
	/**
	 * Grows by one canonical jar path plus File.pathSeparator for every jar that loadContents
	 * actually downloads.
	 */
	protected String classpath = "";
	protected String output = null;
	protected String upload = null;
	protected String encoding = null;
	protected String watchDir = null;
	protected HashMap<String, Long> watched;

	public String getBaseDir() throws IOException {
		return baseDir.getCanonicalPath();
	}

	public String getUpload() {
		return this.upload;
	}

	public String getEncoding() {
		return this.encoding;
	}

	protected AbstractContext() {
		this.init();
	}

	protected void init() {
		this.status = new HashMap<String, Object>();
		this.mkWorkingDir();
	}

	protected void mkWorkingDir() {
		String parentDir = System.getProperty("java.io.tmpdir");
		long currentTime = System.currentTimeMillis();

		// Name is "Project" followed by a two-digit year, then month, day, hour, minute, second
		// and millisecond, all read from the single currentTime value.
		String dirname = String.format("Project%1$ty%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", currentTime);

		this.baseDir = new File(parentDir, dirname);
		this.baseDir.mkdirs();
		File policyFile = new File(this.baseDir, "WappenLite.policy");
		writePolicyFile(policyFile);
	}

	/**
	 * Static switches that decide which permission lines writePolicyFile emits;
	 * isSomethingObsolete is false, so the lines guarded only by it are left out.
	 */
	private static boolean isKawa = true;
	private static boolean isClojure = true;
	private static boolean isFrege = true;
	private static boolean isSomethingObsolete = false;
	private static boolean isJGit = true;

	/**
	 * Writes one grant block in Java policy syntax, adding a permission line for each flag set
	 * above; if the file cannot be written, a message goes to stderr and nothing is thrown.
	 */
	protected void writePolicyFile(File policyFile) {
		try {
			try (PrintWriter w = new PrintWriter(new FileWriter(policyFile))) {
				w.println("grant {");
				w.println("        permission java.io.FilePermission \"-\", \"read,write,delete\";");
				if (isSomethingObsolete) {
					w.println("        permission java.util.PropertyPermission \"user.dir\", \"read\";");
				}
				if (isSomethingObsolete) {
					w.println("        permission java.util.PropertyPermission \"user.home\", \"read\";");
				}
				if (isKawa || isClojure || isFrege || isJGit) {
					w.println("        permission java.util.PropertyPermission \"*\", \"read,write\";");
				}
				if (isKawa || isClojure || isFrege) {
					w.println("        permission java.lang.RuntimePermission \"createClassLoader\";");
				}
				if (isKawa || isFrege || isJGit) {
					w.println("        permission java.lang.RuntimePermission \"accessDeclaredMembers\";");
				}
				if (isKawa) {
					w.println("        permission java.io.FilePermission \"${user.home}${/}-\", \"read\";");
				}
				if (isClojure) {
					w.println("        permission java.lang.RuntimePermission \"setContextClassLoader\";");
				}
				if (isFrege || isJGit) {
					w.println("        permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";");
				}
				if (isFrege || isJGit) {
					w.println("        permission java.lang.RuntimePermission \"modifyThread\";");
				}
				if (isFrege) {
					w.println("        permission java.lang.RuntimePermission \"getenv.TERM\";");
				}
				if (isFrege) {
					w.println("        permission java.lang.RuntimePermission \"getenv.YYDEBUG\";");
				}
				if (isFrege) {
					w.println("        permission java.lang.RuntimePermission \"shutdownHooks\";");
				}
				if (isFrege) {
					w.println("        permission java.lang.RuntimePermission \"closeClassLoader\";");
				}
				if (isSomethingObsolete) {
					w.println("        permission java.io.FilePermission \"${/}etc${/}-\", \"read\";");
				}
				if (isSomethingObsolete) {
					w.println("        permission java.io.FilePermission \"${java.home}${/}..${/}-\", \"read\";");
				}
				if (isFrege) {
					w.println("        permission java.io.FilePermission \"<<ALL FILES>>\", \"read\";");
				}
				if (isJGit) {
					w.println("        permission java.io.FilePermission \"<<ALL FILES>>\", \"read,write,delete\";");
				}
				if (isJGit) {
					w.println("        permission java.net.NetPermission \"setDefaultAuthenticator\";");
				}
				if (isJGit) {
					w.println("        permission java.lang.RuntimePermission \"getenv.*\";");
				}
				if (isJGit) {
					w.println("        permission java.lang.RuntimePermission \"readFileDescriptor\";");
				}
				if (isJGit) {
					w.println("        permission java.lang.RuntimePermission \"writeFileDescriptor\";");
				}
				w.println("};");
			}
		} catch (IOException e) {
			System.err.println("could not write WappenLite default policy file.");
		}
	}

	/**
	 * Must run after init, because watchDir is created under baseDir. Each list property is split
	 * on runs of whitespace, so "a.c  b.c" gives two entries.
	 */
	protected void initialize(HashMap<String, String> map) throws IOException {
		this.properties = map;
		this.baseURL = this.properties.get("baseURL");
		CheckURI.checkURI(this.baseURL);
		// A fresh origin map means every path is downloaded again on the next loadContents.
		this.origin = new HashMap<String, URL>();
		String wappenSources = this.properties.get("sources");
		if (wappenSources != null) {
			this.sources = wappenSources.split("\\s+");
		} else {
			this.sources = new String[0];
		}
		String wappenHiddens = this.properties.get("hiddens");
		if (wappenHiddens != null) {
			this.hiddens = wappenHiddens.split("\\s+");
		} else {
			this.hiddens = new String[0];
		}
		String wappenJars = this.properties.get("jars");
		if (wappenJars != null) {
			this.jars = wappenJars.split("\\s+");
		} else {
			this.jars = new String[0];
		}
		String wappenTargets = this.properties.get("targets");
		if (wappenTargets != null) {
			this.targets = wappenTargets.split("\\s+");
		} else {
			this.targets = new String[0];
		}
		this.output = this.properties.get("output");
		this.upload = this.properties.get("upload");
		this.encoding = this.properties.get("encoding");
		this.watchDir = this.properties.get("watchDir");
		if (this.watchDir != null) {
			new File(this.baseDir, this.watchDir).mkdirs();
		}
		// content and watched are recreated, so any earlier cache is dropped.
		this.content = new HashMap<String, String>();
		this.watched = new HashMap<String, Long>();
		String refererURIString = this.properties.get("refererURI");
		if (refererURIString != null) {
			// A malformed refererURI is ignored and leaves the field as it was, which is null
			// after construction.
			try {
				this.refererURI = new URI(refererURIString);
			} catch (URISyntaxException e) {
			}
		}
	}

	public void configure(HashMap<String, String> map) throws Exception {
		this.initialize(map);
	}

	public String eof() throws IOException {
		return "{}";
	}

	/**
	 * Reads each source not yet cached from baseDir and caches it; missing files are skipped.
	 * Lines come back joined by "\n" with a final "\n", then the whole cache is written as one
	 * JSON object.
	 */
	public void load(Appendable out) throws IOException {
		for (String path : this.sources) {
			if (this.content.get(path) == null) {
				StringBuilder sb = new StringBuilder();
				File f = new File(this.baseDir, path);
				if (f.exists()) {
					BufferedReader br;

					// A null encoding falls back to the platform default charset.
					if (encoding != null) {
						br = new BufferedReader(
								new InputStreamReader(new FileInputStream(f), this.encoding));
					} else {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					}
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
					}
					br.close();
					this.content.put(path, sb.toString());
				}
			}
		}
		JSON.encode(content, out);
	}

	public String load() throws IOException {
		StringBuilder sb = new StringBuilder();
		this.load(sb);
		return sb.toString();
	}

	/**
	 * On a cache hit the cached text goes straight to out. On a miss the path must resolve
	 * strictly inside baseDir and the file must exist, or an IOException is thrown. The file is
	 * then streamed to out and cached at the same time.
	 */
	public void load(String path, Appendable out) throws IOException {
		if (this.content.get(path) == null) {
			File f = new File(this.baseDir, path);
			if (!isInsideBaseDir(f)) {
				throw new IOException("Invalid path: " + path);
			}
			if (f.exists()) {
				BufferedReader br;
				if (encoding != null) {
					br = new BufferedReader(
							new InputStreamReader(new FileInputStream(f), this.encoding));
				} else {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				}
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					out.append(line);
					out.append("\n");
					sb.append(line);
					sb.append("\n");
				}
				br.close();
				this.content.put(path, sb.toString());
			} else {
				throw new IOException("Invalid path: " + path);
			}
		} else {
			out.append(this.content.get(path));
		}
	}

	public String load(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		this.load(path, sb);
		return sb.toString();
	}

	/**
	 * Sources are always fetched as text. A hidden path is fetched as text only when its extension
	 * has an entry in View.aExtMap, and as binary otherwise. Jars are binary and feed the
	 * classpath.
	 */
	protected void loadContents() throws IOException {
		for (String path : this.sources) {
			this.downloadTextFileWithPath(path);
		}
		for (String path : this.hiddens) {
			String ext = View.getExtention(path);
			if (View.aExtMap.get(ext) != null) {
				this.downloadTextFileWithPath(path);
			} else {
				this.downloadBinaryFileWithPath(path);
			}
		}
		for (String path : this.jars) {
			File f = this.downloadBinaryFileWithPath(path);
			// A null result means the same URL was already fetched for this path, which keeps a
			// jar from being added to classpath twice.
			if (f != null) {
				this.classpath += f.getCanonicalPath() + File.pathSeparator;
			}

		}
	}

	/**
	 * For "lib/a.jar@dl/a.jar" the file is stored at baseDir/lib/a.jar and fetched from "dl/a.jar"
	 * resolved against baseURL. With no "@" both names are the path. With a null baseURL, rPath
	 * must be an absolute URL or new URL throws MalformedURLException.
	 */
	protected File downloadBinaryFileWithPath(String path)
			throws MalformedURLException, IOException, FileNotFoundException {
		URL baseLink = (this.baseURL == null) ? null : new URL(this.baseURL);
		String rPath;
		// a path of the form "local@remote" is stored locally under "local"
		int pos = path.indexOf('@');
		if (pos < 0) {
			rPath = path;
		} else {
			rPath = path.substring(pos + 1);
			path = path.substring(0, pos);
		}
		URL url = new URL(baseLink, rPath);
		URL knownUrl = this.origin.get(path);
		if (knownUrl != null && knownUrl.equals(url)) {
			return null;
		}
		File f = new File(this.baseDir, path);
		// The parent is never null here, since f is built under baseDir.
		f.getParentFile().mkdirs();

		this.downloadBinaryFile(url, f);
		this.origin.put(path, url);
		return f;
	}

	/**
	 * Copies in 1024-byte chunks into f plus ".tmp" and only then replaces f, so a failed transfer
	 * leaves any earlier f in place.
	 */
	protected void downloadBinaryFile(URL url, File f) throws IOException, FileNotFoundException {
		CheckURI.checkURI(url.toString());
		InputStream uin = url.openStream();
		File ftmp = new File(f.getCanonicalPath() + ".tmp");
		// both streams are closed on an error too
		try (uin; FileOutputStream fout = new FileOutputStream(ftmp)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = uin.read(buf)) >= 0) {
				fout.write(buf, 0, len);
			}
		}
		if (f.exists()) {
			f.delete();
		}
		ftmp.renameTo(f);
	}

	/**
	 * Same path splitting and repeat check as downloadBinaryFileWithPath, but the content goes
	 * through downloadTextFile.
	 */
	protected File downloadTextFileWithPath(String path)
			throws MalformedURLException, IOException, FileNotFoundException {
		URL baseLink = (this.baseURL == null) ? null : new URL(this.baseURL);
		String rPath;
		// a path of the form "local@remote" is stored locally under "local"
		int pos = path.indexOf('@');
		if (pos < 0) {
			rPath = path;
		} else {
			rPath = path.substring(pos + 1);
			path = path.substring(0, pos);
		}
		URL url = new URL(baseLink, rPath);
		URL knownUrl = this.origin.get(path);
		if (knownUrl != null && knownUrl.equals(url)) {
			return null;
		}
		File f = new File(this.baseDir, path);
		f.getParentFile().mkdirs();

		this.downloadTextFile(url, f);
		this.origin.put(path, url);
		return f;
	}

	/**
	 * The charset comes from the Content-Encoding header if present, else from the charset in
	 * Content-Type, else UTF-8. Lines are rewritten with "\n" endings in this.encoding, or the
	 * platform default when that is null.
	 */
	protected void downloadTextFile(URL url, File f) throws IOException {
		CheckURI.checkURI(url.toString());
		URLConnection conn = url.openConnection();
		String enc = conn.getContentEncoding();
		if (enc == null) {
			enc = getEncFromContentType(conn.getContentType());
		}
		try {
			// Charset.forName rejects an empty or unknown name such as "" (from "charset="), and
			// UTF-8 is used instead.
			Charset.forName(enc);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			enc = "utf-8";
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), enc));
		OutputStreamWriter fw;
		File ftmp = new File(f.getCanonicalPath() + ".tmp");
		if (this.encoding != null) {
			fw = new OutputStreamWriter(new FileOutputStream(ftmp), this.encoding);
		} else {
			fw = new OutputStreamWriter(new FileOutputStream(ftmp));
		}
		String line;
		// both are closed on an error too
		try (br; fw) {
			while ((line = br.readLine()) != null) {
				fw.append(line);
				fw.append('\n');
			}
		}
		if (f.exists()) {
			f.delete();
		}
		ftmp.renameTo(f);
	}

	/**
	 * Never returns null. For 'text/html; Charset="UTF-8"; x=y' it lowercases, drops everything
	 * through "charset" and then through "=", cuts at the next ";", strips quotes and trims,
	 * giving "utf-8". A missing charset or "=" gives "utf-8".
	 */
	public static String getEncFromContentType(String contentType) {
		if (contentType == null) {
			return "utf-8";
		}
		String type = contentType.toLowerCase();
		int idx = type.indexOf("charset");
		if (idx < 0) {
			return "utf-8";
		}
		type = type.substring(idx + "charset".length());
		idx = type.indexOf('=');
		if (idx < 0) {
			return "utf-8";
		}
		type = type.substring(idx + 1);
		idx = type.indexOf(';');
		if (idx > -1) {
			type = type.substring(0, idx);
		}
		type = type.replace("\"", "").trim();
		return type;
	}

	public ArrayList<HashMap<String, Object>> read() throws IOException {
		return this.read(0);
	}

	/**
	 * Aborts, then builds a new timestamped working directory and reconfigures from the saved
	 * properties. That clears the cache and origin, so the next loadContents downloads everything
	 * again. Configure failures are only printed.
	 */
	public void reset() throws IOException {
		this.abort();
		this.init();
		if (this.watchDir != null) {
			new File(this.baseDir, this.watchDir).mkdirs();
		}
		try {
			this.configure(this.properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the four candidates under JAVA_HOME, then under java.home, and returns the first that
	 * exists. A null JAVA_HOME makes File treat the candidate as relative to the working
	 * directory. If nothing is found, the bare name "java" is returned.
	 */
	protected String findJavaExecutable() {
		String javaHome = System.getenv("JAVA_HOME");
		String[] candidates = {"bin/java", "bin/java.exe", "jre/bin/java", "jre/bin/java.exe"};
		for (String candidate : candidates) {
			File f = new File(javaHome, candidate);
			if (f.exists()) {
				try {
					return f.getCanonicalPath();
				} catch (IOException e) {
				}
			}
		}

		String home = System.getProperty("java.home");
		for (String candidate : candidates) {
			File f = new File(home, candidate);
			if (f.exists()) {
				try {
					return f.getCanonicalPath();
				} catch (IOException e) {
				}
			}
		}
		return "java";
	}

	/**
	 * Posts one multipart part to upload resolved against baseURL, then closes the body with the
	 * final boundary. The first response line must be exactly "success"; otherwise the rest of the
	 * response is echoed to stderr and thrown as the IOException message.
	 */
	public void uploadFile(String path, String upload) throws IOException {
		URL baseLink = (this.baseURL == null) ? null : new URL(this.baseURL);
		URL uploadURL = new URL(baseLink, upload);
		URLConnection urlCon = uploadURL.openConnection();
		urlCon.setDoOutput(true); // to POST
		urlCon.setUseCaches(false); // NO cache
		urlCon.setRequestProperty("Content-Type",
				String.format("multipart/form-data; boundary=%s", defaultBoundary));
		byte[] bytes = new byte[1024];
		DataOutputStream dos
				= new DataOutputStream(urlCon.getOutputStream());
		// If the file is missing, no part is written and only the closing boundary is sent.
		this.uploadSingleFile(path, dos, bytes, this.encoding);
		dos.writeBytes(String.format("\r\n--%s--\r\n", defaultBoundary));
		dos.close();
		String enc = urlCon.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), enc));
		String redirectURL = br.readLine();
		if (!"success".equals(redirectURL)) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				System.err.printf("%s%n", line);
			}
			br.close();
			throw new IOException(sb.toString());
		}
		br.close();

	}

	protected void uploadSingleFile(String path, DataOutputStream dos, byte[] bytes, String enc)
			throws IOException, FileNotFoundException {
		uploadSingleFile(path, "text/plain", dos, bytes, enc);
	}

	/**
	 * The part is named by path, with the canonical local path as filename. With enc null the
	 * bytes are copied unchanged, which needs bytes to hold at least 1024. Otherwise each line is
	 * re-encoded in enc with "\r\n" endings.
	 */
	protected void uploadSingleFile(String path, String mimetype,
			DataOutputStream dos,
			byte[] bytes,
			String enc) throws IOException, FileNotFoundException {
		File f = new File(this.baseDir, path);
		if (!f.exists()) {
			return;
		}
		dos.writeBytes(String.format("\r\n--%s\r\n", defaultBoundary));
		dos.writeBytes(String.format("content-disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
				path, f.getCanonicalPath()));
		dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", mimetype));
		if (enc == null) {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
			int len;
			while ((len = bis.read(bytes, 0, 1024)) != -1) {
				dos.write(bytes, 0, len);
			}
			bis.close();
		} else {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), enc));
			String line;
			while ((line = r.readLine()) != null) {
				line = String.format("%s\r\n", line);
				dos.write(line.getBytes(enc));
			}
			r.close();
		}
		dos.flush();
	}

	/**
	 * Rejects paths that do not resolve strictly inside baseDir, updates the cache, overwrites the
	 * file, and appends path to sources if it is not already there. That makes a new file part of
	 * the next load.
	 */
	protected File saveContents(String path, String contents) throws IOException {
		File f = new File(this.baseDir, path);
		if (!isInsideBaseDir(f)) {
			throw new IOException("Invalid path: " + path);
		}
		this.content.put(path, contents);
		OutputStreamWriter fw;
		if (encoding != null) {
			fw = new OutputStreamWriter(new FileOutputStream(f), encoding);
		} else {
			fw = new OutputStreamWriter(new FileOutputStream(f));
		}
		fw.append(contents);
		fw.close();
		int i;
		for (i = 0; i < this.sources.length; i++) {
			String n = this.sources[i];
			if (n.equals(path)) {
				break;
			}
		}
		if (i == this.sources.length) {
			// path is not among the sources
			String[] newSources = new String[this.sources.length + 1];
			int j;
			for (j = 0; j < this.sources.length; j++) {
				newSources[j] = this.sources[j];
			}
			newSources[j] = path;
			this.sources = newSources;
		}
		return f;
	}

	/**
	 * Always returns null after writing.
	 */
	public String save(String path, String contents) throws IOException {
		this.saveContents(path, contents);
		return null;
	}

	/**
	 * Saves each entry with non-null content and concatenates what save(name, content) returns.
	 */
	public String save(HashMap<String, String> json) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String name : json.keySet()) {
			String content = json.get(name);
			if (content != null) {
				sb.append(this.save(name, content));
			}
		}
		return sb.toString();
	}

	/**
	 * Paths outside baseDir are ignored. Otherwise the cache entry, the file and the first
	 * matching sources entry are removed, and the array shrinks by one with order kept. The reply
	 * is "{}" either way.
	 */
	protected String delete(String path) {
		File f = new File(this.baseDir, path);
		if (!isInsideBaseDir(f)) {
			return "{}";
		}
		this.content.remove(path);
		f.delete();
		int i;
		for (i = 0; i < this.sources.length; i++) {
			String name = this.sources[i];
			if (name.equals(path)) {
				break;
			}
		}
		if (i < this.sources.length) {
			String[] newSources = new String[this.sources.length - 1];
			int j;
			for (j = 0; j < i; j++) {
				newSources[j] = this.sources[j];
			}
			for (j = i + 1; j < this.sources.length; j++) {
				newSources[j - 1] = this.sources[j];
			}
			this.sources = newSources;
		}
		return "{}";
	}

	/**
	 * Both paths must stay inside baseDir. The cached text moves to path2, and the first sources
	 * entry equal to path1 is renamed in place.
	 */
	protected String rename(String path1, String path2) {
		File f = new File(this.baseDir, path1);
		File g = new File(this.baseDir, path2);
		if (!isInsideBaseDir(f) || !isInsideBaseDir(g)) {
			return "{}";
		}
		String c = this.content.remove(path1);
		this.content.put(path2, c);
		f.renameTo(g);
		for (int i = 0; i < this.sources.length; i++) {
			String name = this.sources[i];
			if (name.equals(path1)) {
				this.sources[i] = path2;
				break;
			}
		}
		return "{}";
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
	 * separator rules out baseDir itself and siblings such as a directory named baseDir plus "x".
	 */
	private boolean isInsideBaseDir(File f) {
		try {
			String base = this.baseDir.getCanonicalPath();
			String target = f.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Default process hooks: start and stop report true, both run methods return 0 and both exec
	 * methods return null, without doing any work.
	 */
	public boolean start(String account, String passwd) throws IOException {
		return true;
	}

	public boolean stop() throws IOException {
		return true;
	}

	public int run(String[] args) throws IOException {
		return 0;
	}

	public int run(String[] args, String[] envp, Path dir) throws IOException {
		return 0;
	}

	public Process exec(String[] args) throws IOException {
		return null;
	}

	public Process exec(String[] args, String[] envp, Path dir) throws IOException {
		return null;
	}

	/**
	 * Streams a file from inside baseDir to out and then closes out; a missing file fails with
	 * FileNotFoundException from the stream constructor.
	 */
	public void view(String path, OutputStream out) throws IOException {
		File f = new File(baseDir, path);
		if (!isInsideBaseDir(f)) {
			throw new IOException("Invalid path: " + path);
		}
		FileInputStream in = new FileInputStream(f);
		// the file is closed when writing fails too
		try (in) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
		}
		out.close();
	}

	/**
	 * Writes an object with one member per existing target, in target order, with members after
	 * the first led by ", ". Each value is the file's chunks passed through JSON.escapeScript and
	 * joined with "+"; an empty file gives "\"\"".
	 */
	public void view(Appendable out) throws IOException {
		// 1536 is a multiple of three, so every full chunk already meets the padding rule below.
		final int bufSize = 1536;
		byte[] tmp = new byte[bufSize];
		String sep = "  ";
		out.append("{\r\n");
		for (String path : this.targets) {
			File f = new File(this.baseDir, path);
			if (f.exists()) {
				out.append(sep);
				out.append("\"");
				out.append(path);
				out.append("\": ");
				InputStream is = new FileInputStream(f);
				String plus = "";
				int n;
				while ((n = is.read(tmp)) > 0) {
					if (n == bufSize) {
						out.append(plus);
						JSON.escapeScript(tmp, out);
					} else {
						// pad the last chunk with zero bytes to a multiple of three
						int size = n;
						// With n = 7, case 1 sets tmp[8] and falls through to case 2, which sets
						// tmp[7], giving size 9. With n = 8 only case 2 runs, giving size 9.
						switch (size % 3) {
							case 0:
								break;
							case 1:
								tmp[n + 1] = 0;
								++size;
							case 2:
								tmp[n] = 0;
								++size;
								break;
						}
						byte[] copy = new byte[size];
						System.arraycopy(tmp, 0, copy, 0, size);
						out.append(plus);
						JSON.escapeScript(copy, out);
						plus = "+";
						// A short read is treated as the last chunk for this file.
						break;
					}
					plus = "+";
				}
				is.close();
				if (plus.equals("")) {
					out.append("\"\"");
				}
				out.append("\r\n");
				sep = ", ";
			}
		}
		out.append("}\r\n");
	}

	public String view() throws IOException {
		StringBuilder sb = new StringBuilder();
		view(sb);
		return sb.toString();
	}

	/**
	 * Blocks until contentChangeNotify has set the flag, then clears it; returns false if the
	 * thread is interrupted while waiting.
	 */
	public boolean waitForLoad() throws IOException {
		try {
			synchronized (this.content) {
				while (!this.contentChanged) {
					this.content.wait();
				}
				this.contentChanged = false;
			}
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	protected void contentChangeNotify() {
		this.contentChanged = true;
		synchronized (this.content) {
			this.content.notify();
		}
	}

	public boolean waitForRead() throws IOException {
		return this.waitForRead(0);
	}

	/**
	 * Default reports that nothing was read.
	 */
	public boolean waitForRead(int index) throws IOException {
		return false;
	}

	public HashMap<String, Object> getStatus() {
		return this.status;
	}

	public boolean isAuthenticationNecessary() {
		return false;
	}

	/**
	 * Checks keys in a fixed order (save, delete, rename, abort, eof, message), and the first one
	 * present decides the reply. A rename list with fewer than two entries falls through to the
	 * later keys. abort and eof act only on "true" or "yes" in any case.
	 */
	public String send(HashMap<String, Object> json) throws IOException {
		Object param = json.get("save");
		if (param != null) {
			return this.save((HashMap<String, String>) param);
		}
		param = json.get("delete");
		if (param != null) {
			return this.delete((String) param);
		}
		param = json.get("rename");
		if (param != null) {
			ArrayList<String> ren = (ArrayList<String>) param;
			if (ren.size() > 1) {
				return this.rename(ren.get(0), ren.get(1));
			}
		}
		String abort = (String) json.get("abort");
		if (abort != null
				&& (abort.equalsIgnoreCase("true") || abort.equalsIgnoreCase("yes"))) {
			return this.abort();
		}
		String eof = (String) json.get("eof");
		if (eof != null
				&& (eof.equalsIgnoreCase("true") || eof.equalsIgnoreCase("yes"))) {
			return this.eof();
		}
		param = json.get("message");
		if (param != null) {
			// The message gets the platform line separator appended before it goes to write.
			return this.write(String.format("%s%n", (String) param));
		}
		return "{}";
	}

	private File getInfoFile() {
		return new File(baseDir, "WappenLite.info");
	}

	/**
	 * Writes the label followed directly by the arguments separated by spaces, quoting any
	 * argument with a space and escaping its quotes. Label "run: " with args java, -cp, "a b"
	 * gives run: java -cp "a b" and a line break. The file is UTF-8, append false overwrites it,
	 * and errors are dropped.
	 */
	protected void writeCommandLineToInfoFile(String label, String[] args, boolean append) {
		File infoFile = getInfoFile();
		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(infoFile, append), Charset.forName("UTF-8")));
			writer.write(label);
			String sep = "";
			for (String arg : args) {
				writer.write(sep);
				if (arg.indexOf(' ') >= 0) {
					writer.printf("\"%s\"", arg.replace("\"", "\\\""));
				} else {
					writer.write(arg);
				}
				sep = " ";
			}
			writer.printf("%n");
			writer.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes str as given, with no line break added; errors opening the file are dropped.
	 */
	protected void writelnToInfoFile(String str, boolean append) {
		File infoFile = getInfoFile();
		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(infoFile, append), Charset.forName("UTF-8")));
			writer.write(str);
			writer.close();
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Takes the index from the contextId request parameter. If that is missing or not a number, it
	 * uses the request attribute, and falls back to 0 when the attribute is missing or is not an
	 * Integer. The index is then looked up in the session's contextList.
	 */
	public static IContext getCurrentContext(HttpServletRequest request) {
		HttpSession session = request.getSession();
		int contextId = -1;
		try {
			contextId = Integer.parseInt(request.getParameter("contextId"));
		} catch (Throwable t) {
			// NOP
		}
		if (contextId == -1) {
			try {
				contextId = (int) request.getAttribute("contextId");
			} catch (Throwable t) {
				contextId = 0;
			}
		}

		ArrayList<IContext> contextList = (ArrayList<IContext>) session.getAttribute("contextList");
		return contextList.get(contextId);
	}

}
