/*
 * Runs the launcher's lifecycle with TestProgram, which Emulator's extra JAD line adds: listing,
 * start, pause, resume, exit and fresh start, plus the alert for a program whose class is missing.
 */
package maya;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MayaLauncherTest {

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.start();
		// Pausing puts the Programs List in front for the tests.
		MayaLauncher.pause();
	}

	@Test
	public void listsTheProgramsOfTheJad() throws Exception {
		List list = (List) Emulator.waitForCurrent(List.class);
		assertEquals("Browser", list.getString(0));
		assertEquals("Galaxy", list.getString(1));
		assertEquals("Test", list.getString(2));
	}

	@Test
	public void startPauseResumeAndRestartFresh() throws Exception {
		Emulator.choose("Test");
		assertSame(TestProgram.screen, Emulator.waitForCurrent(Form.class));
		// 101 is the 100 set by TestProgram's static initializer plus this first startApp. A
		// resume gives 102, and a fresh start after an exit gives 101 again with a new instance.
		assertEquals(101, TestProgram.starts);
		TestProgram first = TestProgram.last;

		lib.Listener listener = new lib.Listener();
		listener.commandAction(lib.Listener.programsList, TestProgram.screen);
		Emulator.waitForCurrent(List.class);
		assertEquals(1, TestProgram.pauses);

		Emulator.choose("Test");
		assertSame(TestProgram.screen, Emulator.waitForCurrent(Form.class));
		assertSame(first, TestProgram.last);
		assertEquals(102, TestProgram.starts);

		first.notifyDestroyed();
		Emulator.waitForCurrent(List.class);
		assertNull(TestProgram.screen);

		Emulator.choose("Test");
		Emulator.waitForCurrent(Form.class);
		assertNotSame(first, TestProgram.last);
		assertEquals(101, TestProgram.starts);
		TestProgram.last.notifyDestroyed();
	}

	@Test
	public void anUnknownProgramIsReportedAsAnError() throws Exception {
		Emulator.choose("Missing");
		Alert alert = (Alert) Emulator.waitForCurrent(Alert.class);
		assertTrue(alert.getString().indexOf("maya.NoSuchProgram") >= 0);
		// Pausing returns from the alert to the list.
		MayaLauncher.pause();
	}
}
