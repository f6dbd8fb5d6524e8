/*
 * Forwards every open call to the platform Connector after first passing the name through
 * resolveUrl, so programs reach the addresses given by the launcher's URL map. The mode constants
 * are the platform's own values and pass through unchanged.
 */
package lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

import maya.MayaLauncher;

public class Connector {

	public static final int READ = javax.microedition.io.Connector.READ;
	
	public static final int WRITE = javax.microedition.io.Connector.WRITE;
	
	public static final int READ_WRITE = javax.microedition.io.Connector.READ_WRITE;

	
	public static DataInputStream openDataInputStream(String name) throws IOException {
		return javax.microedition.io.Connector.openDataInputStream(resolveUrl(name));
	}

	public static DataOutputStream openDataOutputStream(String name) throws IOException {
		return javax.microedition.io.Connector.openDataOutputStream(resolveUrl(name));
	}

	public static InputStream openInputStream(String name) throws IOException {
		return javax.microedition.io.Connector.openInputStream(resolveUrl(name));
	}

	public static OutputStream openOutputStream(String name) throws IOException {
		return javax.microedition.io.Connector.openOutputStream(resolveUrl(name));
	}

	public static Connection open(String name) throws IOException {
		return javax.microedition.io.Connector.open(resolveUrl(name));
	}

	public static Connection open(String name, int mode) throws IOException {
		return javax.microedition.io.Connector.open(resolveUrl(name), mode);
	}

	public static Connection open(String name, int mode, boolean timeout) throws IOException {
		return javax.microedition.io.Connector.open(resolveUrl(name), mode, timeout);
	}

	// Rewrites the URL through the configured mapping; keys ending in '*' match by prefix,
	// keys of the form "*part*" match by contained text, and '*' in the value keeps the rest of the URL.
	private static String resolveUrl(String url) {
		Hashtable map = MayaLauncher.urlMap;
		// With an empty map every URL is returned as is. An exact key match is checked before any
		// wildcard key.
		if (map.isEmpty()) {
			return url;
		}
		if (map.containsKey(url)) {
			return (String) map.get(url);
		} else {
			Enumeration enumeration = map.keys();
			// Keys are tried in hashtable enumeration order, so if several wildcard keys match,
			// which one wins is not fixed.
			while (enumeration.hasMoreElements()) {
				String currKey = (String) enumeration.nextElement();
				String key = currKey;
				// A key of length one, or one without a trailing '*', can only match exactly,
				// through the containsKey check above.
				if (key.length() > 1 && key.endsWith("*")) {
					key = key.substring(0, key.length() - 1);
					if (key.startsWith("*")) {
						key = key.substring(1, key.length());
						int at = url.indexOf(key);
						if (at >= 0) {
							String value = (String) map.get(currKey);
							if (value.startsWith("*")) {
								value = url.substring(0, at) + value.substring(1);
							}
							if (value.endsWith("*")) {
								value = value.substring(0, value.length() - 1) + url.substring(at + key.length());
							}
							return value;
						}
					} else if (url.startsWith(key)) {
						String value = (String) map.get(currKey);
						if (value.endsWith("*")) {
							return value.substring(0, value.length() - 1) + url.substring(key.length());
						}
						return value;
					}
				}
			}
		}
		return url;
	}
}
