package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A composite sprite: ImageHolder layers drawn together (the last one first),
 * or, once setFrames gave it a timing, shown one at a time as frames.
 * A view is an Animation the server sends by id (setData; format in the README).
 */
public final class Animation
{
	public boolean looping;

	private ImageHolder[] layers = new ImageHolder[4];
	private int count;
	private int posX;
	private int posY;
	private int id;
	private boolean loaded = true;
	private boolean cached;
	private int depth;
	private int index;

	// frame timing; none while sequence is null
	private int[] delays;
	private int[] sequence;
	private int playMode; // 1 once then hide, 2 loop, 3 once
	private int step;
	private long stepStart;
	private boolean finished;

	public Animation()
	{
	}

	/** a view, empty until its data comes */
	public Animation(int viewId)
	{
		this.id = viewId;
		this.loaded = false;
	}

	public Animation(Tile tile, int anchor)
	{
		ImageHolder layer = new ImageHolder(tile);
		layer.setAnchor(anchor);
		add(layer);
	}

	/** img holds the given count of equal frames side by side, played in a loop */
	public Animation(Image img, int frames, int anchor)
	{
		int frameWidth = img.getWidth() / frames;
		ImageHolder[] cells = new ImageHolder[frames];
		int[] stepDelays = new int[frames];
		int[] stepLayers = new int[frames];
		for (int i = 0; i < frames; i++)
		{
			cells[i] = new ImageHolder(frames == 1 ? img : Image.createImage(img, i * frameWidth, 0, frameWidth, img.getHeight(), 0), 4);
			cells[i].setAnchor(anchor);
			stepDelays[i] = 250;
			stepLayers[i] = i;
		}
		setFrames(cells, stepDelays, stepLayers, 2);
	}

	public final void add(ImageHolder layer)
	{
		if (this.count == this.layers.length)
		{
			ImageHolder[] grown = new ImageHolder[this.count * 2];
			System.arraycopy(this.layers, 0, grown, 0, this.count);
			this.layers = grown;
		}
		this.layers[this.count++] = layer;
	}

	public final void addLayer(ImageHolder layer)
	{
		add(layer);
	}

	public final void addFrame(ImageHolder layer)
	{
		add(layer);
	}

	public final void clear()
	{
		for (int i = 0; i < this.count; i++)
		{
			this.layers[i] = null;
		}
		this.count = 0;
		this.sequence = null;
	}

	/**
	 * @param delaysMs time each step of the order is shown
	 * @param order layer index shown at each step
	 * @param mode 1 play once then hide, 2 loop, 3 play once
	 */
	public final void setFrames(ImageHolder[] frames, int[] delaysMs, int[] order, int mode)
	{
		clear();
		for (int i = 0; i < frames.length; i++)
		{
			add(frames[i]);
		}
		this.delays = delaysMs;
		this.sequence = order;
		this.playMode = mode;
		restart();
	}

	/** puts loaded tiles in the layers; null keeps the layer's tile */
	public final void setImages(Tile[] tiles, boolean restart)
	{
		for (int i = 0; i < this.count && i < tiles.length; i++)
		{
			if (tiles[i] != null)
			{
				this.layers[i].setImage(tiles[i]);
			}
		}
		if (restart)
		{
			restart();
		}
	}

	public final boolean isReady()
	{
		if (!this.loaded)
		{
			return false;
		}
		for (int i = 0; i < this.count; i++)
		{
			if (!this.layers[i].isReady())
			{
				return false;
			}
		}
		return true;
	}

	/** the images are in: play from the first frame */
	public final void load()
	{
		restart();
	}

	public final void restart()
	{
		this.step = 0;
		this.stepStart = System.currentTimeMillis();
		this.finished = false;
	}

	public final void reset()
	{
		restart();
	}

	/** steps the frame timer; returns the layer shown, -1 for all layers or none */
	public final int update()
	{
		if (this.sequence == null || this.sequence.length == 0)
		{
			return -1;
		}
		long now = System.currentTimeMillis();
		int delay = this.delays != null && this.step < this.delays.length ? this.delays[this.step] : 250;
		if (!this.finished && now - this.stepStart >= delay)
		{
			this.stepStart = now;
			if (this.step + 1 < this.sequence.length)
			{
				this.step++;
			} else if (this.looping || this.playMode == 2)
			{
				this.step = 0;
			} else
			{
				this.finished = true;
			}
		}
		if (this.finished && this.playMode == 1)
		{
			return -1;
		}
		return this.sequence[this.step];
	}

	public final void tick()
	{
		update();
	}

	/** steps the frame timer; true while images are still loading */
	public final boolean advance()
	{
		update();
		return !isReady();
	}

	/** a play-once timing not yet at its end */
	public final boolean isRunning()
	{
		return this.sequence != null && !this.finished && !this.looping && this.playMode != 2;
	}

	/** takes up the tiles loaded since, by the layers' image names */
	public final void commit()
	{
		for (int i = 0; i < this.count; i++)
		{
			if (this.layers[i].getName() != null)
			{
				this.layers[i].reloadImage();
			}
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		draw(g, x, y, -1, 0);
	}

	public final void paint(Graphics g, int x, int y)
	{
		draw(g, x, y, -1, 0);
	}

	public final void paintAnchored(Graphics g, int x, int y, int anchor, int transform)
	{
		draw(g, x, y, anchor, transform);
	}

	/** anchor -1 draws each layer with its own anchor */
	public final void draw(Graphics g, int x, int y, int anchor, int transform)
	{
		int shown = -1;
		if (this.sequence != null && this.sequence.length > 0)
		{
			if (this.finished && this.playMode == 1)
			{
				return;
			}
			shown = this.sequence[this.step];
		}
		for (int i = this.count - 1; i >= 0; i--)
		{
			if (shown < 0 || i == shown)
			{
				this.layers[i].draw(g, x + this.posX, y + this.posY, anchor, transform);
			}
		}
	}

	/** the layers' box around their anchors; moved by the position if offset */
	public final HitTest getBounds(boolean offset)
	{
		HitTest box = new HitTest();
		for (int i = 0; i < this.count; i++)
		{
			ImageHolder layer = this.layers[i];
			HitTest layerBounds = new HitTest(layer.getLeft(), layer.getTop(), layer.getRight() - layer.getLeft(), layer.getBottom() - layer.getTop());
			if (i == 0)
			{
				box = layerBounds;
			} else
			{
				box.union(layerBounds);
			}
		}
		if (offset)
		{
			box.translate(this.posX, this.posY);
		}
		return box;
	}

	public final int getWidth()
	{
		return getBounds(false).getWidth();
	}

	public final int getHeight()
	{
		return getBounds(false).getHeight();
	}

	public final int getBoundsWidth()
	{
		return getWidth();
	}

	public final int getBoundsHeight()
	{
		return getHeight();
	}

	public final Tile getTile()
	{
		return this.count == 0 ? null : this.layers[0].getImage();
	}

	public final Tile getFirstFrame()
	{
		return getTile();
	}

	/** type of the first tile; 3 while it loads */
	public final int getType()
	{
		Tile t = getTile();
		return t == null ? 0 : t.getType();
	}

	public final ImageHolder getFrame(int i)
	{
		return this.layers[i];
	}

	public final int getChildCount()
	{
		return this.count;
	}

	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	public final void setIndex(int i)
	{
		this.index = i;
	}

	public final int getDepth()
	{
		return this.depth;
	}

	public final int getOrder()
	{
		return this.depth;
	}

	public final int getSubOrder()
	{
		return this.index;
	}

	/** adds the image names of the layers */
	public final void collectItems(Vector names)
	{
		for (int i = 0; i < this.count; i++)
		{
			if (this.layers[i].getName() != null)
			{
				names.addElement(this.layers[i].getName());
			}
		}
	}

	public final void collectImages(Vector names)
	{
		collectItems(names);
	}

	public final int getId()
	{
		return this.id;
	}

	public final void setCached(boolean b)
	{
		this.cached = b;
	}

	/** copies the layers (shared) and timing of other; restart plays the copy from its start */
	public final void copyFrom(Animation other, boolean restart)
	{
		clear();
		for (int i = 0; i < other.count; i++)
		{
			add(other.layers[i]);
		}
		this.delays = other.delays;
		this.sequence = other.sequence;
		this.playMode = other.playMode;
		this.depth = other.depth;
		this.loaded = other.loaded;
		this.looping = other.looping;
		if (restart)
		{
			restart();
		}
	}

	/** reads a view; see the README for the format */
	public final void setData(byte[] data)
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			int depth = in.readShort();
			int mode = in.readUnsignedByte();
			int layerCount = in.readUnsignedByte();
			ImageHolder[] frames = new ImageHolder[layerCount];
			for (int i = 0; i < layerCount; i++)
			{
				frames[i] = new ImageHolder(in.readUTF(), true);
				int x = in.readShort();
				int y = in.readShort();
				frames[i].setPosition(x, y);
				frames[i].setAnchor(in.readUnsignedByte());
			}
			int[] stepLayers = null;
			int[] stepDelays = null;
			if (mode != 0)
			{
				int steps = in.readUnsignedByte();
				stepLayers = new int[steps];
				stepDelays = new int[steps];
				for (int i = 0; i < steps; i++)
				{
					stepLayers[i] = in.readUnsignedByte();
					stepDelays[i] = in.readUnsignedShort();
				}
			}
			setFrames(frames, stepDelays, stepLayers, mode);
			this.depth = depth;
			this.loaded = true;
		} catch (IOException e)
		{
		}
	}
}
