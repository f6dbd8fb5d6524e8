/*
 * Loads images, views, text and form posts over HTTP through the running client, against a local
 * server rooted in a temporary directory. Before each test the client is brought to the front and
 * the test waits for its start-up to finish. Then the server starts and two host patterns in
 * MayaLauncher.urlMap are redirected to it. After each test the server stops, the saved map is put
 * back and the host pool is cleared. Loads run on the client's side and are polled: tiles through
 * getType, and text replies through getText.
 */
package app;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.galaxy.GalaxyCanvas;

import com.sun.net.httpserver.HttpServer;

import maya.Emulator;
import maya.MayaLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Images, views, page forms and host failover over HTTP, against the stand-in image server (stubs/server). */
public class ResourceManagerTest {

	/**
	 * Same bit as Client.SELECT.
	 */
	private static final int SELECT = 16384;

	private File root;
	private HttpServer server;
	/**
	 * The map as it was before the redirects, so tearDown can put back exactly those entries.
	 */
	private Hashtable savedMap;

	@Before
	public void setUp() throws Exception {
		// the client, started or resumed, pumps the loads
		Emulator.front("Galaxy", GalaxyCanvas.class);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GalaxyCanvas.browserHandler != null; // the start-up is done
			}
		});
		// Each test gets a fresh root; image names are served from its server_pics folder.
		root = Files.createTempDirectory("images").toFile();
		new File(root, "server_pics").mkdirs();
		// The server class is reached by reflection; port 0 lets the system pick a free port, read
		// back through getAddress.
		server = (HttpServer) Class.forName("ImageServer").getMethod("start", int.class, File.class).invoke(null, 0, root);
		savedMap = (Hashtable) MayaLauncher.urlMap.clone();
		String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/*";
		MayaLauncher.urlMap.put("http://backup-host.example/*", local);
		MayaLauncher.urlMap.put("http://api.gamehost.example/*", local);
	}

	@After
	public void tearDown() {
		server.stop(0);
		MayaLauncher.urlMap.clear();
		MayaLauncher.urlMap.putAll(savedMap);
		// Clears the host list that failoverMovesToTheNextHost sets, so the next test does not
		// start with it.
		HostPool.hosts = null;
	}

	/* An address where nothing listens. */
	private static String deadAddress() throws Exception {
		// Binding to port 0 and closing at once gives a port that was just free and now has no
		// listener, so connections to it are refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		return "127.0.0.1:" + closed.getLocalPort();
	}

	private static byte[] png() throws Exception {
		return Files.readAllBytes(new File("stubs/images/server_pics/hat.png").toPath());
	}

	/**
	 * Type 3 is the state the tile holds while its request is outstanding; polling ends once it
	 * changes.
	 */
	private static void waitFor(final Tile tile) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return tile.getType() != 3;
			}
		});
	}

	// Puts an image on the server, asks the client for it and checks that it arrived.
	private void fetch(String name) throws Exception {
		// The reference PNG is written under the new name. Type 4 with width 20 shows that the
		// server's bytes arrived and were decoded.
		Files.write(new File(root, "server_pics/" + name + ".png").toPath(), png());
		Tile tile = ResourceManager.loadImageItem(name);
		waitFor(tile);
		assertEquals(4, tile.getType());
		assertEquals(20, tile.getImage().getWidth());
	}

	@Test
	public void imageMissingFromTheJarIsFetchedThenServedFromTheCache() throws Exception {
		// A time-based name keeps the image out of the jar and out of any cache left by an earlier
		// run.
		String name = "t" + System.currentTimeMillis();
		fetch(name);

		// the next start: image server stopped, memory empty, the index read back from the record store
		server.stop(0);
		// releaseImage returns true here because the image was held in memory. saveKeys writes the
		// index before cinitclone and a new ImageStore read it back from the record store.
		assertTrue(ResourceManager.releaseImage(name));
		ImageStore.saveKeys();
		ImageStore.cinitclone();
		new ImageStore();
		Tile cached = ResourceManager.loadImageItem(name);
		assertEquals(4, cached.getType()); // there at once: no request (that would be 3, then 5)
		assertEquals(20, cached.getImage().getWidth());
	}

	/* A jar's stream of the pack, as it may give it: at most 16 bytes a read. */
	private static DataInputStream pieces(String path) {
		// Each read is capped at 16 bytes, so a reader that counted on one read filling its buffer
		// would get short data and lose later images.
		return new DataInputStream(new FilterInputStream(ResourceManager.class.getResourceAsStream(path)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		});
	}

	@Test
	public void packsReadInPiecesGiveEveryImage() throws Exception {
		// The raw index is reset to -1 right after, so no later read is taken as that entry.
		ResourceManager.setRawIndex(39); // the skin's raw entry
		Image[] skin = ResourceManager.readImageArray(pieces("/res/_neo/gui_neo1"));
		ResourceManager.setRawIndex(-1);
		// Entry 38 of the skin and entry 11 of the fire pack lie past many short reads, so they
		// are null if the parse stopped early.
		assertNotNull(skin[38]);
		// readImages is private, hence the reflection and setAccessible.
		Method images = ResourceManager.class.getDeclaredMethod("readImages", DataInputStream.class, boolean.class, Hashtable.class, boolean.class);
		images.setAccessible(true);
		assertNotNull(((Image[]) images.invoke(null, pieces("/res/fire"), false, null, false))[11]);

		// a bitmap font's rows of glyphs
		ShopData font = new ShopData();
		font.loadImages("/res/fonts/f", "1");
		Method row = ShopData.class.getDeclaredMethod("readGlyphRow", DataInputStream.class, int.class, int.class, boolean.class);
		row.setAccessible(true);
		DataInputStream rows = pieces("/res/fonts/f1");
		// The 9 header bytes are skipped. Each readGlyphRow call returns the offset passed to the
		// next one, and a final read of -1 shows that the rows used up the stream exactly.
		rows.skipBytes(9);
		for (int i = 0, at = 0; i < BossData.rowCount; i++)
			at = (Integer) row.invoke(font, rows, i, at, false);
		assertEquals(-1, rows.read());
	}

	@Test
	public void plainHttpFailingTheImageComesOverThePort121Fallback() throws Exception {
		String dead = deadAddress();
		// Plain HTTP to the host now hits the dead port, while its socket route on port 121 leads
		// to the local server, so only that route can deliver the image.
		MayaLauncher.urlMap.put("http://backup-host.example/*", "http://" + dead + "/*");
		MayaLauncher.urlMap.put("socket://backup-host.example:121*", "socket://127.0.0.1:" + server.getAddress().getPort() + "*");
		fetch("s" + System.currentTimeMillis());
	}

	@Test
	public void missingImageGivesTheFailedState() throws Exception {
		Tile tile = ResourceManager.loadImageItem("missing" + System.currentTimeMillis());
		waitFor(tile);
		// The server has no such file, and the tile ends in type 5.
		assertEquals(5, tile.getType());
	}

	@Test
	public void objectViewArrivesWithItsImages() throws Exception {
		File views = new File(root, "services/obj_scripts");
		views.mkdirs();
		// A stored view reply is copied in as the reply for id 7. The two images it is checked
		// against are written, then released from memory so they have to come in again.
		Files.copy(new File("stubs/images/services/obj_scripts/get_obj_view.php?id=1").toPath(),
				new File(views, "get_obj_view.php?id=7").toPath());
		Files.write(new File(root, "server_pics/sign1.png").toPath(), png());
		Files.write(new File(root, "server_pics/sign2.png").toPath(), png());
		ResourceManager.releaseImage("sign1");
		ResourceManager.releaseImage("sign2");

		final Animation view = ResourceManager.getView(7);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return view.isReady();
			}
		});
		int type = ResourceManager.lookupImageItem("sign1", true, false).getType();
		// Either type 4 or type 2 is accepted for the image after the view is ready.
		assertTrue(type == 4 || type == 2);
	}

	@Test
	public void failoverMovesToTheNextHost() throws Exception {
		String dead = deadAddress();
		MayaLauncher.urlMap.put("http://dead.example/*", "http://" + dead + "/*");
		// Both the HTTP route and the port-121 route of the first host lead to the dead port, so
		// the text can only come from the second host. HostPool.getHost(0) returning that host
		// shows the pool moved on.
		MayaLauncher.urlMap.put("socket://dead.example:121*", "socket://" + dead + "*");
		new File(root, "pages").mkdirs();
		Files.write(new File(root, "pages/hello.txt").toPath(), "hello".getBytes("UTF-8"));
		HostPool.setHosts("dead.example api.gamehost.example");

		final ImageKey text = ResourceManager.enqueueText("http://dead.example/pages/hello.txt", 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return text.getText() != null;
			}
		});
		assertEquals("hello", text.getText());
		assertEquals("api.gamehost.example", HostPool.getHost(0));
	}

	@Test
	public void pageFormAndSnapshotArriveAsMultipartPosts() throws Exception {
		KeyMapper keys = new KeyMapper();
		ChunkData page = new ChunkData(null, keys, new PointerTracker());
		page.setSize(200, 300);
		page.loadHtml("<button action=\"hello\" a=\"x\">Send</button><br><input name=\"nick\" value=\"bob\"/>");
		page.show();
		// 8192 is the DOWN bit: focus goes to the button, then select dispatches it.
		ChunkDataTest.press(page, keys, 8192);
		ChunkDataTest.press(page, keys, SELECT);
		assertEquals("hello", page.getDispatchedAction());
		// The server writes each posted field to a file under the form's path; read returns a
		// file's text as UTF-8.
		post("http://api.gamehost.example/forms/welcome", page);
		assertEquals("hello", read("forms/welcome/action"));
		assertEquals("Send", read("forms/welcome/label"));
		assertEquals("x", read("forms/welcome/a"));
		assertEquals("bob", read("forms/welcome/nick"));

		// The second post carries the stored action, group and file, and the file must arrive byte
		// for byte.
		page.store("snap", "album", "me.png", png());
		post("http://api.gamehost.example/forms/camera", page);
		assertEquals("snap", read("forms/camera/action"));
		assertEquals("album", read("forms/camera/group"));
		assertArrayEquals(png(), Files.readAllBytes(new File(root, "forms/camera/file").toPath()));
	}

	private static void post(String url, ChunkData page) throws Exception {
		// The reply's text stays null until the server answers; the answer must start with
		// "stored".
		final ImageKey reply = ResourceManager.enqueueForm(url, page);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return reply.getText() != null;
			}
		});
		assertTrue(reply.getText().startsWith("stored"));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
	}
}
