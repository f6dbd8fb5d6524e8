/*
 * Tests how lib.Connector's private resolveUrl rewrites a URL through MayaLauncher.urlMap. It
 * covers exact keys, keys ending in a star that match a prefix, and keys with a star at each end
 * that match anywhere in the URL.
 */
package maya;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectorTest {

	private static String resolve(String url) throws Exception {
		Method m = lib.Connector.class.getDeclaredMethod("resolveUrl", String.class);
		m.setAccessible(true);
		return (String) m.invoke(null, url);
	}

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.start();
	}

	/**
	 * The map is static and outlives each test, so clearing it keeps one test's entries from
	 * reaching the next.
	 */
	@After
	public void clear() {
		MayaLauncher.urlMap.clear();
	}

	@Test
	public void exactKeyGivesItsValue() throws Exception {
		MayaLauncher.urlMap.put("socket://chat.example:6000", "socket://127.0.0.1:6000");
		assertEquals("socket://127.0.0.1:6000", resolve("socket://chat.example:6000"));
		assertEquals("socket://chat.example:6001", resolve("socket://chat.example:6001"));
	}

	@Test
	public void prefixKeyKeepsTheRestWhereTheValueEndsInStar() throws Exception {
		MayaLauncher.urlMap.put("http://img.example/*", "http://127.0.0.1:8080/*");
		assertEquals("http://127.0.0.1:8080/a/b.png", resolve("http://img.example/a/b.png"));
		MayaLauncher.urlMap.clear();
		MayaLauncher.urlMap.put("http://img.example/*", "http://127.0.0.1:8080/x");
		assertEquals("http://127.0.0.1:8080/x", resolve("http://img.example/a/b.png"));
	}

	@Test
	public void containedKeyKeepsBothSidesWhereTheValueHasStars() throws Exception {
		MayaLauncher.urlMap.put("*img.example*", "*127.0.0.1:8080*");
		assertEquals("http://127.0.0.1:8080/a.png", resolve("http://img.example/a.png"));
		assertEquals("127.0.0.1:8080/a.png", resolve("img.example/a.png"));
		MayaLauncher.urlMap.clear();
		MayaLauncher.urlMap.put("*img.example*", "http://127.0.0.1/");
		assertEquals("http://127.0.0.1/", resolve("http://img.example/a.png"));
	}
}
