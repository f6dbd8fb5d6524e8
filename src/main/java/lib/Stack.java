package lib;

import java.util.Vector;

import maya.MayaLauncher;

/* A program's registered classes (ids in load order): clears their statics and runs their static initialisation again. */
public abstract class Stack {
	private final Vector ids;

	protected Stack(Vector ids) {
		this.ids = ids;
	}

	public abstract void cinitclones(int id);

	public abstract void clears(int id);

	public final void clearAll() {
		for (int i = ids.size() - 1; i >= 0; i--) {
			try {
				clears(((Integer) ids.elementAt(i)).intValue());
			} catch (Throwable e) {
				MayaLauncher.showError(e);
			}
		}
	}

	public final void initAll() {
		int n = ids.size();
		for (int i = 0; i < n; i++) {
			try {
				cinitclones(((Integer) ids.elementAt(i)).intValue());
			} catch (Throwable e) {
				MayaLauncher.showError(e);
			}
		}
	}
}
