package app.galaxy;

import static app.galaxy.Client.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import app.ImageStore;
import app.SceneManager;

import maya.Emulator;
import maya.MayaLauncher;

import org.junit.Before;
import org.junit.Test;

/* The chat client started from the Programs List: loading to the room screen, pause and resume, exit and a fresh restart. */
public class GalaxyStartTest {

	@Before
	public void setUp() throws Exception {
		Client.room();
	}

	@Test
	public void startsThroughTheLoadingBarToTheRoomScreen() throws Exception {
		assertEquals(GalaxyCanvas.progressBar.getMaxProgress(), GalaxyCanvas.progressBar.getProgress());
		assertTrue(GalaxyCanvas.softKeyBar.getTop() > 0);
	}

	@Test
	public void theProgramsListCommandPausesAndResumes() throws Exception {
		GalaxyCanvas canvas = GalaxyCanvas.instance;
		new lib.Listener().commandAction(lib.Listener.programsList, canvas);
		Emulator.waitForCurrent(List.class);
		assertTrue(GalaxyCanvas.paused);
		Emulator.choose("Galaxy");
		waitForRoom();
		assertSame(canvas, GalaxyCanvas.instance);
		assertFalse(GalaxyCanvas.paused);
	}

	@Test
	public void exitFromTheMenuEndsAndTheNextStartIsFresh() throws Exception {
		GalaxyCanvas first = GalaxyCanvas.instance;
		// a dialog left by a failed automatic login is closed first
		if (SceneManager.getCurrent() != null)
			SceneManager.close(SceneManager.getCurrent());
		press(LEFT_SOFT);
		assertSame(first.mainMenu, SceneManager.getCurrent());
		// a press that stays down over several frames moves one row
		int row = first.mainMenu.getSelectedIndex();
		GalaxyCanvas.inputHandler.setKey(DOWN);
		Thread.sleep(300);
		GalaxyCanvas.inputHandler.clearPressed();
		assertEquals(row + 1, first.mainMenu.getSelectedIndex());
		first.mainMenu.selectItem("9");
		// a temporary image store lasts until the exit
		ImageStore.saveTemp("t", new byte[1]);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("RMSIMG_TMP1"));
		// the frame that takes it ends the client, so the key is not cleared
		GalaxyCanvas.inputHandler.setKey(SELECT);
		Emulator.waitForCurrent(List.class);
		assertNull(GalaxyCanvas.instance);
		assertNull(Midlet.game);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("RMSIMG_TMP1"));

		Emulator.choose("Galaxy");
		waitForRoom();
		assertNotSame(first, GalaxyCanvas.instance);
		// the start counter began again from the cleared value, and the relaunch raised no error
		assertEquals(1, Midlet.launchCount);
		assertEquals(GalaxyCanvas.progressBar.getMaxProgress(), GalaxyCanvas.progressBar.getProgress());
		assertFalse(MayaLauncher.display.getCurrent() instanceof Alert);
	}
}
