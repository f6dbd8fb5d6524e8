/*
 * Holds an axis-aligned rectangle as a position and a size, and offers overlap and point tests
 * plus drawing helpers on a MIDP Graphics. The static forms take raw coordinates, and the instance
 * forms pass this rectangle's fields to them, so all tests share one rule: edges are inclusive,
 * and rectangles that only touch count as overlapping. The drawing helpers set the colour first,
 * except that fillRect and drawRect keep the current colour when given -1.
 */
package app;

import app.galaxy.Galaxy;

import javax.microedition.lcdui.Graphics;

public class HitTest
{
	protected int posX;
	protected int posY;
	protected int width;
	protected int height;

	public HitTest()
	{
	}

	public HitTest(int x, int y, int w, int h)
	{
		setBounds(x, y, w, h);
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		posX = x;
		posY = y;
		width = w;
		height = h;
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final void translate(int dx, int dy)
	{
		posX += dx;
		posY += dy;
	}

	public final void setSize(int w, int h)
	{
		width = w;
		height = h;
	}


	public final int getX()
	{
		return posX;
	}

	public final int getRight()
	{
		return posX + width;
	}

	public final int getY()
	{
		return posY;
	}

	public final int getLeft()
	{
		return posX;
	}

	public final int getTop()
	{
		return posY;
	}

	public final int x()
	{
		return posX;
	}

	public final int y()
	{
		return posY;
	}

	public final int right()
	{
		return posX + width;
	}

	public final int bottom()
	{
		return posY + height;
	}

	public final int getMidY()
	{
		return posY + (height >> 1);
	}

	public final int getBottom()
	{
		return posY + height;
	}


	public final int getWidth()
	{
		return width;
	}

	/**
	 * Rounds down: width 7 gives 3.
	 */
	public final int getHalfWidth()
	{
		return width >> 1;
	}

	public final void setWidth(int w)
	{
		width = w;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getHalfHeight()
	{
		return height >> 1;
	}

	public final void setHeight(int h)
	{
		height = h;
	}

	private static boolean overlapsRaw(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges count as overlapping. For example, (0,0,10,10) and (10,0,5,5) overlap because 0 +
		// 10 >= 10.
		return x1 + w1 >= x2 && y1 + h1 >= y2 && x1 <= x2 + w2 && y1 <= y2 + h2;
	}

	public static boolean overlapsRect(int x, int y, int w, int h, HitTest other)
	{
		return overlapsRaw(x, y, w, h, other.posX, other.posY, other.width, other.height);
	}

	public static boolean overlaps(HitTest first, HitTest second)
	{
		return overlapsRaw(first.posX, first.posY, first.width, first.height, second.posX, second.posY, second.width, second.height);
	}

	public static boolean contains(int x, int y, int w, int h, int px, int py)
	{
		// A point on the right or bottom edge counts as inside, so (10,10) lies in (0,0,10,10).
		return px >= x && py >= y && px <= x + w && py <= y + h;
	}

	public static void fillRect(Graphics graphics, int x, int y, int w, int h, int rgb)
	{
		// -1 means keep the colour already set on graphics.
		if (rgb != -1)
			graphics.setColor(rgb);
		graphics.fillRect(x, y, w, h);
	}

	public static void fillRoundRect(Graphics graphics, int x, int y, int w, int h, int arcWidth, int arcHeight, int rgb)
	{
		graphics.setColor(rgb);
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	public static void drawRect(Graphics graphics, int x, int y, int w, int h, int rgb)
	{
		if (rgb != -1)
			graphics.setColor(rgb);
		// Graphics.drawRect covers width + 1 pixels, so subtracting one makes the outline exactly
		// w by h pixels.
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	public final boolean intersects(HitTest other)
	{
		return overlapsRaw(posX, posY, width, height, other.posX, other.posY, other.width, other.height);
	}

	public final boolean contains(int px, int py)
	{
		return contains(posX, posY, width, height, px, py);
	}

	public final void paint(Graphics graphics)
	{
		Galaxy.drawBox(graphics, posX, posY, width, height);
	}

	public final void applyClip(Graphics graphics)
	{
		graphics.setClip(posX, posY, width, height);
	}

	public final void fill(Graphics graphics, int rgb)
	{
		fillRect(graphics, posX, posY, width, height, rgb);
	}

	public final void drawOutline(Graphics graphics, int rgb)
	{
		drawRect(graphics, posX, posY, width, height, rgb);
	}

	public final void drawFocus(Graphics graphics, int arcWidth, int arcHeight, int rgb)
	{
		// The outline grows by two pixels on each side: width - -4 is width + 4, starting two
		// pixels up and left of the box.
		drawRect(graphics, posX - 2, posY - 2, width - -4, height - -4, rgb);
	}

	public static void drawBorder(Graphics graphics, HitTest box, int shadowColor, int lightColor)
	{
		// Draws the bottom and right edges in shadowColor and the top and left edges in
		// lightColor, giving a raised look.
		graphics.setColor(shadowColor);
		graphics.drawLine(box.posX, box.posY + box.height, box.posX + box.width, box.posY + box.height);
		graphics.drawLine(box.posX + box.width, box.posY, box.posX + box.width, box.posY + box.height);
		graphics.setColor(lightColor);
		graphics.drawLine(box.posX, box.posY, box.posX, box.posY + box.height);
		graphics.drawLine(box.posX, box.posY, box.posX + box.width, box.posY);
	}

	public final void union(HitTest other)
	{
		// Grows to the bounding box of both rectangles. For example, (0,0,10,10) with (5,5,10,10)
		// gives right and bottom of 15, so (0,0,15,15). All four extents are computed from the old
		// values before either setter runs.
		int left = Math.min(posX, other.posX);
		int top = Math.min(posY, other.posY);
		int right = Math.max(posX + width, other.posX + other.width);
		int bottom = Math.max(posY + height, other.posY + other.height);

		setSize(right - left, bottom - top);
		setPosition(left, top);
	}
}
