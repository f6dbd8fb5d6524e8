/*
 * Keeps up to ten Animation children drawn at one shared position, with a box around them that is
 * relative to that position. markDirty and layoutIfDirty commit the children once none is running,
 * and then set loading. Each update() call advances the children and clears loading once every
 * frame of every child is ready; at that point the bounds are rebuilt. update() then moves the
 * object along an arc set up by moveTo. update returns 2 when a move ends or the position was set
 * directly, and 0 otherwise.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class RoomObject
{
	protected String caption = "";
	protected boolean dirty;
	protected boolean loading;
	protected ImageHolder image;
	protected boolean visible = true;
	protected boolean enabled = true;
	protected boolean excluded;
	protected int mode;
	protected int id;
	protected Vector ownMenuRows = new Vector();
	/**
	 * A move records this value when it starts; while the two still match, update moves by elapsed
	 * time, and otherwise it falls back to moving by frames.
	 */
	public static int moveEpoch = 1;
	/**
	 * The array has a fixed size of ten and addChild never grows it, so callers must add no more
	 * than ten children.
	 */
	private Animation[] children = new Animation[10];
	private int childCount;
	private int startEpoch;
	protected boolean moving;
	private double moveSpeed;
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private double accelA;
	private double accelB;
	private double deltaX;
	/**
	 * Number of update steps the frame-based fallback takes to reach the target.
	 */
	private int totalFrames = 0x1e;
	private int frameIndex;
	private long startTime;
	private long duration;
	private boolean moved;
	private HitTest position = new HitTest();
	/**
	 * Relative to position; getLeft, getRight and containsPoint add position to it.
	 */
	private HitTest bounds = new HitTest();
	protected int depth = 0;

	public RoomObject()
	{
		this.position.setPosition(30, 30);
	}

	public final Animation addChild(Animation child)
	{
		this.children[this.childCount] = child;
		this.childCount++;
		// Right after the increment the count test is false, so image becomes frame 0 of the first
		// child, or null if that slot is empty.
		this.image = 0 > (this.childCount - 1) ? null : this.children[0] == null ? null : this.children[0].getFrame(0);
		updateBounds();
		return child;
	}

	public final boolean isExcluded()
	{
		return this.excluded;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final int getMode()
	{
		return mode;
	}

	public final void setId(int id)
	{
		this.id = id;
	}

	public final int getId()
	{
		return this.id;
	}

	public void setCaption(String text)
	{
		this.caption = BossData.normalize(text);
	}

	public final String getCaption()
	{
		return this.caption;
	}

	public void paint(Graphics g, int offsetX, int offsetY)
	{
		// Draws from last to first, so children[0] lands on top; after sortChildren that is the
		// child with the highest order.
		for (int i = this.childCount - 1; i >= 0; i--)
		{
			this.children[i].draw(g, offsetX + this.position.x(), offsetY + this.position.y());
		}
	}

	public void removeAllChildren()
	{
		for (int i = 0; i < this.childCount; i++)
		{
			this.children[i] = null;
		}
		this.childCount = 0;
	}

	public int update()
	{
		int result;
		boolean notReady = false;
		for (int i = 0; i < this.childCount; i++)
		{
			this.children[i].update();
			// Children are checked only while loading; after the first frame that is not ready,
			// the rest are still updated but no longer checked.
			if (!this.loading || notReady)
			{
				continue;
			}
			int frameCount;
			// A child with no frames counts as not ready.
			if ((frameCount = this.children[i].getChildCount()) == 0)
			{
				notReady = true;
				break;
			}
			for (int j = 0; j < frameCount; j++)
			{
				if ((this.children[i].getFrame(j)).isReady())
					continue;
				notReady = true;
				break;
			}
		}
		if (this.loading)
		{
			// loading stays set while any frame is not ready; once cleared, bounds are rebuilt
			// from the now-ready frames.
			if (!(this.loading = notReady))
			{
				updateBounds();
			}
		}
		if (this.moving)
		{
			result = 0;
			if (this.startEpoch == moveEpoch)
			{
				// time-based movement along a parabolic arc
				long elapsed = System.currentTimeMillis() - this.startTime;
				// Progress along x is linear in time: with deltaX 100, duration 600 and elapsed
				// 300 this gives 50. y subtracts the curve because screen y grows downward.
				double deltaX = this.deltaX * elapsed / this.duration;
				int newX = this.startX + (int) deltaX;
				int newY = this.startY - (int) (this.accelA * deltaX * deltaX + this.accelB * deltaX);
				this.position.setPosition(newX, newY);
				this.frameIndex++;
				if (elapsed >= this.duration)
				{
					finishMove();
					result = 2;
				}
			} else
			{
				// frame-based linear movement
				int newX = this.startX + this.frameIndex * (this.targetX - this.startX) / this.totalFrames;
				// Integer steps; from 0 to 30 over 30 frames, frameIndex 10 gives 10.
				int newY = this.startY + this.frameIndex * (this.targetY - this.startY) / this.totalFrames;
				this.position.setPosition(newX, newY);
				if (this.frameIndex >= this.totalFrames)
				{
					finishMove();
					result = 2;
				} else
				{
					this.frameIndex++;
				}
			}
			if (result != 0)
			{
				return result;
			}
		}
		// Reports a direct setPosition once, then clears the flag.
		if (this.moved)
		{
			this.moved = false;
			return 2;
		}
		return 0;
	}

	public final boolean isLoading()
	{
		return this.loading;
	}

	public final void markDirty(boolean flag)
	{
		// Sets dirty whatever flag is passed.
		this.dirty = true;
	}

	public final void layoutIfDirty()
	{
		if (!this.dirty)
		{
			return;
		}
		// Commits nothing while any child is still running, so a later call must retry.
		for (int i = 0; i < this.childCount; i++)
		{
			if (!this.children[i].isRunning())
			{
				continue;
			}
			return;
		}
		for (int i = 0; i < this.childCount; i++)
		{
			this.children[i].commit();
		}
		this.dirty = false;
		// Makes update wait for the committed frames before it rebuilds the bounds.
		this.loading = true;
	}

	public final void sortChildren()
	{
		if (this.childCount < 2)
		{
			return;
		}
		// Selection sort by getOrder, descending and not stable, which also records the size of
		// each equal-order group. Orders [1,3,3] become [3,3,1] with counts [2,1,0].
		int previousOrder = 0;
		int[] counts = new int[this.childCount];
		int orderIndex = 0;
		// sort by order, descending, counting the size of each equal-order group
		for (int low = 0; low < this.childCount; low++)
		{
			int order = this.children[low].getOrder();
			for (int scanIdx = low + 1; scanIdx < this.childCount; scanIdx++)
			{
				int current;
				if ((current = this.children[scanIdx].getOrder()) > order)
				{
					Animation tmp = this.children[scanIdx];
					this.children[scanIdx] = this.children[low];
					this.children[low] = tmp;
					order = current;
				}
			}
			if ((low > 0) && (order != previousOrder))
			{
				orderIndex++;
			}
			counts[orderIndex]++;
			previousOrder = order;
		}
		// within each group, sort by sub-order, descending
		int groupIdx = 0;
		int start = 0;
		while (start < this.childCount)
		{
			// A group of one needs no sort; the loop ends because the counts add up to childCount.
			if (counts[groupIdx] >= 2)
			{
				int end = start + counts[groupIdx];
				for (int groupLow = start; groupLow < end; groupLow++)
				{
					int highest = this.children[groupLow].getSubOrder();
					for (int scanIdx = groupLow + 1; scanIdx < end; scanIdx++)
					{
						int current;
						if ((current = this.children[scanIdx].getSubOrder()) > highest)
						{
							Animation tmp = this.children[scanIdx];
							this.children[scanIdx] = this.children[groupLow];
							this.children[groupLow] = tmp;
							highest = current;
						}
					}
				}
			}
			start += counts[groupIdx];
			groupIdx++;
		}
	}

	public void collectItems(Vector items)
	{
		synchronized (items)
		{
			for (int i = 0; i < this.childCount; i++)
			{
				this.children[i].collectItems(items);
			}
		}
	}

	public final boolean isVisible()
	{
		return this.visible;
	}

	public boolean hasMenuRows()
	{
		return !this.ownMenuRows.isEmpty();
	}

	public final void moveTo(int targetX, int targetY, int speed, int duration)
	{
		// A running move is first snapped to its target. moved stays true only if the new target
		// equals that spot.
		if (this.moving)
		{
			this.moved = true;
			finishMove();
		}
		if ((targetX == this.position.x()) && (targetY == this.position.y()))
		{
			return;
		}
		this.moved = false;
		this.startX = this.position.x();
		this.startY = this.position.y();
		this.targetX = targetX;
		this.targetY = targetY;
		this.duration = duration;
		// A negative duration means 600 ms.
		if (this.duration < 0L)
		{
			this.duration = 600L;
		}
		this.moveSpeed = speed;
		this.deltaX = this.targetX - this.startX;
		// A negative speed is derived from horizontal distance: a distance of 30 gives 15, and 100
		// gives the cap of 40.
		if (this.moveSpeed < 0.0)
		{
			this.moveSpeed = Math.abs(this.deltaX);
			if (this.moveSpeed > 40.0)
			{
				this.moveSpeed = 40.0;
			} else
			{
				this.moveSpeed /= 2.0;
			}
		}
		double deltaY = this.deltaX;
		int framesNeeded = this.totalFrames;
		this.frameIndex = 1;
		double v = this.moveSpeed;
		// Keeps v above zero for the divisions below.
		if (v < 0.1)
		{
			v = 0.1;
		}
		double startXVal = this.startX;
		double startYVal = this.startY;
		double dx = this.targetX - startXVal;
		double dy = -(this.targetY - startYVal);
		// dy is positive when the target lies above the start. Adding it keeps dy/v under 1, so
		// the square root is real.
		if (dy > 0.0)
		{
			v += dy;
		}
		// two candidate parabolas through start and target with apex height v
		double sqrVal = Math.sqrt(1.0 - dy / v);
		// Solves y = a·x² + b·x through (0,0) and (dx,dy) with peak height v, where a = -b²/(4v).
		// With v 10, dx 20 and dy 0, b is 2 or 0 and a is -0.1 or 0.
		double altA = v * (sqrVal + 1.0) * 2.0 / dx;
		double altB = v * (1.0 - sqrVal) * 2.0 / dx;
		double accel = -(altA * altA) / (v * 4.0);
		double accelB = -(altB * altB) / (v * 4.0);
		double vertex = -altA / (accel * 2.0) + startXVal;
		double endX = dx + startXVal;
		double rangeMin = Math.min(startXVal, endX);
		double rangeMax = Math.max(startXVal, endX);
		// keep the first one only if its apex lies between start and target
		if (!((vertex >= rangeMin) && (vertex <= rangeMax)))
		{
			accel = accelB;
			altA = altB;
		}
		// accelA holds the squared-term coefficient and accelB the linear one, as update uses
		// them.
		this.accelA = accel;
		this.accelB = altA;
		this.startEpoch = moveEpoch;
		this.moving = true;
		this.startTime = System.currentTimeMillis();
	}

	private void finishMove()
	{
		// Snaps exactly to the target, dropping any rounding left from the steps.
		this.position.setPosition(this.targetX, this.targetY);
		this.moving = false;
	}

	public final void setPosition(int x, int y)
	{
		this.position.setPosition(x, y);
		this.moved = true;
	}

	public final void setCenteredBounds(int w, int h)
	{
		// Bottom-centre anchor: w 20 and h 30 give x from -10 to 10 and y from -30 to 0.
		this.bounds.setBounds(-w / 2, -h, w, h);
	}

	private void updateBounds()
	{
		// With no children the previous bounds stay.
		if (this.childCount == 0)
		{
			return;
		}
		HitTest childBounds;
		// The bounds become the union of the children's boxes.
		int minX = (childBounds = this.children[0].getBounds(true)).x();
		int minY = childBounds.y();
		int maxX = childBounds.right();
		int maxY = childBounds.bottom();
		for (int idx = 1; idx < this.childCount; idx++)
		{
			if ((childBounds = this.children[idx].getBounds(true)).x() < minX)
			{
				minX = childBounds.x();
			}
			if (childBounds.y() < minY)
			{
				minY = childBounds.y();
			}
			if (childBounds.right() > maxX)
			{
				maxX = childBounds.right();
			}
			if (childBounds.bottom() > maxY)
			{
				maxY = childBounds.bottom();
			}
		}
		this.bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
	}

	public final int getLeft()
	{
		return this.position.x() + this.bounds.x();
	}

	public final int getRight()
	{
		return this.position.x() + this.bounds.right();
	}

	public final int getX()
	{
		return this.position.x();
	}

	public final int getY()
	{
		return this.position.y();
	}

	public final void setOrigin(int x, int y)
	{
		this.position.setPosition(x, y);
	}

	public final boolean containsPoint(int pointX, int pointY, int offsetX, int offsetY)
	{
		int absX = offsetX + this.position.x();
		int absY = offsetY + this.position.y();
		// bounds is moved to absolute coordinates only for the test and then moved back, so it
		// stays relative.
		this.bounds.translate(absX, absY);
		boolean inside = this.bounds.contains(pointX, pointY);
		this.bounds.translate(-absX, -absY);
		return inside;
	}

	public final int getDepth()
	{
		return this.depth;
	}

	public static void initStatics()
	{
		moveEpoch = 1;
	}

	static
	{
		Static.regClass(48);
		RoomObject.initStatics();
	}
}
