package app;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import app.galaxy.Client;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.TimerCounter;

import maya.Emulator;
import maya.MayaLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The chat client's connection: login to the stand-in server, what it says, the dispatcher, a failed connect. */
public class ChatConnectionTest {

	private static final String SERVER = "socket://chat.gamehost.example:6000";
	private static GalaxyCanvas canvas;

	@BeforeClass
	public static void setUp() throws Exception {
		canvas = Client.room();
		canvas.leave();
		while (SceneManager.getCurrent() != null)
			SceneManager.close(SceneManager.getCurrent());
	}

	/* No saved profile is left to connect the client at its next start; the Programs List is shown again. */
	@AfterClass
	public static void tearDown() throws Exception {
		canvas.leave();
		GameSettings.selectedName = "";
		GameSettings.saveProfiles();
		// no tips kept from the stand-in's
		Client.clearHelp();
		MayaLauncher.urlMap.remove(SERVER);
		new lib.Listener().commandAction(lib.Listener.programsList, canvas);
		Emulator.waitForCurrent(javax.microedition.lcdui.List.class);
	}

	private static int startServer() throws Exception {
		int port = (Integer) Class.forName("ChatServer").getMethod("start", int.class).invoke(null, 0);
		MayaLauncher.urlMap.put(SERVER, "socket://127.0.0.1:" + port);
		return port;
	}

	private static ChatItem user(String name) {
		for (int i = 0; i < ItemPanel.itemCount; i++)
			if (ItemPanel.items[i] instanceof ChatItem && name.equals(ItemPanel.items[i].getCaption()))
				return (ChatItem) ItemPanel.items[i];
		return null;
	}

	/* The last message of the chat log has the text. */
	private static boolean said(String text) {
		String page = GalaxyCanvas.chatLog.buildSharePage(1, "");
		return page != null && page.indexOf(text) >= 0;
	}

	private static void connectAs(String name) throws Exception {
		GameSettings.selectedName = name;
		GameSettings.selectedAddress = "";
		canvas.connect();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GalaxyCanvas.isConnected() && GalaxyCanvas.currentRoomId() == 1;
			}
		});
	}

	private static String readUntil(BufferedReader in, String part) throws Exception {
		for (String line; (line = in.readLine()) != null;)
			if (line.indexOf(part) >= 0)
				return line;
		return null;
	}

	@Test
	public void loggedInClientSeesTheRoomAndWhatItSaysReachesTheOthers() throws Exception {
		int port = startServer();
		Socket bob = new Socket("127.0.0.1", port);
		bob.setSoTimeout(20000);
		OutputStream out = bob.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream(), "UTF-8"));
		out.write("LOGIN bob -\r\n".getBytes("UTF-8"));
		assertNotNull(readUntil(in, "USERS"));

		connectAs("alice");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return user("bob") != null && user("alice") != null;
			}
		});
		// the login was good: the profile is saved under the id the server gave
		assertEquals("alice", GameSettings.getFirstName());
		assertTrue(GameSettings.selectedId > 0);
		assertTrue(readUntil(in, "ENTER alice") != null);

		canvas.say("hello bob :)", 0);
		assertEquals(":alice MSG 0 :hello bob :)", readUntil(in, "MSG"));

		out.write("SAY 5 :hi alice\r\n".getBytes("UTF-8"));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return said("hi alice");
			}
		});
		// Menu → "Ответить" on the selected message (the last one): the answer goes to bob on its channel
		Client.chooseMenuRow(17, Client.typing());
		assertEquals("bob, ", GalaxyCanvas.chatBox.getString());
		GalaxyCanvas.chatBox.setString("bob, fine");
		Client.command("okCommand");
		assertEquals(":alice MSG 5 :bob, fine", readUntil(in, ":alice MSG"));
		out.write("PING :7\r\n".getBytes("UTF-8"));
		assertEquals("PONG :7", readUntil(in, "PONG"));

		bob.close();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return user("bob") == null;
			}
		});
		canvas.leave();
	}

	/* Menu → "История": its history link shows the last messages in order, its back link closes it. */
	@Test
	public void historyDialogShowsTheLastMessagesInOrder() throws Exception {
		canvas.dispatch(":ann MSG 0 :first");
		canvas.dispatch(":ben MSG 0 :second");
		Emulator.Condition dialog = new Emulator.Condition() {
			public boolean holds() {
				return SceneManager.getCurrent() instanceof BonusHandler;
			}
		};
		Client.chooseMenuRow(18, dialog);
		final Object history = SceneManager.getCurrent();
		Client.press(Client.DOWN);
		Client.press(Client.DOWN);
		Client.press(Client.SELECT, new Emulator.Condition() {
			public boolean holds() {
				return SceneManager.getCurrent() != history;
			}
		});
		String shown = ((BonusHandler) SceneManager.getCurrent()).getSourceText();
		assertTrue(shown.indexOf("ann: first") < shown.indexOf("ben: second"));
		assertTrue(shown.indexOf("ann: first") > 0);
		SceneManager.close(SceneManager.getCurrent());
		Client.chooseMenuRow(18, dialog);
		Client.press(Client.DOWN);
		Client.press(Client.SELECT, new Emulator.Condition() {
			public boolean holds() {
				return SceneManager.getCurrent() == null;
			}
		});
	}

	@Test
	public void failedConnectShowsTheError() throws Exception {
		MayaLauncher.urlMap.put(SERVER, "socket://127.0.0.1:1");
		GameSettings.selectedName = "alice";
		// the wait shows while the link is tried, then the error takes its place
		GalaxyCanvas.paused = true;
		canvas.connect();
		assertTrue(SceneManager.isWaiting());
		GalaxyCanvas.paused = false;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return SceneManager.getCurrent() instanceof BonusHandler && !SceneManager.isWaiting();
			}
		});
		assertFalse(GalaxyCanvas.isConnected());
		SceneManager.close(SceneManager.getCurrent());
	}

	/* A link whose write failed is stopped and opens again. */
	@Test
	public void linkOpensAgainAfterAFailedWrite() throws Exception {
		java.net.ServerSocket server = new java.net.ServerSocket(0);
		server.setSoTimeout(10000);
		final HostPool pool = new HostPool();
		pool.connect("127.0.0.1", "" + server.getLocalPort(), 2048);
		server.accept().close();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return pool.getStatus() == 1;
			}
		});
		for (; pool.isConnected(); Thread.sleep(10)) {
			pool.send("x");
			pool.flushOutgoing();
		}
		pool.requestStop();
		pool.connect("127.0.0.1", "" + server.getLocalPort(), 2048);
		server.accept().close();
		pool.requestStop();
		server.close();
	}

	/* A link named with another encoding reads each line alone; a block read after them ends its header at its own bytes. */
	@Test
	public void linkReadsLinesThenABlock() throws Exception {
		java.net.ServerSocket server = new java.net.ServerSocket(0);
		AchievementData link = new AchievementData("ISO-8859-1", 64);
		link.open("127.0.0.1", "" + server.getLocalPort());
		Socket peer = server.accept();
		final OutputStream out = peer.getOutputStream();
		out.write("caf\u00e9\r\n\r\n".getBytes("ISO-8859-1"));
		String line;
		while ((line = link.readLine()) == null)
			Thread.sleep(10);
		AchievementData.encoding = "UTF-8";
		assertEquals("caf\u00e9", line);
		assertEquals("", link.readLine());
		out.write('H');
		Thread.sleep(200);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					out.write("\r\n\r\nbody".getBytes());
					out.close();
				} catch (Exception e) {
				}
			}
		}.start();
		assertEquals("body", new String(link.readBlock()));
		server.close();
	}

	/* The canvas takes the line between two frames. */
	private static void show(String line) {
		GalaxyCanvas.paused = true;
		canvas.dispatch(line);
		GalaxyCanvas.paused = false;
	}

	private static void waitForRoom(final int id) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GalaxyCanvas.currentRoomId() == id;
			}
		});
	}

	/* The first action link of a dialog's page. */
	private static Widget link(BonusHandler dialog) {
		Vector all = new Vector();
		dialog.content.collectComponents(all);
		for (int i = 0;; i++)
			if (all.elementAt(i) instanceof ActionItem)
				return (Widget) all.elementAt(i);
	}

	/* A dialog's action link, and the confirm's yes once armed, are answers the server acts on: here they move the user. */
	@Test
	public void dialogChoicesReachTheServer() throws Exception {
		startServer();
		connectAs("erin");
		show("DIALOG :<a action=\"room 2\">Garden</a>");
		Client.press(Client.DOWN);
		Client.press(Client.SELECT);
		waitForRoom(2);

		show("CONFIRM :Back?|Yes|No|room 1|room 2");
		BonusHandler confirm = (BonusHandler) SceneManager.getCurrent();
		// not armed yet: select leaves it open
		Client.press(Client.SELECT);
		assertSame(confirm, SceneManager.getCurrent());
		Thread.sleep(2100);
		Client.press(Client.DOWN);
		Client.press(Client.SELECT);
		waitForRoom(1);

		// a tap on the link is its answer as well
		show("DIALOG :<a action=\"room 2\">Garden</a>");
		HitTest at = link((BonusHandler) SceneManager.getCurrent()).bounds;
		GalaxyCanvas.pointerHandler.press(at.getLeft() + at.getHalfWidth(), at.getMidY());
		GalaxyCanvas.pointerHandler.release();
		waitForRoom(2);

		// n 1: a titled dialog takes select at once
		show("DIALOG 1 Note :Hi");
		Client.press(Client.SELECT);
		assertNull(SceneManager.getCurrent());
		canvas.leave();
	}

	/* A command to a text box with no listener yet is flushed to no one. */
	@Test
	public void textBoxWithoutListenerFlushesItsResult() throws Exception {
		TextInput box = new TextInput(null);
		box.commandAction(null, box);
		assertTrue(box.flushResult());
	}

	/* Each user of an error list with the text of the code: 1046 keeps its own, another code has the server's. */
	@Test
	public void errorListShowsEachCodesText() throws Exception {
		GalaxyCanvas.paused = true;
		try {
			canvas.dispatch("USERS ann ann 1 1 1 0 ben ben 2 2 2 0");
			canvas.dispatch("ERRORS 1 1046 2 1035 :gone|No such thing");
			String text = SceneManager.getPopup().getSourceText();
			assertTrue(text.indexOf("ann: </p><img src=\"1046\"") > 0);
			assertTrue(text.indexOf(app.galaxy.MapData.getText(app.galaxy.MapData.ERROR_1046)) > 0);
			assertTrue(text.indexOf("gone") < 0);
			assertTrue(text.indexOf("ben: </p><img src=\"1035\"") > 0);
			assertTrue(text.indexOf("No such thing") > 0);
			SceneManager.close(SceneManager.getCurrent());
			canvas.dispatch("ROOM -1 :");
		} finally {
			GalaxyCanvas.paused = false;
		}
	}

	/* With the bitmap fonts, the word filter stars each pair of its lists and passes by an exception word, one letter long as well. */
	@Test(timeout = 20000)
	public void wordFilterStarsPairsAndPassesByExceptions() {
		canvas.dispatch("FILTER * :ab|cd|x");
		ChatData.nativeFonts = false;
		try {
			assertEquals("x ****", BossData.applyRules("x abcd"));
		} finally {
			ChatData.nativeFonts = true;
		}
	}

	@Test
	public void chatLinePlaysTheMessageSound() throws Exception {
		GameSettings.soundOn = true;
		TimerCounter.lastPlayTime = 0;
		canvas.dispatch(":ann MSG 0 :ding");
		assertTrue(TimerCounter.lastPlayTime > 0);
		GameSettings.loadSettings();
	}

	/* After a restart the client names the tips version it keeps; the server says it is current and the kept tips come back. */
	@Test
	public void keptTipsComeBackWhenTheServerSaysTheyAreCurrent() throws Exception {
		startServer();
		connectAs("carol");
		assertEquals("1", GameSettings.helpVersion);
		canvas.leave();
		GameSettings.helpLines = null;
		connectAs("dave");
		assertEquals(2, GameSettings.getHelpCount());
		canvas.leave();
	}

	@Test
	public void dispatcherHandsEachCommandToItsHandler() throws Exception {
		GalaxyCanvas.paused = true;
		try {
			String[] lines = { "ROOM 7 :Big hall", "BG 255 65280 100", "WEATHER 1",
					"USERS ann ann 1 1 1 0 ben ben 2 2 2 0 dan dan 4 -1 nopic 0 0 33 0 0", "ENTER cat cat 3 0 3 3 0 -1 -1 -1",
					"SIZE 3 5", "COLOR 3 2 -1 -1 -1", "SPARKLE 3 1", "MARK 4 3", "RENAME 3 kit", "STATUS 3 1003",
					"LOOK 3 4 4", "LEAVE 2", "UMENU 9 0 Give a drink :give", "OBJ 50 100 30 0 7 0 :Door",
					"OBJSTATE 100 0 1 0 1 0", "OBJMENU 100 0 Go out :room 1", "OBJMOVE 50 40 0", "OBJROOM 50 9",
					":ann MSG 0 :hello all", "TIP :first", "TIP :second", "TIPS v1 1000 2000", "HOSTS :h1 h2",
					"FILTER * :ab|cd|abcd" };
			for (int i = 0; i < lines.length; i++)
				canvas.dispatch(lines[i]);
			assertEquals(7, GalaxyCanvas.currentRoomId());
			assertNotNull(user("ann"));
			assertNull(user("ben"));
			// looks still to load: dan is hit where its stand-in is drawn, up to its top
			ChatItem dan = user("dan");
			assertTrue(dan.containsPoint(dan.getX(), dan.getY() - ChatItem.placeholderHeight, 0, 0));
			ChatItem kit = user("kit");
			assertEquals(3, kit.getId());
			assertEquals(5, kit.getSize());
			assertEquals(2, kit.getIndent());
			assertTrue(kit.isBlinking());
			assertEquals(4, kit.getMarker());
			assertEquals(1003, kit.getStatus());
			app.galaxy.ButtonHandler give = (app.galaxy.ButtonHandler) ChatItem.userMenuRows.lastElement();
			assertEquals(9, give.getId());
			assertEquals("Give a drink", give.getKey());
			ItemMenu door = ItemPanel.findObjectOfKind(100);
			assertEquals("Door", door.getCaption());
			assertEquals(40, door.getX());
			assertEquals(9, door.getRoom());
			ItemList menu = new ItemList(new KeyMapper());
			door.fillMenu(menu);
			assertEquals("Go out", menu.getItem(0).getText());
			assertEquals("room 1", menu.getItem(0).getName());
			assertTrue(said("hello all"));
			assertEquals(2, GameSettings.helpLines.length);
			assertEquals("v1", GameSettings.helpVersion);
			assertEquals(2, HostPool.getHostCount());
			assertEquals("ab", BossData.prefixes[0]);
			assertEquals('*', BossData.maskChar);

			canvas.dispatch("OBJDEL 50");
			assertNull(ItemPanel.findObjectOfKind(100));
			canvas.dispatch("DIALOG :Welcome");
			assertTrue(SceneManager.getCurrent() instanceof BonusHandler);
			SceneManager.close(SceneManager.getCurrent());
		} finally {
			GalaxyCanvas.paused = false;
		}
		canvas.dispatch("WALK 1 120");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return user("ann").getX() == 120;
			}
		});
		canvas.dispatch("ROOM -1 :");
	}

	/* The server's objects: removing a kind keeps the choice on what is left, a move ends on its target; a new room releases the decoration. */
	@Test
	public void roomObjectsKeepTheChoiceAndEndTheirMoves() throws Exception {
		java.lang.reflect.Field f = GalaxyCanvas.class.getDeclaredField("room");
		f.setAccessible(true);
		ItemPanel room = (ItemPanel) f.get(canvas);
		GalaxyCanvas.paused = true;
		try {
			canvas.dispatch("ROOM 8 :Hall");
			canvas.dispatch("DECOR lamp 10 50 100");
			for (int i = 1; i <= 6; i++)
				canvas.dispatch("OBJ 6" + i + " " + (i < 3 ? 200 : i < 6 ? 300 : 400) + " " + i * 10 + " 0 8 0 :o" + i);
			canvas.dispatch("SELECT 63");
			canvas.dispatch("OBJDELKIND 200");
			assertEquals("o3", room.getSelected().getCaption());
			canvas.dispatch("OBJDELKIND 300");
			assertEquals("o6", room.getSelected().getCaption());
			canvas.dispatch("OBJANIM 66 60 0 90 0 1");
		} finally {
			GalaxyCanvas.paused = false;
		}
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// the decoration's image is asked for when a frame draws it
				return ItemPanel.findObjectOfKind(400).getX() == 90 && ResourceManager.containsImage("lamp");
			}
		});
		// no frame may draw the decoration again between the new room and the check
		GalaxyCanvas.paused = true;
		try {
			Thread.sleep(120);
			canvas.dispatch("ROOM -1 :");
			assertFalse(ResourceManager.containsImage("lamp"));
		} finally {
			GalaxyCanvas.paused = false;
		}
	}
}
