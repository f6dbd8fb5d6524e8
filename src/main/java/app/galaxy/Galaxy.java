/*
 * Helpers of the connection (HostPool) and of HitTest. split is BoardData's, inherited.
 */
package app.galaxy;

import app.Colors;

import javax.microedition.lcdui.Graphics;

public final class Galaxy extends BoardData {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** The standard framed panel. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		Colors.drawPanel(g, x, y, w, h, 0);
	}

	/** The connection protocol encodes nothing, so the text is returned as it came. */
	public static String decodeText(String text) {
		return text;
	}
}
