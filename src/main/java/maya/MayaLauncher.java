/*
 * Hosts several lib.MIDlet programs inside one real MIDlet. On its first start it builds the list
 * and URL map from the application properties. Selecting a row creates the program's Stack and
 * MIDlet by reflection, marks the program as front, and starts it. Pause, an error or the program
 * ending itself clears front and shows the list again. An ended program has its statics cleared by
 * its Stack, and they are re-initialised before its next instance is made.
 */
package maya;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import lib.Stack;

/*
 * The one MIDlet the emulator starts. It shows the Programs List, named by the application
 * properties "Program-<n>: <title>, <MIDlet class>, <Static class>", and runs the chosen
 * program (a lib.MIDlet) in front of it. "URL-Map-<n>: <key> <value>" fills the URL map that
 * lib.Connector applies.
 */
public class MayaLauncher extends MIDlet implements CommandListener {

	public static Display display;

	/**
	 * Filled in startApp from the URL-Map-<n> properties; it is public and mutable, so entries can
	 * be added or removed later.
	 */
	public static final Hashtable urlMap = new Hashtable();

	public static MayaLauncher instance;

	private static final Command exit = new Command("Exit", Command.EXIT, 1);

	/**
	 * Kept in the same order as the list rows, so a selected index picks its Program.
	 */
	private final Vector programs = new Vector();

	private List list;

	/**
	 * Null after a pause, an error or the program ending itself; isFront compares against it, and
	 * takeFront clears it.
	 */
	private Program front;

	private static final class Program {
		String midletClass, staticClass;
		lib.MIDlet midlet;
		Stack stack;
		/**
		 * Set when the program ended itself and its statics were cleared; the next start runs
		 * initAll before a new instance is made.
		 */
		boolean cleared;
	}

	protected void startApp() {
		// The list and maps are built only once; later starts just show the list again.
		if (list == null) {
			instance = this;
			display = Display.getDisplay(this);
			list = new List("Programs List", List.IMPLICIT);
			// Numbering stops at the first missing index. For example, "Chat, app.Main, app.S"
			// gives the title "Chat", the MIDlet class "app.Main" and the static class "app.S".
			for (int i = 1; getAppProperty("Program-" + i) != null; i++) {
				String[] part = split(getAppProperty("Program-" + i), ',');
				Program p = new Program();
				p.midletClass = part[1];
				p.staticClass = part[2];
				programs.addElement(p);
				list.append(part[0], null);
			}
			for (int i = 1; getAppProperty("URL-Map-" + i) != null; i++) {
				// For example, "a  b" gives the key "a" and the value "b", because empty runs are
				// skipped; any further parts are ignored.
				String[] part = split(getAppProperty("URL-Map-" + i), ' ');
				urlMap.put(part[0], part[1]);
			}
			list.addCommand(exit);
			list.setCommandListener(this);
		}
		display.setCurrent(list);
	}

	protected void pauseApp() {
		pauseFront();
	}

	/**
	 * Every program that still holds an instance is destroyed, not only the front one, and a
	 * failure in one does not stop the others.
	 */
	protected void destroyApp(boolean unconditional) {
		pauseFront();
		for (int i = 0; i < programs.size(); i++) {
			Program p = (Program) programs.elementAt(i);
			if (p.midlet != null) {
				try {
					p.midlet.mayaDestroy();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
			start((Program) programs.elementAt(list.getSelectedIndex()));
		}
	}

	// Starts the program, or resumes it where it was paused, in front of the list.
	private void start(Program p) {
		try {
			// A paused program keeps its instance, so selecting it again only calls mayaStart.
			if (p.midlet == null) {
				if (p.stack == null) {
					// The Stack is made once per program and kept across ends and restarts.
					p.stack = (Stack) Class.forName(p.staticClass).newInstance();
				}
				if (p.cleared) {
					p.cleared = false;
					p.stack.initAll();
				}
				p.midlet = (lib.MIDlet) Class.forName(p.midletClass).newInstance();
			}
			// front is set before mayaStart, so a setCurrent made by the program during its start
			// is already shown.
			front = p;
			p.midlet.mayaStart();
			Displayable d = lib.Display.getDisplay(p.midlet).getCurrent();
			// If showError or destroyed ran during mayaStart, front is no longer p, and the alert
			// or list they showed stays.
			if (d != null && front == p) {
				display.setCurrent(d);
			}
		} catch (Throwable e) {
			showError(e);
		}
	}

	/**
	 * Synchronized so that only one caller gets the front program to pause; a concurrent caller
	 * gets null.
	 */
	private synchronized Program takeFront() {
		Program p = front;
		front = null;
		return p;
	}

	private void pauseFront() {
		Program p = takeFront();
		if (p != null) {
			try {
				p.midlet.mayaPause();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isFront(lib.MIDlet m) {
		MayaLauncher l = instance;
		return l != null && l.front != null && l.front.midlet == m;
	}

	// Pauses the program in front and shows the Programs List.
	public static void pause() {
		MayaLauncher l = instance;
		if (l != null) {
			l.pauseFront();
			display.setCurrent(l.list);
		}
	}

	// A program ended itself: its statics are cleared and the list is shown.
	public static void destroyed(lib.MIDlet m) {
		MayaLauncher l = instance;
		for (int i = 0; i < l.programs.size(); i++) {
			Program p = (Program) l.programs.elementAt(i);
			if (p.midlet == m) {
				if (l.front == p) {
					l.takeFront();
				}
				p.midlet = null;
				p.cleared = true;
				// clearAll runs the Stack's clears in reverse load order; initAll on the next
				// start replays the initialisation in load order.
				p.stack.clearAll();
			}
		}
		display.setCurrent(l.list);
	}

	public static void showError(Throwable e) {
		e.printStackTrace();
		MayaLauncher l = instance;
		if (l != null && display != null) {
			l.pauseFront();
			Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			// The front program was paused first; the alert stays until dismissed, and then the
			// list is shown.
			display.setCurrent(alert, l.list);
		}
	}

	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		// For example, "a,,b" gives {"a","b"}, since the empty run is skipped. The tail is always
		// added, so "a," gives {"a",""}.
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
			if (i > start) {
				v.addElement(s.substring(start, i).trim());
			}
			start = i + 1;
		}
		v.addElement(s.substring(start).trim());
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
