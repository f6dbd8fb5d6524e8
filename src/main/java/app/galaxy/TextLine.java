package app.galaxy;

import app.ChatData;

/**
 * One line of text in a given width and ChatData font. A text wider than the width scrolls
 * (marquee): each step moves it one character every 250 ms, with a 2 s pause at the start and at
 * the end, after which it starts again. getText is the whole text, getVisibleText the part shown.
 */
public final class TextLine {
	private String text;
	private int width;
	private final int font;
	private String visible;
	private int offset;
	private boolean scrolling;
	private long nextStep;

	public TextLine(String text, int width, int font) {
		this.font = font;
		setText(text, width);
	}

	public void setText(String text, int width) {
		this.text = text;
		this.width = width;
		stop();
	}

	public void setText(String text) {
		setText(text, width);
	}

	public void setValue(String text, int width) {
		setText(text, width);
	}

	public void clear() {
		setText(null);
	}

	public String getText() {
		return text;
	}

	public String getVisibleText() {
		return visible;
	}

	/** true when the text is wider than the width, so it scrolls */
	public boolean isScrolling() {
		return scrolling;
	}

	/** lines the text takes when wrapped to the width */
	public int getLineCount() {
		String[] lines = text == null ? null : ChatData.wrapText(text, width, 0, font);
		return lines == null ? 0 : lines.length;
	}

	/** back to the start of the text, which waits 2 s before it scrolls */
	public void stop() {
		offset = 0;
		nextStep = System.currentTimeMillis() + 2000;
		layout();
	}

	public void startScroll() {
		stop();
	}

	/** one scroll step; called every cycle, it moves the text only when its time has come */
	public void scrollStep() {
		long now = System.currentTimeMillis();
		if (!scrolling || now < nextStep)
			return;
		if (offset + visible.length() >= text.length()) {
			stop();
			return;
		}
		offset++;
		layout();
		nextStep = now + (offset + visible.length() >= text.length() ? 2000 : 250);
	}

	public void start() {
		scrollStep();
	}

	public void render() {
		scrollStep();
	}

	/** computes the visible part from the current offset */
	public void layout() {
		scrolling = text != null && ChatData.stringWidth(text, font) > width;
		if (!scrolling) {
			visible = text;
			return;
		}
		int end = offset;
		int w = 0;
		while (end < text.length() && (w += ChatData.charWidth(text.charAt(end), font)) <= width)
			end++;
		visible = text.substring(offset, end);
	}
}
