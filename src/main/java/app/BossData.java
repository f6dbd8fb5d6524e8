/*
 * Declares the font operations that callers use to draw and measure text, and holds shared static
 * text tools built on them: wrapping by pixel width, mapping characters onto the loaded character
 * set, and a rule pass that overwrites matched letter sequences. loadFont must run first, because
 * its rows, charSet and symbol maps feed normalize, tokenize and the bitmap glyph tables.
 * loadRules supplies the lists for applyRules. lengthDelta and hyphenLines are static and are
 * overwritten by every wrap call.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;

public abstract class BossData {

	public static String charSet;
	/**
	 * Set through setFontId; ChatData stores the font id here for bitmap fonts and later reads it
	 * back to pick a palette.
	 */
	protected int fontId;
	/**
	 * One string of characters per font row, in resource order; charSet is all rows joined, so a
	 * character's index in charSet is its glyph index.
	 */
	public static String[] charRows;
	public static int rowCount; 
	public static String fromSymbols;
	public static String toSymbols;
	public static String[] prefixes, suffixes, exceptionWords;
	
	public static char maskChar;
	
	/**
	 * Indices, within the last wrapped result, of lines that end in an added hyphen; null when
	 * none do.
	 */
	public static int[] hyphenLines;
	public static int lengthDelta;
	
	public static StringBuffer wordBuffer;
	public static StringBuffer lineBuffer;
	public static StringBuffer outBuffer;

	public static String accentFrom;
	public static String accentTo;

	static {
		Static.regClass(8);
		cinitclone();
	}

	public abstract int drawString(Graphics g, String text, int x, int y, int anchor);

	public abstract int charWidth(char ch);

	public abstract void setColor(int color);

	public abstract int stringWidth(String text);

	public abstract int getLineHeight();

	public abstract int getDescent();

	public abstract void recolor(float rFactor, float gFactor, float bFactor);

	public final void setFontId(int fontId) {
		this.fontId = fontId;
	}
	
	public static int getLengthDelta() {
		return lengthDelta;
	}

	public static int[] getHyphenLines() {
		return hyphenLines;
	}

	public final String[] wrap(final String text, int maxWidth, int maxLines, boolean isAllowHyphen) {
		return wrapWithLimit(text, maxWidth, maxLines, -1, isAllowHyphen);
	}

	public final String[] wrapWithLimit(final String text, int maxWidth, int maxLines, int wrapLimit, boolean isAllowHyphen) {
		lengthDelta = 0;
		hyphenLines = null;
		
		if (text == null) return null;
		int textLen = text.length();
		if (textLen == 0) return null;
		
		if (stringWidth(text) <= maxWidth) {
			return new String[] { text };
		}
		
		Vector lines = new Vector();
		Vector hyphenIndices = new Vector();
		
		int lineWidth = 0;
		int i = 0;
		// break type: 0 hard cut, 1 space, 2 hyphenation, 3 punctuation
		int breakType = -1;
		int validBreakIndex = 0;
		String s = text;
		// With hyphenation allowed, a hyphen point is recorded only while the line still has room
		// for the '-' that will be appended.
		int hyphenPenalty = isAllowHyphen ? charWidth('-') : 0;
		
		while (textLen > 0) {
			char c = s.charAt(i);
			if (c == ' ') {
				validBreakIndex = i;
				breakType = 1;
			}
			lineWidth += charWidth(c);
			
			// When stringWidth is the sum of charWidth, as in ShopData, the remaining text is
			// always wider than maxWidth here, so this check fires before i runs past the end of
			// s.
			if (lineWidth >= maxWidth) {
				// move the break to the last punctuation mark before the current position
				int foundIndex = validBreakIndex;
				// Example: with a space at 3, commas at 6 and 9 and the overflow at 12, the search
				// stops at 9 and the line becomes the first ten characters, comma included.
				int prevBreak;
				do {
					prevBreak = foundIndex;
				} while ((foundIndex = indexOfBreak(s, foundIndex + 1)) >= 0 && foundIndex < i);
				
				if (prevBreak != validBreakIndex) {
					validBreakIndex = prevBreak;
					breakType = 3;
				}
				
				// If no space, punctuation mark or hyphen point was found, or wrapLimit is 0, the
				// line is cut before the character that overflowed, and that character starts the
				// next line.
				if (validBreakIndex == 0 || wrapLimit == 0) {
					validBreakIndex = i;
					breakType = 0;
				}
				
				if (breakType == 2 || breakType == 3) {
					validBreakIndex++;
				}
				
				String line = s.substring(0, validBreakIndex);
				if (breakType == 2 && isAllowHyphen) {
					line = new StringBuffer().append(line).append("-").toString();
					lengthDelta++;
					hyphenIndices.addElement(new StringBuffer().append(lines.size()).toString());
				}
				
				lines.addElement(line);
				
				// A space break keeps the space out of both lines: the space ends the line and is
				// skipped before the rest is trimmed.
				if (breakType == 1) {
					validBreakIndex++;
					lengthDelta--;
				}
				
				s = BoardData.trimLeft(s.substring(validBreakIndex));
				validBreakIndex = 0;
				textLen = s.length();
				i = 0;
				breakType = -1;
				lineWidth = 0;
				
				// The rest goes in as the final line once it fits; otherwise a positive maxLines
				// caps the number of lines, and any remaining text is dropped.
				if (stringWidth(s) <= maxWidth) {
					lines.addElement(s);
					break;
				}
				if (maxLines > 0 && lines.size() >= maxLines) {
					break;
				}
				continue;
			}
			
			if (lineWidth + hyphenPenalty <= maxWidth) {
				// a vowel after a consonant may start a hyphenated syllable
				int hCutPos = -1;
				String mainVowels = "АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy";
				char cur = s.charAt(i);
				char prev = 0;
				if (i - 1 > 0) {
					prev = s.charAt(i - 1);
				}
				int sLen = s.length();
				
				// A hyphen point is a vowel from the Cyrillic and Latin list that follows a
				// non-vowel, at least two characters past the last break, with more than two
				// characters before the next punctuation mark and the next space. In "banana" this
				// marks i = 3, so a later overflow cuts the line as "bana-" and leaves "na".
				// Without isAllowHyphen the cut is made in the same place, but no '-' is added.
				if (mainVowels.indexOf(cur) >= 0 && prev != 0
						&& mainVowels.indexOf(prev) < 0 && i - validBreakIndex >= 2) {
					int nextBreak = indexOfBreak(s, i);
					int nextSpace = s.indexOf(" ", i + 1);
					if (nextBreak < 0) nextBreak = sLen;
					if (nextSpace < 0) nextSpace = sLen;
					
					if (nextBreak - i > 2 && nextSpace - i > 2) {
						hCutPos = i;
					}
				}
				
				if (hCutPos >= 0) {
					validBreakIndex = hCutPos;
					breakType = 2;
				}
			}
			i++;
		}
		
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		
		if (!hyphenIndices.isEmpty()) {
			int count = hyphenIndices.size();
			hyphenLines = new int[count];
			for (int j = 0; j < count; j++) {
				String val = (String) hyphenIndices.elementAt(j);
				hyphenLines[j] = BoardData.parseInt(val);
			}
		}
		return result;
	}

	public static int indexOfBreak(String text, int fromIndex) {
		// Returns the smallest index at or after fromIndex of any break character, or -1 when none
		// occurs.
		int minIndex = 1000000;
		String breakChars = ",.;:-!?+=_~*/\\()[]{}@#$%^&";
		
		for (int i = 0; i < breakChars.length(); i++) {
			int idx = text.indexOf(breakChars.charAt(i), fromIndex);
			if (idx >= 0 && idx < minIndex) {
				minIndex = idx;
			}
		}
		
		if (minIndex == 1000000) {
			return -1;
		} else {
			return minIndex;
		}
	}

	public static String normalize(String s) {
		// Native fonts get the text unchanged. Otherwise the symbol map is checked before the dash
		// and charSet rules, and each character is replaced one for one, so the length is kept.
		if (ChatData.isNativeFonts()) return s;
		if (s == null) return null;
		int len = s.length();
		if (len == 0) return "";
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int index = fromSymbols.indexOf(c);
			if (index >= 0) {
				c = toSymbols.charAt(index);
			} else if (c == '–' || c == '—') {
				// Replace en-dash and em-dash with hyphen
				c = '-';
			} else if (charSet.indexOf(c) < 0) {
				// Replace unmapped characters with space
				c = ' ';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static void clearBuffers() {
		outBuffer.setLength(0);
		wordBuffer.setLength(0);
		lineBuffer.setLength(0);
	}

	/**
	 * A null pfx turns the rule pass off, because applyRules returns its input while prefixes is
	 * null; when pfx is given, sfx and exceptions must be non-null too.
	 */
	public static void loadRules(String pfx, String sfx, String exceptions, char mask) {
		if (pfx == null) {
			prefixes = null;
			return;
		}
		
		pfx = pfx.trim();
		sfx = sfx.trim();
		exceptions = exceptions.trim();
		
		prefixes = BoardData.split(pfx);
		suffixes = BoardData.split(sfx);
		exceptionWords = BoardData.split(exceptions);
		maskChar = mask;
	}
	
	/**
	 * Tries every exception word starting at startNode and returns the last node of the first word
	 * that matches, or null.
	 */
	private static ArcadeHandler findException(ArcadeHandler startNode) {
		int i = 0;
		while (i < exceptionWords.length) {
			ArcadeHandler result = ArcadeHandler.matchChain(startNode, exceptionWords[i]);
			if (result != null) {
				return result;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Builds the ArcadeHandler chain for applyRules. Each non-space character, lowercased and
	 * accent-mapped, that appears in a character row other than 4, 5 or 8 becomes a node that
	 * keeps its index in the original text, so skipped characters fall inside a matched span.
	 */
	private static String tokenize(String text) {
		StringBuffer sb = new StringBuffer();
		String lowerText = text.toLowerCase();
		int len = text.length();
		ArcadeHandler prevHandler = null;
		
		ArcadeHandler.reset();
		
		for (int i = 0; i < len; i++) {
			char c = lowerText.charAt(i);
			if (c == ' ') continue;
			
			int accentIndex = accentFrom.indexOf(c);
			if (accentIndex >= 0) {
				c = accentTo.charAt(accentIndex);
			}
			
			for (int j = 0; j < rowCount; j++) {
				if (j == 4 || j == 5 || j == 8) continue;
				
				if (charRows[j].indexOf(c) >= 0) {
					sb.append(c);
					
					ArcadeHandler currentHandler = new ArcadeHandler(c, i);
					if (prevHandler != null) {
						prevHandler.linkNext(currentHandler);
					}
					prevHandler = currentHandler;
					break;
				}
			}
		}
		return null;
	}

	public static String applyRules(String text) {
		if (prefixes == null || ChatData.isNativeFonts()) return text;
		
		StringBuffer sb = new StringBuffer();
		tokenize(text);
		
		ArcadeHandler exceptionNode = null;
		int startPos = 0;
		boolean isPairFound = false;
		int prefixIdx, suffixIdx;
		ArcadeHandler suffixNode = null;
		
		ArcadeHandler head = ArcadeHandler.getHead();
		
		// An exception word that starts at this node moves the walk past that word's last node, so
		// no prefix and suffix pair is tried from the nodes inside it.
		while (head != null) {
			isPairFound = false;
			
			exceptionNode = findException(head);
			if (exceptionNode != null) {
				head = exceptionNode.getNext();
				continue;
			}
			
			for (prefixIdx = 0; prefixIdx < prefixes.length; prefixIdx++) {
				for (suffixIdx = 0; suffixIdx < suffixes.length; suffixIdx++) {
					String combo = new StringBuffer().append(prefixes[prefixIdx]).append(suffixes[suffixIdx]).toString();
					suffixNode = ArcadeHandler.matchChain(head, combo);
					if (suffixNode == null) continue;
					
					// On a match, the text since the previous match is copied, and the span from
					// the first to the last matched node's text positions becomes that many
					// maskChar characters, or is dropped when maskChar is 0. Example: for "a
					// bc" and the pair "abc", the nodes sit at 0, 2 and 3, so four maskChar
					// characters replace the whole text.
					int replaceStart = head.getIndex();
					sb.append(text.substring(startPos, replaceStart));
					
					startPos = suffixNode.getIndex() + 1;
					if (maskChar > 0) {
						int maskLen = startPos - replaceStart;
						BoardData.appendChars(sb, maskChar, maskLen);
					}
					
					head = suffixNode;
					isPairFound = true;
					break;
				}
				if (isPairFound == true) break;
			}
			head = head.getNext();
		}
		
		if (0 < text.length() && text.length() > startPos) {
			sb.append(text.substring(startPos, text.length()));
		}
		
		// An empty result, from empty input or a fully dropped text, returns the input unchanged.
		if (sb.length() > 0) return sb.toString();
		return text;
	}

	public static void loadFont(Class resourceClass) {
		// Loads the character table only once. The resource holds a skipped int, then the row
		// count stored as a string, then the rows and the four map strings; a read failure ends
		// loading early and keeps whatever was read so far.
		if (charSet != null) return;
		
		InputStream is = resourceClass.getResourceAsStream("/res/fonts/f");
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readInt();
			String rowCountText = BoardData.readString(dis);
			
			rowCount = BoardData.parseInt(rowCountText);
			charRows = new String[rowCount];
			charSet = "";
			
			int i = 0;
			while (i < rowCount) {
				String row = BoardData.readString(dis);
				charSet = new StringBuffer().append(charSet).append(row).toString();
				charRows[i] = row;
				i++;
			}
			
			fromSymbols = BoardData.readString(dis);
			toSymbols = BoardData.readString(dis);
			accentFrom = BoardData.readString(dis);
			accentTo = BoardData.readString(dis);
		} catch (Exception e) {
		}
		
		try {
			dis.close();
			is.close();
		} catch (IOException ioe) {
		}
	}

	public static int alignX(int anchor, int width) {
		// Returns how far to shift left from the anchor point: the full width when bit 4 is set,
		// half when bit 1 is set, otherwise 0. Width 40 with anchor 1 gives 20; alignY does the
		// same vertically with bits 8 and 2.
		if ((anchor & 4) != 0) return width;
		if ((anchor & 1) != 0) return width >> 1;
		return 0;
	}

	public static int alignY(int anchor, int height) {
		if ((anchor & 8) != 0) return height;
		if ((anchor & 2) != 0) return height >> 1;
		return 0;
	}

	public static void cinitclone() {
		fromSymbols = "";
		toSymbols = "";
		wordBuffer = new StringBuffer();
		lineBuffer = new StringBuffer();
		outBuffer = new StringBuffer();
		accentFrom = "";
		accentTo = "";
	}
}
