package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

import maya.MayaLauncher;

/* A program's display: it remembers the program's screen and shows it only while the program is in front. */
public class Display {
	private static final Hashtable displays = new Hashtable();
	private final MIDlet midlet;
	private Displayable current;

	private Display(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static synchronized Display getDisplay(MIDlet m) {
		Display d = (Display) displays.get(m);
		if (d == null) {
			displays.put(m, d = new Display(m));
		}
		return d;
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
