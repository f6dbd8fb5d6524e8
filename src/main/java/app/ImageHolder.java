/*
 * Wraps a Tile with a screen position, its own anchor and x/y offsets, and forwards drawing, size
 * and load-state queries to that tile, answering false, 0 or null when no tile is set. The
 * constructors differ only in how the tile is obtained: used as given, built from a raw Image with
 * a type, or fetched by file name through ResourceManager, either loaded at once or looked up and
 * otherwise created as a new named Tile.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageHolder
{
	private Tile image;
	/**
	 * The default anchor treats the position as the image's bottom centre, and the edge getters
	 * below compute bounds the same way.
	 */
	private int anchor = Graphics.BOTTOM | Graphics.HCENTER;
	private int offsetY;
	private int offsetX;
	private HitTest position = new HitTest();

	public ImageHolder(Tile image)
	{
		this.image = image;
	}

	public ImageHolder(Image image, int type)
	{
		Tile tile;
		(tile = new Tile(image)).setType(type);
		this.image = tile;
	}

	/**
	 * When load is false, an existing entry from lookupImageItem is reused, and only a miss
	 * creates a fresh Tile from the name.
	 */
	public ImageHolder(String fileName, boolean load)
	{
		if (load)
		{
			this.image = ResourceManager.loadImageItem(fileName);
			return;
		}
		Tile tile;
		if ((tile = ResourceManager.lookupImageItem(fileName, true, false)) == null)
		{
			tile = new Tile(fileName);
		}
		this.image = tile;
	}

	public final void reloadImage()
	{
		if (this.image == null)
		{
			return;
		}
		// The held tile is replaced by whatever resolveName returns, so the holder may then point
		// at a different Tile object.
		this.image = this.image.resolveName();
	}

	public final void setImage(Tile tile)
	{
		this.image = tile;
	}

	public final Tile getImage()
	{
		return this.image;
	}

	public final boolean isReady()
	{
		if (this.image != null)
		{
			return this.image.isNotLoading();
		}
		return false;
	}

	public final boolean isFailed()
	{
		if (this.image != null)
		{
			return this.image.isFailed();
		}
		return false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		draw(g, x, y, -1, 0);
	}

	/**
	 * A negative anchor means the holder's own anchor is used. The drawn point is x, y plus the
	 * stored position plus both offsets.
	 */
	public final void draw(Graphics g, int x, int y, int anchor, int transform)
	{
		if (this.image == null)
		{
			return;
		}
		if (anchor < 0)
		{
			anchor = this.anchor;
		}
		this.image.draw(g, x + this.position.x() + this.offsetX, y + this.position.y() + this.offsetY, anchor, transform);
	}

	/**
	 * Bounds use only the stored position, not the offsets. With a 31-pixel-wide image at x 100,
	 * integer halving gives 15, so left is 85 and right is 115.
	 */
	public final int getLeft()
	{
		return this.position.x() - getWidth() / 2;
	}

	public final int getRight()
	{
		return this.position.x() + getWidth() / 2;
	}

	/**
	 * Top is the height above the position, and bottom is the position itself, which matches
	 * bottom anchoring.
	 */
	public final int getTop()
	{
		return this.position.y() - getHeight();
	}

	public final int getBottom()
	{
		return this.position.y();
	}

	private int getWidth()
	{
		if (this.image == null)
		{
			return 0;
		}
		return this.image.getWidth();
	}

	public final int getHeight()
	{
		if (this.image == null)
		{
			return 0;
		}
		return this.image.getHeight();
	}

	public final void setPosition(int x, int y)
	{
		this.position.setPosition(x, y);
	}

	public final void moveBy(int dx, int dy)
	{
		this.position.translate(dx, dy);
	}

	public final void setAnchor(int anchor)
	{
		this.anchor = anchor;
	}

	public final int getAnchor()
	{
		return this.anchor;
	}

	public final void setOffsetY(int offset)
	{
		this.offsetY = offset;
	}

	public final int getOffsetY()
	{
		return this.offsetY;
	}

	public final void setOffsetX(int offsetX)
	{
		this.offsetX = offsetX;
	}

	public final int getOffsetX()
	{
		return this.offsetX;
	}

	public final int getImageType()
	{
		if (this.image != null)
		{
			return this.image.getType();
		}
		return 0;
	}

	public final String getName()
	{
		if (this.image == null)
		{
			return null;
		}
		return this.image.getName();
	}
}
