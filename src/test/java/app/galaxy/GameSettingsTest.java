/*
 * Checks settings, skins, sounds, extra keys, profiles and tips, both through key presses and
 * pointer taps on the running client and directly through GameSettings statics. Each test starts
 * at the room screen with auto-connect off, the room left and every scene closed. Persistence is
 * shown by changing values in memory, then calling loadSettings or restarting the client to read
 * the store. Most tests put back what they changed and save again, so later tests and the next
 * start see the earlier values.
 */
package app.galaxy;

import static app.galaxy.Client.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import app.BonusHandler;
import app.Colors;
import app.ImageStore;
import app.ItemList;
import app.KeyMapper;
import app.SceneManager;

import com.sun.net.httpserver.HttpServer;

import maya.Emulator;

import org.junit.Before;
import org.junit.Test;

/* Settings, skins, sounds, extra keys and tips, driven through the running chat client. */
public class GameSettingsTest {

	@Before
	public void setUp() throws Exception {
		Client.room();
		// no connection, and nothing over the room
		GameSettings.autoConnect = false;
		GalaxyCanvas.instance.leave();
		// Scenes are closed one at a time until none is current, so a dialog opened by start-up
		// cannot catch the keys.
		while (SceneManager.getCurrent() != null)
			SceneManager.closeCurrent();
	}

	/**
	 * Finds the settings row whose label equals the text for the label id; it returns -1 when no
	 * row matches.
	 */
	private static int row(int label) {
		for (int i = 0; i < GameSettings.itemCount; i++)
			if (GameSettings.itemLabels[i].equals(MapData.getText(label)))
				return i;
		return -1;
	}

	/**
	 * Each step presses DOWN or UP, repeating until selectedIndex changes. Since the screen skips
	 * hidden rows, one step can move the index by more than one, and the loop ends only when the
	 * index equals row.
	 */
	private static void moveTo(final int row) throws Exception {
		while (GameSettings.selectedIndex != row) {
			final int at = GameSettings.selectedIndex;
			press(GameSettings.selectedIndex < row ? DOWN : UP, new Emulator.Condition() {
				public boolean holds() { return GameSettings.selectedIndex != at; }
			});
		}
	}

	/* Menu, then its settings row (key 10). */
	private static void openSettings() throws Exception {
		// The settings screen is open once screenState reads 2.
		chooseMenuRow(10, new Emulator.Condition() {
			public boolean holds() { return GalaxyCanvas.instance.screenState == 2; }
		});
	}

	/* A tap on the third row of the main menu ("Настройки") chooses that row, not the one chosen before. */
	@Test
	public void tapOnAMenuRowChoosesThatRow() throws Exception {
		final GalaxyCanvas canvas = GalaxyCanvas.instance;
		ItemList menu = openMenu();
		menu.selectIndex(0);
		// y is the middle of the third row: the content top plus the heights of rows 0 and 1 plus
		// half of row 2. With 20-pixel rows that is top + 20 + 20 + 10.
		int y = menu.getContentTop() + menu.getItem(0).getRowHeight() + menu.getItem(1).getRowHeight()
				+ menu.getItem(2).getRowHeight() / 2;
		// Press and release at the screen's centre line make the tap.
		GalaxyCanvas.pointerHandler.press(GalaxyCanvas.screenWidth / 2, y);
		GalaxyCanvas.pointerHandler.release();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return canvas.screenState == 2; }
		});
		// The right soft key leaves the settings and returns the state to 1.
		press(RIGHT_SOFT, new Emulator.Condition() {
			public boolean holds() { return canvas.screenState == 1; }
		});
	}

	@Test
	public void settingsScreenChangesAppliesAndSavesItsRows() throws Exception {
		final GalaxyCanvas canvas = GalaxyCanvas.instance;
		openSettings();
		// the hidden rows (vibration, image cache, wrap) stay hidden and are skipped
		assertTrue(GameSettings.itemHidden[0]);
		assertTrue(GameSettings.itemHidden[row(MapData.LABEL_CACHE)]);
		// The starting selection sits on a visible row.
		assertFalse(GameSettings.itemHidden[GameSettings.selectedIndex]);

		final int pageRow = row(MapData.LABEL_PAGE_SIZE);
		final int page = GameSettings.pageSizeIndex;
		moveTo(pageRow);
		// RIGHT steps the page-size option by one; the wait ends once its selection differs.
		press(RIGHT, new Emulator.Condition() {
			public boolean holds() { return GameSettings.items[pageRow].getSelection() != page; }
		});
		// a tap on the chosen row steps its value as well
		final int fastRow = row(MapData.LABEL_TIMESTAMPS);
		final boolean fast = GameSettings.timestampsOn;
		moveTo(fastRow);
		// x = 20, five pixels above the bottom of the focused row, lands inside that row.
		int x = 20, y = GameSettings.items[fastRow].getBottom() - 5;
		GalaxyCanvas.pointerHandler.press(x, y);
		GalaxyCanvas.pointerHandler.release();
		Emulator.waitFor(new Emulator.Condition() {
			// A tap toggles it: expect 0 if timestamps were on, 1 if they were off.
			public boolean holds() { return GameSettings.items[fastRow].getSelection() == (fast ? 0 : 1); }
		});
		// Leaving the screen applies the rows: the page size, the timestamps flag,
		// MessageList.showTimestamps and the own avatar's status all follow.
		press(RIGHT_SOFT, new Emulator.Condition() {
			public boolean holds() { return canvas.screenState == 1; }
		});

		// Five page sizes wrap: 2 becomes 3, and 4 becomes 0.
		int expected = (page + 1) % 5;
		assertEquals(expected, GameSettings.pageSizeIndex);
		assertEquals(!fast, GameSettings.timestampsOn);
		assertEquals(!fast, app.MessageList.showTimestamps);
		assertEquals(GameSettings.level, GalaxyCanvas.ownAvatar.getStatus());
		// what the store holds comes back on the next start
		GameSettings.pageSizeIndex = page;
		GameSettings.timestampsOn = fast;
		GameSettings.loadSettings();
		assertEquals(expected, GameSettings.pageSizeIndex);
		assertEquals(!fast, GameSettings.timestampsOn);
	}

	@Test
	public void settingsRoundTripThroughTheRecordStore() {
		// Loading first makes the saved values the baseline; level and alerts are kept for the
		// restore at the end.
		GameSettings.loadSettings();
		int level = GameSettings.level;
		boolean alerts = GameSettings.alertsOn;
		GameSettings.level = 2;
		GameSettings.tag = "red";
		GameSettings.alertsOn = true;
		KeyMapper.extraLeftKey = 100;
		KeyMapper.extraRightKey = 101;
		GameSettings.saveSettings();
		GameSettings.level = 0;
		GameSettings.tag = "";
		GameSettings.alertsOn = false;
		// resetExtraKeys clears the keys in memory, so the asserts show the stored values.
		GalaxyCanvas.resetExtraKeys();
		GameSettings.loadSettings();
		assertEquals(2, GameSettings.level);
		assertEquals("red", GameSettings.tag);
		assertTrue(GameSettings.alertsOn);
		assertEquals(100, KeyMapper.extraLeftKey);
		assertEquals(101, KeyMapper.extraRightKey);
		// The earlier values are saved again, so later tests and starts keep them.
		GameSettings.level = level;
		GameSettings.alertsOn = alerts;
		GameSettings.tag = "";
		GalaxyCanvas.resetExtraKeys();
		GameSettings.saveSettings();
	}

	@Test
	public void dirtyOnlyWhenAReconnectIsNeeded() {
		// Pending flags left by earlier tests are consumed first, and snapshot records the current
		// values as the saved ones.
		GameSettings.consumePendingFlags();
		GameSettings.snapshot();
		assertFalse(GameSettings.isDirty());
		// Toggling the cache setting does not make the settings dirty; it only raises pending flag
		// 4, which one consume returns and clears.
		GameSettings.useCache = !GameSettings.useCache;
		assertFalse(GameSettings.isDirty());
		assertEquals(4, GameSettings.consumePendingFlags());
		assertEquals(0, GameSettings.consumePendingFlags());
		GameSettings.mode = 1 - GameSettings.mode;
		assertTrue(GameSettings.isDirty());
		GameSettings.useCache = GameSettings.savedUseCache;
		// Dirty still holds with the cache back, because mode differs from its saved value.
		assertTrue(GameSettings.isDirty());
		GameSettings.mode = GameSettings.savedMode;
		GameSettings.state = GameSettings.savedState + 1;
		assertTrue(GameSettings.isDirty());
		// Putting state back leaves every compared value as saved.
		GameSettings.state = GameSettings.savedState;
	}

	@Test
	public void customSkinIsKeptForTheNextStartUntilTheDefaultComesBack() throws Exception {
		// The mask keeps only the low 24 bits, so the top byte plays no part in the comparison.
		int jarBackground = Colors.colorBackground & 0xFFFFFF;
		byte[] skin = Files.readAllBytes(new File("stubs/images/skins/blue").toPath());
		Colors.loadSkinFromBytes(skin);
		assertEquals(0x1F3F8F, Colors.colorBackground & 0xFFFFFF);
		// Loading the skin also stores its bytes, which ImageStore.loadSkin returns unchanged.
		assertArrayEquals(skin, ImageStore.loadSkin());
		// the next start reads the flag from the settings and the skin from its store
		GameSettings.loadSettings();
		// new Colors with the custom-skin flag rebuilds the colours as a start does, taking them
		// from the stored skin.
		new Colors(GameSettings.customSkin);
		assertEquals(0x1F3F8F, Colors.colorBackground & 0xFFFFFF);

		// reloadSkin returns to the jar colours and clears the flag, so the next start also gets
		// the jar colours.
		Colors.reloadSkin();
		assertEquals(jarBackground, Colors.colorBackground & 0xFFFFFF);
		assertFalse(GameSettings.customSkin);
		GameSettings.loadSettings();
		new Colors(GameSettings.customSkin);
		assertEquals(jarBackground, Colors.colorBackground & 0xFFFFFF);
	}

	@Test
	public void skinLineLoadsThePackTheServerNames() throws Exception {
		HttpServer server = (HttpServer) Class.forName("ImageServer").getMethod("start", int.class, File.class)
				.invoke(null, 0, new File("stubs/images"));
		try {
			// A SKIN line with a URL makes the client fetch the pack, apply it, store it and set
			// the flag; the wait ends once the background colour changes. The server is stopped in
			// finally even when the wait fails.
			GalaxyCanvas.instance.dispatch("SKIN http://127.0.0.1:" + server.getAddress().getPort() + "/skins/blue");
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() { return (Colors.colorBackground & 0xFFFFFF) == 0x1F3F8F; }
			});
			assertArrayEquals(Files.readAllBytes(new File("stubs/images/skins/blue").toPath()), ImageStore.loadSkin());
			assertTrue(GameSettings.customSkin);
		} finally {
			server.stop(0);
		}
		// A bare SKIN line clears the flag.
		GalaxyCanvas.instance.dispatch("SKIN");
		assertFalse(GameSettings.customSkin);
	}

	@Test
	public void loginRowOfTheSettingsOpensTheProfiles() throws Exception {
		final GalaxyCanvas canvas = GalaxyCanvas.instance;
		openSettings();
		// "Вход", or "Профиль" once a user name is known: the same row, focused, is the one select takes
		assertTrue(GameSettings.focusItem(GameSettings.loginItem));
		press(SELECT, new Emulator.Condition() {
			public boolean holds() { return canvas.screenState == 1 && SceneManager.getCurrent() instanceof app.ItemList; }
		});
		// A list other than the main menu is open: the profiles.
		assertNotSame(canvas.mainMenu, SceneManager.getCurrent());
		SceneManager.closeCurrent();
	}

	@Test
	public void clearCacheRowEmptiesTheImageStoresInTheBackground() throws Exception {
		final String key = "c" + System.currentTimeMillis();
		assertTrue(ImageStore.saveImage(key, Files.readAllBytes(new File("stubs/images/server_pics/hat.png").toPath())));
		openSettings();
		moveTo(GameSettings.clearCacheItem);
		// the row starts the task under a wait, which goes once the task is done
		GalaxyCanvas.inputHandler.setKey(SELECT);
		for (long end = System.currentTimeMillis() + 5000; !SceneManager.isWaiting(); Thread.sleep(1))
			assertTrue(System.currentTimeMillis() < end);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return ImageStore.loadImage(key) == null && !SceneManager.isWaiting(); }
		});
		// The key is released only after the wait has gone and the image is no longer found.
		GalaxyCanvas.inputHandler.clearPressed();
		// the index the next start reads has lost it too
		ImageStore.cinitclone();
		new ImageStore();
		assertNull(ImageStore.loadImage(key));
		press(RIGHT_SOFT, new Emulator.Condition() {
			public boolean holds() { return GalaxyCanvas.instance.screenState == 1; }
		});
	}

	@Test
	public void leftRemovesASavedProfileForTheNextStartToo() throws Exception {
		final GalaxyCanvas canvas = GalaxyCanvas.instance;
		// Two profiles are saved, each saveProfiles call storing the one selected at that moment.
		GameSettings.selectedName = "ann";
		GameSettings.selectedAddress = "a1";
		GameSettings.selectedId = 901;
		GameSettings.saveProfiles();
		GameSettings.selectedName = "bob";
		GameSettings.selectedAddress = "b1";
		GameSettings.selectedId = 902;
		GameSettings.saveProfiles();
		// Menu, "Вход" (key 11): the profile list
		chooseMenuRow(11, new Emulator.Condition() {
			public boolean holds() { return SceneManager.getCurrent() instanceof app.ItemList && SceneManager.getCurrent() != canvas.mainMenu; }
		});
		final app.ItemList list = (app.ItemList) SceneManager.getCurrent();
		int count = GameSettings.getProfileCount();
		assertNotNull(list.selectItem("a1"));
		// LEFT on the a1 row removes that profile; the wait ends once a1 is gone and b1 remains.
		press(LEFT, new Emulator.Condition() {
			public boolean holds() { return list.selectItem("a1") == null && list.selectItem("b1") != null; }
		});
		SceneManager.closeCurrent();
		// the selection is saved as it was (as leaving the settings does)
		GameSettings.saveProfiles();

		// Menu, "Выход", and Galaxy again: the profiles are loaded from the store
		chooseMenuRow(9, new Emulator.Condition() {
			public boolean holds() { return maya.MayaLauncher.display.getCurrent() instanceof javax.microedition.lcdui.List; }
		});
		Emulator.choose("Galaxy");
		waitForRoom();
		assertEquals("bob", GameSettings.getFirstName());
		assertEquals("b1", GameSettings.selectedAddress);
		assertEquals(count - 1, GameSettings.getProfileCount());
		assertNull(GameSettings.selectProfile("ann", ""));
		// Bob is removed by his id and the selection is cleared, then saved, so later starts have
		// no test profiles.
		GameSettings.removeProfile("902");
		GameSettings.selectedName = "";
		GameSettings.saveProfiles();
	}

	@Test
	public void soundPlaysWhileItsSettingIsOnAtMostOncePerInterval() throws Exception {
		GameSettings.soundOn = false;
		TimerCounter.lastPlayTime = 0;
		// With sound off, playSound leaves lastPlayTime at 0.
		GameSettings.playSound(0);
		assertEquals(0, TimerCounter.lastPlayTime);

		GameSettings.soundOn = true;
		GameSettings.playSound(0);
		long played = TimerCounter.lastPlayTime;
		assertTrue(played > 0);
		GameSettings.ringOn = true;
		// A second sound within the 4000 ms minInterval leaves lastPlayTime unchanged, even with
		// ring on.
		GameSettings.playSound(2);
		assertEquals(played, TimerCounter.lastPlayTime);
		assertEquals(4000, TimerCounter.minInterval);
		// Reloading puts back the stored sound settings.
		GameSettings.loadSettings();
	}

	@Test
	public void extraKeysAreAskedForFromTheMenuActAsSoftKeysAndAreKept() throws Exception {
		// the extra-keys row (key 16) asks for the left key, then the right one
		chooseMenuRow(16, new Emulator.Condition() {
			public boolean holds() { return SceneManager.isWaiting(); }
		});
		// Raw key code 100 becomes the extra left key while the wait stays open for the right one;
		// 101 closes it.
		GalaxyCanvas.instance.programKeyPressed(100);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return KeyMapper.extraLeftKey == 100 && SceneManager.isWaiting(); }
		});
		GalaxyCanvas.instance.programKeyPressed(101);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return KeyMapper.extraRightKey == 101 && !SceneManager.isWaiting(); }
		});
		KeyMapper keys = GalaxyCanvas.inputHandler;
		// pressKey returns the mapped bit: -6 and now 100 give LEFT_SOFT, and 101 gives
		// RIGHT_SOFT. Each press is released before the next.
		assertEquals(LEFT_SOFT, keys.pressKey(-6));
		keys.releaseKey(-6);
		assertEquals(LEFT_SOFT, keys.pressKey(100));
		keys.releaseKey(100);
		assertEquals(RIGHT_SOFT, keys.pressKey(101));
		keys.releaseKey(101);
		keys.clearAll();
		// saved: there after a restart
		GalaxyCanvas.resetExtraKeys();
		GameSettings.loadSettings();
		assertEquals(100, KeyMapper.extraLeftKey);
		assertEquals(101, KeyMapper.extraRightKey);
		GalaxyCanvas.resetExtraKeys();
		GameSettings.saveSettings();
	}

	@Test
	public void tipsFollowTheWaitWhileHelpIsOn() throws Exception {
		GameSettings.addHelpLine("Tip one");
		GameSettings.addHelpLine("Tip two");
		// showHelp with version "7" saves the two lines. Clearing helpLines and reloading shows
		// that the version comes from the store, and prepareHelp for a 200 by 300 screen rebuilds
		// both tips.
		GameSettings.showHelp("7", 200, 300);
		GameSettings.helpLines = null;
		GameSettings.loadSettings();
		assertEquals("7", GameSettings.helpVersion);
		GameSettings.prepareHelp(200, 300);
		assertEquals(2, GameSettings.getHelpCount());

		// The timed wait shows a dialog whose text has a tip after the help prefix; indexOf
		// greater than 0 means the tip does not open the text.
		SceneManager.startTimedDialog(null, 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				Object c = SceneManager.getCurrent();
				return c instanceof BonusHandler && ((BonusHandler) c).getSourceText().indexOf("Tip ") > 0;
			}
		});
		assertTrue(((BonusHandler) SceneManager.getCurrent()).getSourceText().startsWith(MapData.getText(MapData.TEXT_HELP_PREFIX)));
		SceneManager.dismissWaiting();

		// With help off there is no next tip; then clearHelp saves empty tips for the next start.
		GameSettings.helpEnabled = false;
		assertNull(GameSettings.nextHelpText());
		GameSettings.helpEnabled = true;
		clearHelp();
	}
}
