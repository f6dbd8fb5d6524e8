/*
 * Drives the Browser program through the launcher's list as a user would: start, leave for the
 * list, resume, exit and start again. A resume must keep the same instance and screen, while an
 * exit clears Browser's static instance, running flag and display.
 */
package b;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import lib.TextBox;
import maya.Emulator;
import maya.MayaLauncher;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.start();
	}

	@Test
	public void startsPausesResumesAndStartsFreshAfterExit() throws Exception {
		Emulator.choose("Browser");
		TextBox screen = (TextBox) Emulator.waitForCurrent(TextBox.class);
		Browser first = Browser.instance;
		assertNotNull(first);
		assertTrue(Browser.running);
		assertSame(screen, Browser.display.getCurrent());

		// Firing the programs-list command on the Browser screen brings the launcher's List back
		// without ending Browser.
		new lib.Listener().commandAction(lib.Listener.programsList, screen);
		Emulator.waitForCurrent(List.class);

		Emulator.choose("Browser");
		assertSame(screen, Emulator.waitForCurrent(TextBox.class));
		assertSame(first, Browser.instance);

		Browser.exitApp();
		Emulator.waitForCurrent(List.class);
		assertNull(Browser.instance);
		assertFalse(Browser.running);
		assertNull(Browser.display);

		Emulator.choose("Browser");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MayaLauncher.display.getCurrent() instanceof TextBox && Browser.instance != null;
			}
		});
		assertNotSame(first, Browser.instance);
		assertNotSame(screen, MayaLauncher.display.getCurrent());
		assertTrue(Browser.running);

		// Exits again so the next test finds the list in front.
		Browser.exitApp();
		Emulator.waitForCurrent(List.class);
	}
}
