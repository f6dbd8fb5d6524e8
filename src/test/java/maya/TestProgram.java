/*
 * A minimal program that counts starts and pauses and keeps its last instance and Form in static
 * fields for the tests.
 */
package maya;

import javax.microedition.lcdui.Form;

import lib.Display;
import lib.MIDlet;

public class TestProgram extends MIDlet {
	static int starts;
	static Form screen;
	static int pauses;
	static TestProgram last;

	protected void startApp() {
		last = this;
		starts++;
		// Reused across resumes so a test can check that the same screen returns.
		if (screen == null) {
			screen = new Form("test");
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
		pauses++;
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void cinitclone() {
		starts = 100;
	}

	static {
		TestStatic.ids.addElement(new Integer(0));
		cinitclone();
	}
}
