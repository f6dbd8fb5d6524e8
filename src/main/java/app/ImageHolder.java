package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageHolder
{
	private Tile image;
	private int alpha = 33;
	private int offsetY;
	private int offsetX;
	private HitTest anchor = new HitTest();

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

	public ImageHolder(String fileName, boolean cache)
	{
		if (cache)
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

	public final void nextFrame()
	{
		if (this.image == null)
		{
			return;
		}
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

	public final boolean isAnimated()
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

	public final void draw(Graphics g, int x, int y, int alpha, int style)
	{
		if (this.image == null)
		{
			return;
		}
		if (alpha < 0)
		{
			alpha = this.alpha;
		}
		this.image.draw(g, x + this.anchor.x() + this.offsetX, y + this.anchor.y() + this.offsetY, alpha, style);
	}

	public final int getLeft()
	{
		return this.anchor.x() - getWidth() / 2;
	}

	public final int getRight()
	{
		return this.anchor.x() + getWidth() / 2;
	}

	public final int getTop()
	{
		return this.anchor.y() - getHeight();
	}

	public final int getBottom()
	{
		return this.anchor.y();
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
		this.anchor.setPosition(x, y);
	}

	public final void setOffset(int offsetX, int offsetY)
	{
		this.anchor.translate(offsetX, offsetY);
	}

	public final void setAlpha(int strict)
	{
		this.alpha = strict;
	}

	public final int getAlpha()
	{
		return this.alpha;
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

	public final int getFrameCount()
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
