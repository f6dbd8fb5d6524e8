/*
 * Base canvas for launched programs: it installs its own Listener, which holds the programs-list
 * command, and sends every key except a held '#' to the program hooks. A '#' press starts a
 * DelayedKeyPress thread, and its release interrupts it. Any throwable from a hook goes to
 * MayaLauncher.showError.
 */
package lib;

import javax.microedition.lcdui.CommandListener;

import maya.MayaLauncher;

/* A program's canvas: the program takes keys through programKeyPressed/programKeyReleased; '#' held for waittime opens the program list. */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	static long waittime = 1000;
	private Listener listener;
	private DelayedKeyPress keyThread;

	protected Canvas() {
		addCommand(Listener.programsList);
		super.setCommandListener(listener = new Listener());
	}

	/**
	 * The program's listener is handed to the installed Listener instead of replacing it as the
	 * canvas's own listener.
	 */
	public void setCommandListener(CommandListener l) {
		listener.setCommandListener(l);
	}

	static synchronized void setKeyThread(Canvas canvas, DelayedKeyPress thread) {
		canvas.keyThread = thread;
	}

	protected void keyPressed(int keyCode) {
		// A '#' that arrives while a thread is still set falls through to programKeyPressed like
		// any other key.
		if (keyCode == KEY_POUND && keyThread == null) {
			DelayedKeyPress thread = new DelayedKeyPress(this, keyCode);
			setKeyThread(this, thread);
			thread.start();
			return;
		}
		try {
			programKeyPressed(keyCode);
		} catch (Throwable e) {
			MayaLauncher.showError(e);
		}
	}

	protected void keyReleased(int keyCode) {
		DelayedKeyPress thread = keyThread;
		// The key is read once into a local, so the check and the interrupt act on the same thread
		// even if the field changes.
		if (keyCode == KEY_POUND && thread != null) {
			thread.interrupt();
			return;
		}
		try {
			programKeyReleased(keyCode);
		} catch (Throwable e) {
			MayaLauncher.showError(e);
		}
	}

	protected void programKeyPressed(int keyCode) {
	}

	protected void programKeyReleased(int keyCode) {
	}
}
