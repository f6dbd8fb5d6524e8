/*
 * Stand-in for the MMAPI (JSR-135) VideoControl, which MicroEmulator 2.0.4 lacks.
 * It declares only the members app/galaxy/GameMode.java calls; MicroEmulator has no
 * capture device, so no Player ever hands one out.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
