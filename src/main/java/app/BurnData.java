/*
 * Base panel for menus and lists: it holds position, size, a title text with an optional icon at
 * the top right, and active and enabled flags. tick, processInput, handlePointer and paint all
 * return -1 while those flags are off. A title too wide for the panel is scrolled by tick, which
 * advances textOffset every tickInterval and asks layoutText for the visible slice, pausing two
 * seconds at the end and at the restart. Subclasses call attach before setText or layoutGrid,
 * because those read showTitleIcon and tagSprite. Several methods branch on MessageList and use its
 * column limits instead of the panel's own.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BurnData {
	/** relative position to the parent container */
	protected int posX;
	protected int posY;
	/** dimensions */
	protected int width;
	protected int height;
	/** flag if the label is active */
	protected boolean active;
	private boolean enabled = true;
	// --- rendering
	/** text of the label */
	protected String text;
	/** text shifted inside the width of the label */
	private String wrappedText;
	/** text scroll position */
	private int textOffset;
	/** maximum width available for the text */
	private int maxTextWidth;
	/** width of the text */
	private int textWidth;
	/**
	 * A static value, reset to 3 by every attach and shared by all panels.
	 */
	public static int margin;
	/** font of the title and font of the content */
	protected int font, contentFont;
	private int actionCode;
	/** current state value */
	protected int state;
	/**
	 * The height actually drawn and hit-tested: setSize sets it to height, and layoutGrid shrinks
	 * it to fit the rows shown.
	 */
	protected int contentHeight;
	// --- children & selection
	/** start child idx */
	public int scrollPos;
	/** end child idx */
	public int scrollEnd;
	/** number of the items in one page */
	public int pageSize;
	/** number of items */
	public int itemCount;
	private BurnData parent;
	/** user input handler */
	protected KeyMapper input;
	protected boolean dirty;
	/** time of the next text animation step */
	private long lastTick;
	/** time between text animation steps */
	private long tickInterval = 250;
	/**
	 * True while the scrolled title still has characters past the right edge; tick advances the
	 * offset only while it is set.
	 */
	private boolean wrapping;
	/** flag if the text can be shown on a single row */
	protected boolean fitsOnLine;
	private boolean showTitleBar = true;
	/** icon drawn at the right of the title */
	public static Tile tagSprite;
	private boolean showTitleIcon = true;
	/** touch area around the title icon */
	private HitTest touchArea = new HitTest();
	/** unique label related to the content of a container or menu */
	private String caption;
	protected boolean needsSecondTap;
	// --- taps
	/** result of the last tap on a row: -1 no row, 0 another row was selected, 1 the selected row again */
	protected int tapState;
	private boolean returnToParent = true;
	/**
	 * Set by layoutText from the MessageList limits; MessageList panels draw their title at textX.
	 */
	private int textX;
	protected int textEndX;
	/** y position of the title text */
	public int labelY;

	static {
		Static.regClass(31);
		initStatics();
	}

	public BurnData() {
	}

	/** creates a label attached to the given input handler */
	public BurnData(KeyMapper input) {
		attach(input);
	}

	/** attaches an input handler to this label */
	public final void attach(KeyMapper input) {
		// tagSprite is looked up only while it is null, so the first loaded sprite is reused. The
		// touch area is the icon plus 5 pixels on each side; for example, a 16 by 16 icon gives 26
		// by 26.
		this.input = input;
		margin = 3;
		// Load the icons used for window decorations.
		showTitleIcon = GalaxyCanvas.smilesEnabled;
		if (showTitleIcon) {
			if (tagSprite == null) {
				GalaxyCanvas.isCameraOpen();
				tagSprite = ResourceManager.findImageItem(ResourceManager.tagImageId, false, false);
			}
		}
		if (tagSprite != null) {
			// make a square making the image center aligned
			touchArea.setSize(tagSprite.getWidth() + 10, tagSprite.getHeight() + 10);
		}
	}

	/** turns off the title icon */
	public final void hideTitleIcon(boolean value) {
		showTitleIcon = false;
	}

	/**
	 * Called every cycle, animates the label text.
	 *
	 * @return -1 if this child isn't active
	 */
	public int tick() {
		if (!active || !enabled)
			return -1;
		// pause execution between wrapping cycles
		if ((System.currentTimeMillis() - lastTick) >= tickInterval) {
			lastTick = System.currentTimeMillis();
			if (wrapping) {
				// increase inline offset
				textOffset++;
				layoutText(false);
			} else {
				// At the end of a scroll, the offset is reset and a 2 s wait is set. On the next
				// step, layoutText lays out from the start again, which sets wrapping, and then
				// waits another 2 s before scrolling resumes.
				if (textOffset > 0) {
					// start again after 2 seconds
					lastTick = System.currentTimeMillis() + 2000;
					textOffset = 0;
					return 0;
				}
				layoutText(false);
				// pause after a whole cycle
				lastTick = System.currentTimeMillis() + 2000;
			}
		}
		return 0;
	}

	/**
	 * Computes the visible part of the text and its position; text that doesn't fit is scrolled.
	 */
	public final void layoutText(boolean forceLayout) {
		// already computed
		if (!forceLayout && !forceLayout && (!hasText() || fitsOnLine)) return;
		// The room for text is width minus 6, minus the icon width when the icon is shown;
		// MessageList uses its own limits instead.
		maxTextWidth = width - 6;
		if (this instanceof MessageList) {
			maxTextWidth = width - 2 - (MessageList.smallInset + MessageList.largeInset + MessageList.getIndent());
			maxTextWidth -= MessageList.getMode();
		} else if (showTitleIcon) {
			maxTextWidth -= tagSprite.getWidth();
		}
		textWidth = ChatData.stringWidth(text, font);
		if (textWidth <= maxTextWidth) {
			wrappedText = text;
			fitsOnLine = true;
			textX = MessageList.labelLeftInset() + MessageList.getMode();
			// textX starts after the MessageList label inset and mode; textEndX is 5 pixels past
			// the end of the text.
			textEndX = textX + textWidth + 5;
			return;
		}
		fitsOnLine = false;
		// add char widths until the limit is exceeded
		int w = 0;
		// start of the input text
		wrappedText = text.substring(textOffset);
		int length = wrappedText.length(), endIdx = -1;
		wrapping = true;
		for (int i = 0; i < length; i++) {
			w += ChatData.charWidth(wrappedText.charAt(i), font);
			if (w > maxTextWidth) {
				endIdx = i;
				break;
			} else if (i == length - 1) {
				// the end of the text is reached without exceeding max width of drawing
				endIdx = length;
				wrapping = false;
			}
		}
		if (endIdx != -1) {
			wrappedText = wrappedText.substring(0, endIdx);
			textWidth = ChatData.stringWidth(wrappedText, font);
			textX = MessageList.labelLeftInset() + MessageList.getMode();
			textEndX = width - MessageList.labelRightInset();
		}
	}

	/** checks if this label has text */
	private boolean hasText() {
		if (text == null) return false;
		if (text.length() == 0) return false;
		return true;
	}

	/** height of the title bar */
	public final int getTitleHeight() {
		// Used as the title bar height in layout and hit tests; it is 0 once hideTitleBar has
		// been called.
		if (!showTitleBar) return 0;
		return Colors.getBarHeight();
	}

	/** height of the title bar, as getTitleHeight */
	public final int getBarHeight() {
		if (!showTitleBar) return 0;
		return Colors.getBarHeight();
	}

	/** checks the mouse/hover state */
	public final boolean isHovered() {
		// State 4 counts as both hovered and clicked.
		if (state != 2 && state != 4) return false;
		return true;
	}

	/** checks the mouse/click state */
	public final boolean isClicked() {
		if (state == 3 || state == 4) return true;
		return false;
	}

	/** sets the action code (always 0x99) */
	public final void setActionCode(int actionCode) {
		this.actionCode = 0x99;
	}

	/** returns the action code */
	public final int getActionCode() {
		return actionCode;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/** sets the parent of this label */
	public final void setParent(BurnData parent) {
		// A panel is never made its own parent.
		if (parent == this) return;
		this.parent = parent;
	}

	/** returns the parent of this label */
	public final BurnData getParent() {
		return parent;
	}

	/**
	 * Checks for keypresses from the user interface.
	 *
	 * @return -1 if this child isn't active
	 */
	public int processInput() {
		if (!active || !enabled)
			return -1;
		return 0;
	}

	/**
	 * Checks to see if the label was clicked.
	 *
	 * @return -1 if this child isn't active
	 */
	public int handlePointer(int x, int y) {
		// The checks run in order: outside the panel or inactive gives -1; the icon area gives 2,
		// ahead of the title; the title strip, getTitleHeight tall and starting margin below the
		// top, gives 6; anything else gives 0.
		if (!active || !enabled || !contains(x, y)) return -1;
		if (showTitleIcon && touchArea.contains(x, y))
			return 2;
		if (hasText() && HitTest.contains(posX, posY + margin, width, getTitleHeight(), x, y))
			return 6;
		return 0;
	}

	/** proceed scroll idx to following items*/
	public final void setScrollPos(int value, boolean lastChild) {
		this.scrollPos = value;
		// compute the last page child
		if (scrollPos + pageSize > itemCount)
			scrollPos = itemCount - pageSize;
		if (scrollPos < 0)
			scrollPos = 0;
		scrollEnd = scrollPos + pageSize;
		if (scrollEnd > itemCount)
			scrollEnd = itemCount;
	}

	public static int seedRandom(int[] vals, long timer) {
		// Each entry is chained from the previous one and timer; the int cast keeps the low 32
		// bits of the long product. The returned number comes from BoardData.randomRange, not from
		// vals.
		vals[0] = (int) ((timer + timer + GalaxyCanvas.seedBase) * (timer));
		for (int i = 1; i < vals.length; i++)
			vals[i] = (int) ((timer + i + vals[i - 1]) * (timer));
		return BoardData.randomRange(10000, 1000000);
	}

	/**
	 * Draws this label on the passed gfx object at the current position.
	 */
	public int paint(Graphics g) {
		return paintWidget(g, false);
	}

	public final int paintWidget(Graphics g, boolean fulltone) {
		// Returns -1 when inactive or disabled; 0 when icons are hidden, after only the box is drawn;
		// and 1 after the title and icon are drawn. MessageList skips the box.
		if (!active || !enabled) return -1;
		if (!(this instanceof MessageList)) {
			// draw box areas
			HitTest.fillRoundRect(g, posX, posY, width, contentHeight, 15, 15, Colors.colorHighlight);
			Colors.drawPanelSelected(g, posX, posY, width, contentHeight, 0, showTitleBar);
		}
		if (!showTitleBar) return 0;
		if (text != null) {
			labelY = posY + 1;
			// Text that fits is drawn with anchor 1 at the middle of the text area, posX + 5 +
			// maxTextWidth / 2; scrolled text is drawn with anchor 0 from posX + 5.
			if (fitsOnLine) {
				// centered, except for chat messages
				int anchor = 1;
				int x = posX + 5 + maxTextWidth / 2;
				if (this instanceof MessageList) {
					x = textX;
					anchor = 0;
				}
				ChatData.drawString(g, wrappedText, x, labelY, anchor, font);
			} else {
				int x = posX + 5;
				if (this instanceof MessageList)
					x = textX;
				ChatData.drawString(g, wrappedText, x, labelY, 0, font);
			}
		}
		if (showTitleIcon) {
			tagSprite.drawUntransformed(g, posX + width - getTitleHeight() / 2 + 2, posY + getTitleHeight() / 2 - 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		return 1;
	}

	public static int flush() {
		return 1;
	}

	public static int getNoneValue() {
		return -2;
	}

	public void setFont(int font, int contentFont) {
		this.font = font;
		this.contentFont = contentFont;
		ChatData.stringWidth("23:00", this.font);
	}

	/** returns if the label is active */
	public final boolean isActive() {
		return active;
	}

	/** activates the label and restarts the text animation */
	public final void show() {
		active = true;
		textOffset = 0;
		layoutText(false);
		// The first scroll step waits two seconds after activation.
		lastTick = System.currentTimeMillis() + 2000;
	}

	/**
	 * Put this label in the non-rendable context.
	 */
	public final void hide() {
		active = false;
		if (state == 2) {
			state = 0;
		}
	}

	/** sets the label text and width to fit it*/
	public final void setText(String text) {
		// fitsOnLine is cleared so that layoutText measures the new text.
		this.text = BossData.normalize(text);
		this.wrappedText = this.text;
		textOffset = 0;
		fitsOnLine = false;
		layoutText(false);
	}

	/** sets the x and y position */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/** sets the passed dimensions */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.contentHeight = this.height;
	}

	/** computes the bottom edge of this label. */
	public final int getBottom() {
		return posY + contentHeight;
	}

	/** checks if the label contains the passed point, used by input handlers */
	public final boolean contains(int x, int y) {
		return HitTest.contains(posX, posY, width, contentHeight, x, y);
	}

	/** returns the top edge minus y */
	public final int getTopOffset(int y) {
		return posY - y;
	}

	/** returns the bottom edge minus y */
	public final int getBottomOffset(int y) {
		return posY + contentHeight - y;
	}

	/** aligns this label to use the passed coordinates and dimension */
	public final void setAligned(int x, int y, int align) {
		// Example for center: width 216, contentHeight 180 and point (120, 160) give posX 12 and
		// posY 70.
		switch (align) {
			case 1: // center
				posX = x - (width / 2);
				posY = y - (contentHeight / 2);
				break;
			case 2: // right
				posX = x - width;
				posY = y;
				break;
			case 4: // bottom right
				posX = x - width;
				posY = y - contentHeight;
				break;
			case 3: // bottom
				posX = x;
				posY = y - contentHeight;
				break;
			default:
				// left and top
				posX = x;
				posY = y;
		}
	}

	/** lays the label out again at its current size */
	public final void refresh() {
		layoutCentered();
		layoutTitleIcon();
		layoutText(true);
	}

	/** true when there are more items than fit on a page */
	public final boolean isScrollable() {
		return itemCount > pageSize;
	}

	/** centers the label horizontally on the screen */
	public final void layoutCentered() {
		int startY = GalaxyCanvas.computeTop(this);
		// x is the middle of the screen; y comes from GalaxyCanvas.computeTop.
		setAligned(GalaxyCanvas.screenWidth / 2, startY, 1);
	}

	/** compute the size of a menu that arranges icons in an rectangular grid. */
	public final void layoutGrid(int itemSize, int headerHeight, int footerHeight) {
		// reserve space for header, footer and title
		int pageMargin = headerHeight + footerHeight + getTitleHeight();
		// An itemSize of 0 is replaced by 16 so that the division cannot fail.
		if (itemSize == 0)
			itemSize = 16;
		this.pageSize = (height - pageMargin) / itemSize;
		int actual = Math.min(pageSize, itemCount);
		this.contentHeight = actual * itemSize + pageMargin;
		refresh();
	}

	protected final void layoutTitleIcon() {
		if (!showTitleIcon)
			return;
		// set the handler area around the title icon
		int d = (touchArea.getWidth() - tagSprite.getWidth()) / 2;
		int m = GalaxyCanvas.isCameraOpen() ? margin : margin;
		touchArea.setPosition(posX + width - touchArea.getWidth() - m + d, posY + m - d);
	}

	/** more rows */
	public int getExtraHeight() {
		return 0;
	}

	public final void hideTitleBar(boolean value) {
		showTitleBar = false;
	}

	/** sets a unique label for this window */
	public final void setCaption(String caption) {
		this.caption = caption;
	}

	/** compares the caption passed as param to the caption in this menu */
	public final boolean matchesCaption(String other) {
		return BoardData.equals(other, caption);
	}

	public final void setReturnsToParent(boolean b) {
		returnToParent = b;
	}

	public final boolean returnsToParent() {
		return returnToParent;
	}

	public static void initStatics() {
	}
}
