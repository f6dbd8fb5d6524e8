package app.galaxy;

import static app.galaxy.Client.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import app.BodyData;
import app.BonusHandler;
import app.BrainController;
import app.ChunkData;
import app.ClickHandler;
import app.DualPicker;
import app.ItemList;
import app.SceneManager;
import app.SettingsList;
import app.TextInput;

import maya.Emulator;
import maya.MayaLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The smile grid, the status names, the looks picker, the keypad, the digit picker and the camera, driven through the running chat client. */
public class PickersTest {

	private GalaxyCanvas canvas;

	@Before
	public void setUp() throws Exception {
		canvas = Client.room();
	}

	/* The main menu as the other tests find it: its first row chosen. */
	@After
	public void tearDown() {
		canvas.showMainMenu(true);
	}

	private static Emulator.Condition showing(final Class type) {
		return new Emulator.Condition() {
			public boolean holds() { return type.isInstance(SceneManager.getCurrent()); }
		};
	}

	private static Emulator.Condition entered(final ClickHandler keypad, final String digits) {
		return new Emulator.Condition() {
			public boolean holds() { return digits.equals(keypad.getEntry()); }
		};
	}

	private void loggedIn() {
		canvas.dispatch("WELCOME 7 - :Tester");
	}

	/* A page as if it had come from the server. */
	private ChunkData page(String markup) throws Exception {
		final ChunkData page = GalaxyCanvas.browserHandler;
		page.loadHtml(markup);
		page.show();
		canvas.screenState = 3;
		press(DOWN);
		return page;
	}

	private static String value(ChunkData page, String name) {
		Vector values = page.getFormValues();
		for (int i = 0; i < values.size(); i++) {
			String[] v = (String[]) values.elementAt(i);
			if (v[0].equals(name))
				return v[1];
		}
		return null;
	}

	private void leavePage() throws Exception {
		GalaxyCanvas.browserHandler.hide();
		canvas.screenState = 1;
	}

	@Test
	public void smileFromTheTextBoxGoesInAtTheCaret() throws Exception {
		loggedIn();
		chooseMenuRow(12, typing());
		TextInput box = GalaxyCanvas.chatBox;
		box.setString("hello world");
		Method caret = javax.microedition.lcdui.TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		caret.setAccessible(true);
		caret.invoke(box, 5);
		command("caretCommand");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return SceneManager.getCurrent() == BrainController.instance; }
		});
		press(RIGHT);
		assertEquals(":]", BrainController.instance.getSelectedSmileCode());
		press(SELECT, typing());
		assertEquals("hello:] world", box.getString());
		command("secondaryCommand");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return MayaLauncher.display.getCurrent() == GalaxyCanvas.instance; }
		});
	}

	@Test
	public void statusNamesAreRenamedRestoredAndKept() throws Exception {
		loggedIn();
		final String first = MapData.smileNames()[0];
		chooseMenuRow(14, showing(SettingsList.class));
		press(DOWN, onRow(1));
		// right: a new name in the text box
		press(RIGHT, typing());
		GalaxyCanvas.chatBox.setString("Happy");
		command("okCommand");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return "Happy".equals(BrainController.getSmileName(0)); }
		});
		press(RIGHT_SOFT, not(showing(SettingsList.class)));
		BrainController.loadSmileNames();
		assertEquals("Happy", BrainController.getSmileName(0));
		// a stored list shorter than the smiles (an older version's) keeps the defaults for the rest
		int count = BrainController.smileCount;
		BrainController.smileCount = 1;
		BrainController.saveNames();
		BrainController.smileCount = count;
		BrainController.loadSmileNames();
		assertEquals("Happy", BrainController.getSmileName(0));
		assertEquals(MapData.smileNames()[count - 1], BrainController.getSmileName(count - 1));
		// the status shown over an avatar is its smile
		assertNotNull(BrainController.getSmileImage(BrainController.getSmileId(0)));

		// left: the default name again, kept as well
		chooseMenuRow(14, showing(SettingsList.class));
		press(DOWN, onRow(1));
		press(LEFT);
		press(RIGHT_SOFT, not(showing(SettingsList.class)));
		assertEquals(first, BrainController.getSmileName(0));
		BrainController.loadSmileNames();
		assertEquals(first, BrainController.getSmileName(0));
	}

	/* The list in front has this row chosen (a press in the frame that opens it can be dropped). */
	private static Emulator.Condition onRow(final int row) {
		return new Emulator.Condition() {
			public boolean holds() {
				return SceneManager.getCurrent() instanceof ItemList && ((ItemList) SceneManager.getCurrent()).getSelectedIndex() == row;
			}
		};
	}

	private static Emulator.Condition not(final Emulator.Condition c) {
		return new Emulator.Condition() {
			public boolean holds() { return !c.holds(); }
		};
	}

	@Test
	public void looksChosenInThePickerBecomeTheAvatarCellsValue() throws Exception {
		ChunkData page = page("<cell url=\"looks\" type=\"3\" flags=\"5\" upper=\"1\" lower=\"1\"/>");
		assertEquals("3:5", value(page, "looks"));
		press(SELECT, showing(DualPicker.class));
		press(RIGHT, new Emulator.Condition() { // upper 3 -> 4
			public boolean holds() { return ((DualPicker) SceneManager.getCurrent()).getUpperIndex() == 4; }
		});
		press(DOWN); // the lower row
		press(LEFT); // lower 5 -> 4
		press(SELECT, not(showing(DualPicker.class)));
		assertEquals("4:4", value(page, "looks"));
		leavePage();
	}

	@Test
	public void keypadAndDigitPickerPutTheirEntryIntoTheField() throws Exception {
		ChunkData page = page("<input name=\"code\" kind=\"num\" title=\"Code\"/><br>"
				+ "<input name=\"pin\" format=\"decimal\" maxlength=\"3\" value=\"12\"/>");
		press(SELECT, showing(ClickHandler.class));
		final ClickHandler keypad = (ClickHandler) SceneManager.getCurrent();
		// a key pressed as a frame ends is dropped; the next press gives it again
		press(16, entered(keypad, "4"));
		press(4, entered(keypad, "42"));
		press(SELECT, not(showing(ClickHandler.class)));
		assertEquals("42", value(page, "code"));

		press(DOWN);
		// 12 in three digits is 012; Ok without a change gives it back
		press(SELECT, showing(BodyData.class));
		press(SELECT, not(showing(BodyData.class)));
		assertEquals("12", value(page, "pin"));
		press(SELECT, showing(BodyData.class));
		press(UP); // first digit 0 -> 1
		press(RIGHT);
		press(RIGHT);
		press(DOWN); // third digit 2 -> 1
		press(SELECT, not(showing(BodyData.class)));
		assertEquals("111", value(page, "pin"));
		leavePage();
	}

	@Test
	public void cameraWithoutACaptureDeviceShowsItsError() throws Exception {
		assertFalse(GameMode.supportsCapture());
		page("<button action=\"camera\" a=\"upload\" b=\"photos\" c=\"me\">Photo</button>");
		press(SELECT, showing(BonusHandler.class));
		assertTrue(((BonusHandler) SceneManager.getCurrent()).getSourceText().indexOf(MapData.getText(MapData.ERROR_1035)) >= 0);
		assertFalse(GalaxyCanvas.isCameraOpen());
		SceneManager.close(SceneManager.getCurrent());
		leavePage();
	}
}
