package lib;

import javax.microedition.lcdui.Displayable;

import maya.MayaLauncher;

/* A program's display: it remembers the program's screen and shows it only while the program is in front. */
public class Display {
	private final MIDlet midlet;
	private Displayable current;

	private Display(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static synchronized Display getDisplay(MIDlet m) {
		if (m.display == null) {
			m.display = new Display(m);
		}
		return m.display;
	}

	public void setCurrent(Displayable d) {
		current = d;
		if (MayaLauncher.isFront(midlet)) {
			MayaLauncher.display.setCurrent(d);
		}
	}

	public Displayable getCurrent() {
		return current;
	}
}
