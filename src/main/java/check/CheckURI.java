package check;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Lets a context download only from http and https URLs.
 */
public class CheckURI {
	/**
	 * @param uri a URI, or null (then paths are taken as they are).
	 * @throws IOException when the URI does not parse or its scheme is not http or https.
	 */
	public static void checkURI(String uri) throws IOException {
		if (uri == null) {
			return;
		}
		// getScheme returns null for a relative URI such as "a/b". equalsIgnoreCase(null) is
		// false, so such a URI is refused as well.
		String scheme;
		try {
			scheme = new URI(uri).getScheme();
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URI: " + uri);
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new IOException("URI not allowed: " + uri);
		}
	}
}
