/*
 * Shows an OptionPicker's items as a scrollable popup list next to the picker. setup sizes and
 * places the popup and starts it at the picker's current selection. Taps and key moves then change
 * the window start (topIndex) and the highlighted row (selectedIndex), which clampTop and
 * keepSelectionVisible keep in range and in step with the scrollbar. commit writes the selection
 * back to the picker and hides the popup, and paint draws only the visible rows.
 */
package app;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.TextLine;

public final class ScrollMenu {

	/** The menu this popup represents. */
	private OptionPicker source;

	/** How many items can be showed at once. */
	private int visibleRows;

	/** Total item count. */
	private int itemCount;

	/** First visible item index. */
	private int topIndex;

	/** Currently selected index. */
	private int selectedIndex;

	/** Row height in pixels. */
	private int rowHeight;

	/**
	 * Cleared by hide, which also drops the source, so paint does nothing afterwards.
	 */
	private boolean visible;

	/** The popup area rectangle. */
	private final HitTest viewport;

	/** Scrollbar on the right side of the popup. */
	private CameraData scrollbar;

	/** UI that owns this popup. */
	private ChunkData owner;

	/** Label used when rendering the selected item. */
	private TextLine textLine = new TextLine("", 0, 3);

	/** Last selected index rendered when creating selectedItem text. */
	private int lastPrepared = -1;

	/** Draws text at a caller-defined anchor. */
	private BossData renderer;

	public ScrollMenu(ChunkData owner) {
		this.viewport = new HitTest();
		this.owner = owner;
		this.scrollbar = new CameraData();
	}

	/**
	 * Opens below the picker unless the items do not fit there and there is more room above. For
	 * example, with 100 px below, 300 px above and 10 rows of 25 px, it opens upward with
	 * visibleRows = min(300/25, 10) = 10 and top = picker y - 250. Must run before any other use,
	 * since the other methods read source, renderer and sizes set here.
	 */
	public final void setup(OptionPicker source, BossData renderer) {
		if (GalaxyCanvas.highDensity)
			rowHeight = GameSettings.isModeOne() ? 30 : 25;
		else
			rowHeight = renderer.getLineHeight();
		this.source = source;
		this.itemCount = source.getItems().length;
		this.renderer = renderer;
		int top = source.bounds.getBottom() + 3;
		int spaceBelow = GalaxyCanvas.screenHeight - 20
				- source.bounds.getBottom();
		int spaceAbove = source.bounds.getY() - ChunkData.bottomMargin;
		int availableSpace = spaceBelow;
		boolean below = true;
		// open upwards when there is not enough room below
		if (spaceBelow < itemCount * rowHeight && spaceBelow < spaceAbove) {
			availableSpace = spaceAbove;
			below = false;
		}
		visibleRows = availableSpace / rowHeight;
		visibleRows = Math.min(visibleRows, itemCount);
		int height = visibleRows * rowHeight;
		if (!below)
			top = source.bounds.getY() - height;
		int width = source.bounds.getWidth() - 4;
		int x = source.bounds.getX();
		viewport.setPosition(x, top);
		viewport.setSize(width, height);
		selectedIndex = topIndex = source.getSelectedIndex();
		visible = true;
		int scrollX = viewport.getRight() - CameraData.getThumbWidth();
		scrollbar.setBounds(scrollX, viewport.getY() + 1, height - 2);
		scrollbar.setRange(visibleRows, itemCount);
		clampTop();
		lastPrepared = -1;
	}

	public final boolean contains(int x, int y) {
		return viewport.contains(x, y);
	}

	public final void hide() {
		source = null;
		visible = false;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the owner's tapState to -1 for a tap outside, 0 for a new row and 1 for the already
	 * selected row. The row comes from the offset, e.g. 60 px down with 25 px rows selects
	 * topIndex + 2.
	 */
	public final void handleTap(int x, int y) {
		owner.tapState = -1;
		if (viewport.contains(x, y)) {
			int offset = y - viewport.getY();
			int oldIndex = selectedIndex;
			selectedIndex = topIndex + (offset / rowHeight);
			owner.tapState = 0;
			if (selectedIndex == oldIndex)
				owner.tapState = 1;
		}
	}

	public final boolean isInside(int x, int y) {
		return viewport.contains(x, y);
	}

	/**
	 * Commits on any tap that landed inside the popup.
	 */
	public final void commitTap() {
		if (owner.tapState >= 0)
			commit();
	}

	public final void commit() {
		source.setSelectedIndex(selectedIndex);
		hide();
	}

	public final void scrollUp() {
		topIndex--;
		clampTop();
	}

	public final void scrollDown() {
		topIndex++;
		clampTop();
	}

	public final void moveUp() {
		selectedIndex--;
		keepSelectionVisible();
	}

	public final void moveDown() {
		selectedIndex++;
		keepSelectionVisible();
	}

	public final int getRowHeight() {
		return rowHeight;
	}

	/**
	 * Re-fits the selected item's text to the row width only when the selection has changed. paint
	 * shows whatever text was last set here for the selected row.
	 */
	public final void prepareLabel() {
		if (selectedIndex != lastPrepared) {
			textLine.setText(source.getItems()[selectedIndex], viewport
					.getWidth()
					- CameraData.getThumbWidth() - 4);
			lastPrepared = selectedIndex;
		}
		textLine.render();
	}

	/**
	 * Clamps the selection to the item range, then scrolls the window by the least amount that
	 * keeps the selection in view.
	 */
	private void keepSelectionVisible() {
		if (selectedIndex < 0)
			selectedIndex = 0;
		else if (selectedIndex >= itemCount)
			selectedIndex = itemCount - 1;
		if (selectedIndex < topIndex)
			topIndex = selectedIndex;
		else if (selectedIndex >= topIndex + visibleRows)
			topIndex = selectedIndex - visibleRows + 1;
		scrollbar.setPosition(topIndex);
	}

	/**
	 * Keeps the window inside the list, e.g. 10 items with 4 rows turns topIndex 8 into 6, then
	 * pulls the selection into rows 6 to 9.
	 */
	private void clampTop() {
		if (topIndex < 0)
			topIndex = 0;
		else if (topIndex + visibleRows >= itemCount)
			topIndex = itemCount - visibleRows;
		if (selectedIndex < topIndex)
			selectedIndex = topIndex;
		else if (selectedIndex >= topIndex + visibleRows)
			selectedIndex = topIndex + visibleRows - 1;
		scrollbar.setPosition(topIndex);
	}

	public final void paint(Graphics g) {
		if (!visible)
			return;
		int end = topIndex + visibleRows;
		int cursorY = viewport.getY();
		int x = viewport.getX();
		int width = viewport.getWidth() - CameraData.getThumbWidth();
		viewport.fill(g, 0xA0A0A0);
		// Narrowed by 7 pixels only for viewport.paint and restored after drawing, so hit tests
		// and the next paint see the full width.
		viewport.setWidth(viewport.getWidth() - 7);
		viewport.paint(g);
		String[] items = source.getItems();
		int textX = x + 2;
		int rowY = cursorY - 1;
		int halfRow = rowHeight >> 1;
		for (int i = topIndex; i < end; i++) {
			String text;
			if (i == selectedIndex) {
				g.setColor(Colors.selectionColor);
				g.fillRect(x, rowY, width, rowHeight);
				text = textLine.getText();
			} else
				text = items[i];
			renderer.drawString(g, text, textX, rowY + halfRow, 2);
			rowY += rowHeight;
		}
		BoardData.resetClip(g);
		viewport.setWidth(viewport.getWidth() + 7);
		scrollbar.draw(g);
	}

};
