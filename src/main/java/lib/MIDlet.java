package lib;

import javax.microedition.midlet.MIDletStateChangeException;

import maya.MayaLauncher;

/* A program run by the launcher: the launcher drives its life cycle through the maya* bridges. */
public abstract class MIDlet {

	/** the program's own display (Display.getDisplay) */
	Display display;

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public final void notifyDestroyed() {
		MayaLauncher.destroyed(this);
	}

	public final String getAppProperty(String key) {
		return MayaLauncher.instance.getAppProperty(key);
	}

	public final void mayaStart() throws MIDletStateChangeException {
		startApp();
	}

	public final void mayaPause() {
		pauseApp();
	}

	public final void mayaDestroy() throws MIDletStateChangeException {
		destroyApp(true);
	}
}
