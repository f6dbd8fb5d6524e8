/*
 * Static helpers shared by the whole client: number parsing that never throws, splitting on a
 * separator (null in gives null out, every separator splits, so empty fields are kept), string
 * compare/replace/trim, time of day, random numbers, colour channels, image loading and recolouring,
 * and drawing with transforms, tiling and a saved clip. Several callers use their own name for the
 * same helper; those names are one-line delegations.
 */
package app.galaxy;

import app.HitTest;
import app.Static;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BoardData {
	public static String alphabet;
	private static Random rng;
	private static int clipX, clipY, clipWidth, clipHeight;

	static {
		Static.regClass(36);
		cinitclone();
	}

	public static void cinitclone() {
		rng = new Random();
	}

	/** Returns def when s is null or not a number in the given radix. */
	private static int parseInt(String s, int radix, int def) {
		try {
			return Integer.parseInt(s, radix);
		} catch (Exception e) {
			return def;
		}
	}

	public static int parseInt(String s, int def) { return parseInt(s, 10, def); }
	public static int parseInt(String s) { return parseInt(s, 10, 0); }
	public static int toInt(String s) { return parseInt(s); }
	public static int parseCode(String s) { return parseInt(s, 10, -1); }
	public static int parseHex(String s) { return parseInt(s, 16, 0); }

	public static String[] split(String s, String sep) {
		if (s == null)
			return null;
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String[] split(String s, char sep) { return split(s, String.valueOf(sep)); }
	public static String[] split(String s) { return split(s, " "); }
	public static String[] splitWords(String s) { return split(s, " "); }

	public static int[] splitInts(String s, char sep) {
		String[] parts = split(s, sep);
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = parseInt(parts[i]);
		return result;
	}

	public static int count(String s, char c) {
		int n = 0;
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1))
			n++;
		return n;
	}

	/** Null-safe: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsText(String a, String b) { return equals(a, b); }
	public static boolean stringsEqual(String a, String b) { return equals(a, b); }

	public static boolean contains(int v, int[] values) {
		for (int i = 0; values != null && i < values.length; i++)
			if (values[i] == v)
				return true;
		return false;
	}

	public static void appendChars(StringBuffer sb, char c, int n) {
		for (; n > 0; n--)
			sb.append(c);
	}

	public static String trimLeft(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) <= ' ')
			i++;
		return s.substring(i);
	}

	/** Replaces every occurrence of from. */
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0, end;
		while ((end = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, end)).append(to);
			start = end + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Time of day as HH:MM. */
	public static String formatTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));
		int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
		return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
	}

	public static String readString(DataInputStream dis) throws IOException {
		return dis.readUTF();
	}

	/** Uniform in [0, n); 0 for an empty range (a bubble of no width). */
	public static int random(int n) { return n > 0 ? rng.nextInt(n) : 0; }
	public static int randomInt(int n) { return random(n); }

	/** Uniform in [lo, hi). */
	public static int random(int lo, int hi) { return lo + random(hi - lo); }
	public static int randomBetween(int lo, int hi) { return random(lo, hi); }
	public static int randomRange(int lo, int hi) { return random(lo, hi); }

	public static void splitColor(int rgb, double[] out) {
		out[0] = (rgb >> 16) & 0xFF;
		out[1] = (rgb >> 8) & 0xFF;
		out[2] = rgb & 0xFF;
	}

	/** Packs the channels, each clamped to 0..255. */
	public static int joinColor(double r, double g, double b) {
		return channel(r) << 16 | channel(g) << 8 | channel(b);
	}

	private static int channel(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	/** The per-channel average of two colours. */
	public static int mixColor(int a, int b) {
		return ((a & 0xFEFEFE) >> 1) + ((b & 0xFEFEFE) >> 1);
	}

	/** Returns null when the image cannot be loaded. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** A copy with the deltas added to every pixel's channels, as TimerData.recolor does to its colours; alpha is kept. */
	public static Image recolorImage(Image img, float dr, float dg, float db) {
		int w = img.getWidth(), h = img.getHeight();
		int[] pixels = new int[w * h];
		double[] comp = new double[3];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			splitColor(pixels[i], comp);
			pixels[i] = (pixels[i] & 0xFF000000) | joinColor(comp[0] + dr, comp[1] + dg, comp[2] + db);
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** transform is a Sprite.TRANS_* value. */
	public static void drawTransformed(Graphics g, Image img, int x, int y, int transform, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int transform, int anchor) { drawTransformed(g, img, x, y, transform, anchor); }

	/** Draws img mirrored left to right. */
	public static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) { drawTransformed(g, img, x, y, Sprite.TRANS_MIRROR, anchor); }

	/**
	 * Repeats img over w by h pixels, cutting off the last tiles at the edge. A width of 0 means one
	 * image wide and a height of 0 one image high.
	 */
	public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int anchor, int transform) {
		int iw = img.getWidth(), ih = img.getHeight();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (w == 0)
			w = iw;
		if (h == 0)
			h = ih;
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += ih)
			for (int tx = x; tx < x + w; tx += iw)
				g.drawRegion(img, 0, 0, iw, ih, transform, tx, ty, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int anchor) { drawTiled(g, img, x, y, w, h, anchor, 0); }
	public static void drawRepeated(Graphics g, Image img, int x, int y, int w, int h, int anchor) { drawTiled(g, img, x, y, w, h, anchor, 0); }
	public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int anchor) { drawTiled(g, img, x, y, w, h, anchor, 0); }

	/** Outline exactly w by h pixels; rgb -1 keeps the current colour. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb) { HitTest.drawRect(g, x, y, w, h, rgb); }

	/** Outline as Graphics.drawRect draws it, w + 1 by h + 1 pixels. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.drawRect(x, y, w, h);
	}

	/** Filled with rgb, outlined with border. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int rgb, int border) {
		HitTest.fillRect(g, x, y, w, h, rgb);
		drawBox(g, x, y, w, h, border);
	}

	/** Horizontal line in the current colour. */
	public static void drawBar(Graphics g, int x, int y, int w) {
		g.drawLine(x, y, x + w, y);
	}

	/** Dotted horizontal line in the current colour. */
	public static void drawDots(Graphics g, int x, int y, int w) {
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(x, y, x + w, y);
		g.setStrokeStyle(Graphics.SOLID);
	}

	/** One level: a second saveClip overwrites the first. */
	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }
	public static void restoreClip(Graphics g) { g.setClip(clipX, clipY, clipWidth, clipHeight); }

	/** Clip to the whole screen. */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GalaxyCanvas.screenWidth, GalaxyCanvas.screenHeight);
	}
}
