package app.galaxy;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import app.ItemList;
import app.SceneManager;
import app.TextInput;

import maya.Emulator;
import maya.MayaLauncher;

/* The running chat client as the tests drive it: brought to its room, keys pressed as the canvas takes them, menu rows chosen. */
public final class Client {

	public static final int UP = 4096, DOWN = 8192, LEFT = 1024, RIGHT = 2048, SELECT = 16384, LEFT_SOFT = 131072,
			RIGHT_SOFT = 262144;

	/* The client in front, started or resumed, on its room screen. */
	public static GalaxyCanvas room() throws Exception {
		Emulator.front("Galaxy", GalaxyCanvas.class);
		waitForRoom();
		return GalaxyCanvas.instance;
	}

	public static void waitForRoom() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GalaxyCanvas.instance != null && GalaxyCanvas.instance.screenState == 1
						&& MayaLauncher.display.getCurrent() == GalaxyCanvas.instance;
			}
		});
	}

	/* One press, taken by the canvas in one frame; that frame ends before the next press (a screen it opens clears the keys at once). */
	public static void press(int key) throws Exception {
		GalaxyCanvas.inputHandler.setKey(key);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return GalaxyCanvas.inputHandler.getState() == 0; }
		});
		Thread.sleep(60);
	}

	/* Presses a key as the canvas gets it (released once a frame has taken it), again if a frame dropped it, until the client shows the effect. */
	public static boolean tryPress(int key, Emulator.Condition until) throws Exception {
		for (int i = 0; i < 10 && !until.holds(); i++) {
			GalaxyCanvas.inputHandler.setKey(key);
			for (int t = 0; t < 200 && GalaxyCanvas.inputHandler.getState() != 0; t++)
				Thread.sleep(1);
			GalaxyCanvas.inputHandler.clearPressed();
			Thread.sleep(100);
		}
		return until.holds();
	}

	public static void press(int key, Emulator.Condition until) throws Exception {
		assertTrue(tryPress(key, until));
	}

	/* The main menu open, with the rows the client has now. */
	public static ItemList openMenu() throws Exception {
		final GalaxyCanvas canvas = GalaxyCanvas.instance;
		canvas.showMainMenu(true);
		press(LEFT_SOFT, new Emulator.Condition() {
			public boolean holds() { return SceneManager.getCurrent() == canvas.mainMenu; }
		});
		return canvas.mainMenu;
	}

	/* The main menu row with this key, chosen until the client shows the effect. */
	public static void chooseMenuRow(int key, Emulator.Condition until) throws Exception {
		assertNotNull(openMenu().selectItem(String.valueOf(key)));
		press(SELECT, until);
	}

	public static Emulator.Condition typing() {
		return new Emulator.Condition() {
			public boolean holds() { return MayaLauncher.display.getCurrent() instanceof TextInput; }
		};
	}

	/* A command of the text box, as its soft key gives it. */
	public static void command(String name) throws Exception {
		Field f = TextInput.class.getDeclaredField(name);
		f.setAccessible(true);
		GalaxyCanvas.chatBox.commandAction((Command) f.get(GalaxyCanvas.chatBox), GalaxyCanvas.chatBox);
	}

	/* No tips kept for the next start. */
	public static void clearHelp() {
		GameSettings.helpText = "";
		GameSettings.helpVersion = "0";
		GameSettings.helpLines = null;
		GameSettings.saveSettings();
	}
}
