/*
 * Implements the font operations with bitmap glyphs from a resource: one image per character row,
 * cut into glyph strips laid side by side. The glyph tables are indexed by a character's position
 * in charSet and sized from it and rowCount, so BossData.loadFont must run first, and the resource
 * rows must follow the same character order. Drawing and measuring add the same advance per glyph,
 * so stringWidth matches the width that drawString returns.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.galaxy.BoardData;

public final class ShopData extends BossData {

	private String resourceBase;
	private String resourceExt;
	
	private Image[] glyphImages;
	private int[] glyphWidths;
	private int[] glyphSrcX;
	private int[] glyphImageIndex;
	
	private int imageCount;
	private int baseline;
	private int height;
	
	private int[] glyphYs;
	private int[] glyphHeights;
	
	public static byte[] rawBytes;
	public static int penX;
	
	private int charIndex;
	private int unknownWidth;
	/**
	 * Extra advance added after every character, read from the resource; drawing and measuring
	 * both add it.
	 */
	private int charSpacing = 0;
	private int imageIndex;

	static {
		Static.regClass(9);
		cinitclone();
	}
	
	public final void reload() {
		loadImages(resourceBase, resourceExt);
	}

	public final void loadImages(String base, String ext) {
		this.resourceBase = base;
		this.resourceExt = ext;
		
		String resPath = new StringBuffer().append(base).append(ext).toString();
		InputStream is = getClass().getResourceAsStream(resPath);
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readInt();
			int charCount = charSet.length();
			
			glyphImageIndex = new int[charCount];
			glyphWidths = new int[charCount];
			glyphSrcX = new int[charCount];
			
			int heightVal = dis.readByte();
			height = heightVal;
			if (selfAssignChecks) {
				height = heightVal;
			}
			
			unknownWidth = dis.readByte();
			charSpacing = dis.readByte();
			
			int baselineVal = dis.readByte();
			baseline = baselineVal;
			if (selfAssignChecks) {
				baseline = baselineVal;
			}
			
			// The stored count byte is read only to move past it; the number of row images comes
			// from rowCount.
			imageCount = dis.readByte();
			
			imageCount = rowCount;
			glyphImages = new Image[imageCount];
			glyphYs = new int[imageCount];
			glyphHeights = new int[imageCount];
			
			int globalCharIdx = 0;
			int i = 0;
			
			while (i < imageCount) {
				globalCharIdx = readGlyphRow(dis, i, globalCharIdx, false);
				i++;
			}
			
			dis.close();
		} catch (Exception e) {
		}
		
		try {
			dis.close();
			is.close();
		} catch (IOException ioe) {
		}
		
		rawBytes = null;
		System.gc();
	}

	private int readGlyphRow(DataInputStream dis, int imgIdx, int globalIdx, boolean isStriped) throws IOException {
		String rowChars = BoardData.readString(dis);
		int len = rowChars.length();
		int srcX = 0;
		
		// Glyphs in a row sit left to right in its image: widths 5 and 6 for "ab" give source x 0
		// and 5, and the next row continues at the global index after them.
		for (int k = 0; k < len; k++) {
			glyphWidths[globalIdx] = dis.readByte();
			glyphSrcX[globalIdx] = srcX;
			glyphImageIndex[globalIdx] = imgIdx;
			srcX += glyphWidths[globalIdx];
			globalIdx++;
		}
		
		// After the widths come the row's vertical offset byte, the image byte count and the
		// encoded image data.
		glyphYs[imgIdx] = dis.readByte();
		int count = dis.readInt();
		rawBytes = new byte[count];
		
		dis.readFully(rawBytes, 0, count);
		
		glyphImages[imgIdx] = Image.createImage(rawBytes, 0, count);
		
		glyphHeights[imgIdx] = glyphImages[imgIdx].getHeight();
		return globalIdx;
	}

	public final void recolor(float r, float g, float b) {
		int i = 0;
		// Each row image is replaced by the result of BoardData.recolorImage; ChatData can reload
		// the images before calling this.
		while (i < imageCount) {
			glyphImages[i] = BoardData.recolorImage(glyphImages[i], r, g, b);
			i++;
		}
	}

	public final int drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) return 0;
		int len = text.length();
		if (len == 0) return 0;
		
		// The anchor moves the start left by part of the measured text width and up by part of the
		// font height.
		int drawX = x - BossData.alignX(anchor, stringWidth(text));
		int drawY = y - BossData.alignY(anchor, height);
		penX = drawX;
		
		int pos = 0;
		
		while (pos < len) {
			int start = pos;
			int end = pos;
			
			for (int i = start; i <= end; i++) {
				char c = text.charAt(i);
				charIndex = charSet.indexOf(c);
				
				if (charIndex >= 0) {
					imageIndex = glyphImageIndex[charIndex];
					// A glyph is cut from its row image at its source x, using the full image
					// height, and placed at the pen, lowered by the baseline and by the row's own
					// offset.
					g.drawRegion(glyphImages[imageIndex], 
							glyphSrcX[charIndex], 0, 
							glyphWidths[charIndex], 
							glyphHeights[imageIndex], 
							0, penX, 
							drawY + baseline + glyphYs[imageIndex], 0);
					penX += glyphWidths[charIndex];
				} else {
					// Characters not in charSet are not drawn but still take up unknownWidth.
					penX += unknownWidth;
				}
				
				// Example: a 5-pixel glyph with charSpacing of 1 moves the pen 6 pixels.
				penX += charSpacing;
			}
			
			pos += end - start;
			pos++;
		}
		return penX - drawX;
	}

	public final int charWidth(char c) {
		charIndex = charSet.indexOf(c);
		if (charIndex != -1) {
			return glyphWidths[charIndex] + charSpacing;
		}
		return unknownWidth + charSpacing;
	}

	public final int stringWidth(String s) {
		if (s == null) return 0;
		int len = s.length();
		if (len == 0) return 0;
		
		int totalWidth = 0;
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			totalWidth += charWidth(c);
			i++;
		}
		return totalWidth;
	}

	public final int getLineHeight() {
		return height;
	}

	public final int getDescent() {
		return height;
	}

	public final void setColor(int color) {
		
	}

	public static void cinitclone() {
		selfAssignChecks = true;
	}

	public static boolean selfAssignChecks;  
}
