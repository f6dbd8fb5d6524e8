/*
 * Keeps a static table of six font slots and routes drawing, measuring and wrapping calls to the
 * font with a given id, returning 0 or null when the id is out of range or the slot is empty.
 * Creating an instance allocates the table and loads the character set, so it must happen before
 * loadFonts fills the slots. setColors followed by applyColors tints the loaded fonts.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class ChatData {

	public static BossData[] fonts;
	
	public static int[] defaultColor;
	public static int[] primaryColor;
	public static int[] secondaryColor;
	
	public static boolean nativeFonts;
	public static boolean largeFonts;

	static {
		Static.regClass(10);
		cinitclone();
	}

	public ChatData() {
		fonts = new BossData[6];
		BossData.loadFont(getClass());
	}

	private static boolean isValidFont(int fontId) {
		if (fontId < 0 || fontId >= 6 || fonts == null) {
			return false;
		}
		if (fonts[fontId] == null) {
			return false;
		}
		return true;
	}
	
	public static BossData getFont(int fontId) {
		if (!isValidFont(fontId)) return null;
		return fonts[fontId];
	}

	public static void loadFonts(int[] fontIds, String[] fontSuffixes, String basePath) {
		// Slot 0 always gets a default TimerData. fontIds and fontSuffixes are parallel arrays,
		// and every id must lie between 0 and 5.
		fonts[0] = new TimerData();
		
		for (int i = 0; i < fontIds.length; i++) {
			int fontId = fontIds[i];
			String resSuffix = fontSuffixes[i];
			
			if (nativeFonts) {
				fonts[fontId] = new TimerData(fontId, largeFonts);
			} else {
				ShopData shopData = new ShopData();
				shopData.loadImages(basePath, resSuffix);
				// The font id is stored in the font, where applyColors looks it up to choose a
				// color.
				shopData.setFontId(fontId);
				fonts[fontId] = shopData;
			}
		}
	}

	public static void applyColors(boolean forceReload) {
		int i = 1;
		// Slot 0 is never tinted. A font id of 2 or 5 picks defaultColor, 1 picks primaryColor and
		// any other value picks secondaryColor.
		while (i < 6) {
			BossData font = fonts[i];
			if (font != null) {
				int[] colorArray;
				int fontId = font.fontId;
				
				if (fontId == 2 || fontId == 5) {
					colorArray = defaultColor;
				} else if (fontId == 1) {
					colorArray = primaryColor;
				} else {
					colorArray = secondaryColor;
				}
				
				// Reloading first means the tint starts from freshly loaded images.
				if (forceReload && font instanceof ShopData) {
					ShopData sd = (ShopData)font;
					sd.reload();
				}
				
				// A color of all zeros leaves the font as it is; the int components are passed in
				// as float factors.
				if (colorArray[0] != 0 || colorArray[1] != 0 || colorArray[2] != 0) {
					font.recolor(colorArray[0], colorArray[1], colorArray[2]);
				}
			}
			i++;
		}
	}

	public static void setColors(int[] defColor, int[] primColor, int[] secColor) {
		defaultColor = defColor;
		primaryColor = primColor;
		secondaryColor = secColor;
	}

	public static void disableNativeFonts(boolean isDisabled) {
		nativeFonts = !isDisabled;
	}

	public static boolean isNativeFonts() {
		return nativeFonts;
	}

	public static void setLargeFonts(boolean large) {
		largeFonts = large;
	}

	public static void setCustomFont(BossData customFont) {
		fonts[4] = customFont;
	}

	public static int drawString(Graphics g, String text, int x, int y, int anchor, int fontId) {
		if (!isValidFont(fontId)) return 0;
		return fonts[fontId].drawString(g, text, x, y, anchor);
	}

	public static int charWidth(char c, int fontId) {
		if (!isValidFont(fontId)) return 0;
		return fonts[fontId].charWidth(c);
	}

	public static int stringWidth(String s, int fontId) {
		if (!isValidFont(fontId)) return 0;
		return fonts[fontId].stringWidth(s);
	}

	public static int getFontHeight(int fontId) {
		if (!isValidFont(fontId)) return 0;
		return fonts[fontId].getLineHeight();
	}

	public static String[] wrapText(String text, int maxWidth, int maxLines, int fontId) {
		return wrapTextWithFlag(text, maxWidth, maxLines, fontId, true);
	}

	public static String[] wrapTextWithFlag(String text, int maxWidth, int maxLines, int fontId, boolean isAllowHyphen) {
		if (!isValidFont(fontId)) return null;
		return fonts[fontId].wrap(text, maxWidth, maxLines, isAllowHyphen);
	}

	public static void cinitclone() {
		// All palettes start at zero, so applyColors tints nothing until setColors supplies
		// non-zero values.
		defaultColor = new int[] {0, 0, 0};
		primaryColor = new int[] {0, 0, 0};
		secondaryColor = new int[] {0, 0, 0};
	}
}
