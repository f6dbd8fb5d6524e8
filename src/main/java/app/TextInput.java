/*
 * Full-screen text entry that reports to a ResultListener in two steps. openWithArg stores the
 * listener and an integer argument and shows the screen. commandAction only records which command
 * closed it (1 OK, 2 caret, 3 back, 4 when no listener is set). flushResult later passes the text,
 * that code and the argument to the listener. Paste and insertText put text at the live or saved
 * caret position.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;
import lib.TextBox;

public final class TextInput extends TextBox implements CommandListener {

	private Command okCommand;

	private Command secondaryCommand; // back

	private Command caretCommand;

	private Command pasteCommand;

	private Displayable parent;

	/**
	 * When text input is completed, provides result text.
	 */
	private ResultListener listener;

	/** Caret position at the time the caret command was activated. */
	private int caretPos = -1;

	/** Used to pass integers to the result listener. */
	private int argument;

	/** Type of action that caused the input to close. */
	private int result;

	public TextInput(Displayable parent) {
		super(null, null, 255, 0);
		this.parent = parent;
		okCommand = new Command("OK", Command.OK, 1);
		caretCommand = new Command(MapData.getString(MapData.caretLabel),
				Command.ITEM, 2);
		secondaryCommand = new Command(MapData.getString(MapData.backLabel),
				Command.CANCEL, 3);
		pasteCommand = new Command(MapData.getString(MapData.pasteLabel),
				Command.ITEM, 4);
		addCommand(okCommand);
		addCommand(secondaryCommand);
		setCommandListener(this);
	}

	/**
	 * A longer initial text raises maxLength so setString can hold it, and any failure is ignored.
	 */
	public final void configure(String label, String initialText, int maxLength,
			int flags) {
		try {
			if (label == null)
				label = "";
			if (initialText == null)
				initialText = "";
			else if (initialText.length() > maxLength)
				maxLength = initialText.length();
			setMaxSize(maxLength);
			setTitle(label);
			setString(initialText);
			setConstraints(flags);
		} catch (Exception e) {
		}
	}

	public final Displayable getParent() {
		return parent;
	}

	public final void insertText(String text) {
		insertAt(text, false);
	}

	/**
	 * Paste uses the live caret. External inserts use the caret saved by the caret command, and
	 * both fall back to appending when the position is -1.
	 */
	private void insertAt(String text, boolean commandAction) {
		int position = caretPos;
		if (commandAction)
			position = getCaretPosition();
		if (position < 0)
			position = getString().length();
		try {
			insert(text, position);
		} catch (Exception e) {
		}
	}

	public final void setCaretCommandShown(boolean visible) {
		try {
			if (visible)
				addCommand(caretCommand);
			else
				removeCommand(caretCommand);
		} catch (Exception e) {
		}
	}

	/**
	 * The paste command is offered only when GalaxyCanvas.lastMessage holds text. The saved caret
	 * is cleared on each open.
	 */
	public final void openWithArg(ResultListener callback, int arg) {
		listener = callback;
		argument = arg;
		if (GalaxyCanvas.lastMessage.length() > 0)
			addCommand(pasteCommand);
		else
			removeCommand(pasteCommand);
		GalaxyCanvas.setCurrentScreen(this);
		caretPos = -1;
	}

	public final void open(ResultListener callback) {
		openWithArg(callback, argument);
	}

	public final void reopen() {
		openWithArg(listener, argument);
	}

	/**
	 * A result of 0 means nothing is pending. Clearing it after delivery ensures each close
	 * reaches the listener once.
	 */
	public final boolean flushResult() {
		if (result == 0)
			return false;
		if (listener != null)
			listener.onResult(getString(), result, argument);
		result = 0;
		return true;
	}

	/**
	 * Result codes are stored here for flushResult to deliver. Paste does not close, so it sets no
	 * result.
	 */
	public final void commandAction(Command c, Displayable d) {
		try {
			if (listener == null) {
				result = 4; // cancel
				return;
			}
			if (c == okCommand) {
				result = 1; // action
				return;
			}
			if (c == caretCommand) {
				result = 2; // caret action
				caretPos = getCaretPosition();
				return;
			}
			if (c == secondaryCommand) {
				result = 3; // back
				return;
			}
			if (c == pasteCommand) {
				String s = GalaxyCanvas.lastMessage;
				if (s == null || s.length() == 0)
					return;
				// Paste is cut to the remaining room, e.g. 250 chars in a 255 limit keeps the
				// first 5 of a 10-char message.
				int length = getString().length() + s.length();
				int max = getMaxSize();
				if (length > max)
					s = s.substring(0, max - getString().length());
				insertAt(s, true);
				return;
			}
		} catch (Exception e) {
		}
	}

};
