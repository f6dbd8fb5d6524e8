/*
 * Shows a room object made of several Animation parts, one per slot, and picks which parts it
 * shows, its draw depth and its context menu from a shared state table. load parses text rows into
 * that table. setParts turns a state array into a space-joined key and adds the parts whose slot
 * value appears in it. fillMenu asks ButtonHandler to fill a list from the menu slots matched by
 * kind and key. animateTo and update slide the origin linearly over time. Both tables are static,
 * so every instance shares them until initStatics replaces them.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import java.util.Vector;

public final class ItemMenu extends RoomObject
{
	private int kind;
	private int room;
	private int[] slots;
	private Animation[] parts;
	private int partCount;
	private String stateKey = "0";
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	private long startTime;
	private long duration;
	private boolean animating;
	private float posX;
	private float posY;
	private static Vector menuRows = new Vector();
	private static Vector stateRows = new Vector();

	/**
	 * viewIds and positions are read at each index below slots.length, so both need at least that
	 * many entries. Each part is tagged with its slot index.
	 */
	public ItemMenu(int id, String caption, int kind, int room, float x, float y, int[] slots,
			int[] viewIds, int[][] positions)
	{
		this.mode = 2;
		this.id = id;
		this.caption = caption;
		this.kind = kind;
		this.room = room;
		setPosition(x, y);
		this.slots = slots;
		this.partCount = slots.length;
		this.parts = new Animation[this.partCount];
		for (int i = 0; i < this.partCount; i++)
		{
			this.parts[i] = ResourceManager.getView(viewIds[i]);
			this.parts[i].setPosition(positions[i][0], positions[i][1]);
			this.parts[i].setIndex(i);
		}
	}

	public final void setPosition(float x, float y)
	{
		this.posX = x;
		this.posY = y;
		setOrigin((int) x, (int) y);
		// Setting a position directly cancels any slide in progress.
		this.animating = false;
		this.moving = false;
	}

	public final void setParts(int[] state)
	{
		removeAllChildren();
		this.stateKey = "";
		// State {3, 5} yields the key "3 5". An empty array falls back to "0", which is also the
		// key before any state is set.
		for (int k = 0; k < state.length; k++)
		{
			if (k > 0)
			{
				this.stateKey = this.stateKey + " ";
			}
			this.stateKey = this.stateKey + state[k];
		}
		if (this.stateKey.length() == 0)
		{
			this.stateKey = "0";
		}
		// Each matched part is reset before it is re-added, so it starts from its first frame.
		int[] shown = indicesOf(state);
		if (shown != null)
		{
			for (int i = 0; i < shown.length; i++)
			{
				this.parts[shown[i]].reset();
				addChild(this.parts[shown[i]]);
				this.dirty = true;
			}
		}
		// Depth comes from the first table row with this kind and key, or 0 when no row matches.
		this.depth = findDepth(this.stateKey, "" + this.kind);
		sortChildren();
	}

	/**
	 * Collects, once each, every slot index whose value equals any state value. With slots {3, 5,
	 * 3} and state {3} it returns {0, 2}, and it returns null when nothing matches.
	 */
	private int[] indicesOf(int[] state)
	{
		Vector indices = new Vector();
		for (int i = 0; i < state.length; i++)
		{
			for (int j = 0; j < this.slots.length; j++)
			{
				String v = String.valueOf(j);
				if ((this.slots[j] != state[i]) || (indices.contains(v)))
					continue;
				indices.addElement(v);
			}
		}
		if (indices.isEmpty())
		{
			return null;
		}
		int[] result = new int[indices.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = BoardData.parseInt((String) indices.elementAt(i));
		}
		return result;
	}

	public final void setRoom(int room)
	{
		this.room = room;
	}

	public final int getRoom()
	{
		return this.room;
	}

	public final void animateTo(float startX, float startY, float endX, float endY, int duration)
	{
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.duration = duration;
		this.startTime = System.currentTimeMillis();
		this.animating = true;
	}

	public final int update()
	{
		if (this.animating)
		{
			long elapsed;
			// Once the duration has passed, the origin snaps to the end point and 2 is returned,
			// so a zero duration finishes on the first update.
			if ((elapsed = System.currentTimeMillis() - this.startTime) >= this.duration)
			{
				this.posX = this.endX;
				this.posY = this.endY;
				this.animating = false;
				setOrigin((int) this.posX, (int) this.posY);
				return 2;
			}
			// Linear interpolation: sliding from x 0 to 100 over 400 ms, a call 100 ms in gives
			// 25.
			int newX = (int) (this.startX + (this.endX - this.startX) * elapsed / this.duration);
			int newY = (int) (this.startY + (this.endY - this.startY) * elapsed / this.duration);
			setOrigin(newX, newY);
		}
		// While still sliding or idle, the result is whatever the superclass update reports.
		int result;
		if ((result = super.update()) != 0)
		{
			return result;
		}
		return 0;
	}

	public final int getKind()
	{
		return this.kind;
	}

	public final Vector fillMenu(ItemList list)
	{
		int active = 0;
		// active is 1 only when the current room is this object's room, and it is passed on to
		// ButtonHandler.populate.
		if (GalaxyCanvas.currentRoomId() == this.room)
		{
			active = 1;
		}
		int[] menuSlots;
		if ((menuSlots = findMenuSlots(this.stateKey, "" + this.kind)) != null)
		{
			ButtonHandler.populate(list, menuRows, this.kind, menuSlots, active);
		}
		// The shared row vector is returned even when no menu slots match, and it is then left
		// unchanged.
		return menuRows;
	}

	public static void storeMenuRow(int kind, String key, String value)
	{
		// A row with the same kind and key replaces the old one: the old entry is removed, logged,
		// and the new one appended at the end.
		ButtonHandler handler = new ButtonHandler(kind, key, value);
		int idx;
		String handlerKey = handler.getKey();
		for (idx = 0; idx < menuRows.size(); idx++)
		{
			ButtonHandler existing;
			String existingKey = (existing = (ButtonHandler) menuRows.elementAt(idx)).getKey();
			if ((existing.getId() != kind) || (!existingKey.equals(handlerKey)))
				continue;
			Midlet.sout("object. получили пункт который есть, обновим его = " + value);
			menuRows.removeElementAt(idx);
			break;
		}
		menuRows.addElement(handler);
	}

	/**
	 * Expected tokens are kind, depth, a count n then n state values, and a count m then m menu
	 * slots. Tokens 7 2 2 3 5 1 4 store kind "7", depth "2", key "3 5" and menu slots "4". Too few
	 * tokens make an array read throw.
	 */
	public static void load(String text)
	{
		String[] parts = BoardData.split(text);
		String[] data = new String[4];
		int idx = 0;
		String key = "";
		String kind = parts[idx++];
		data[0] = kind;
		String depth = parts[idx++];
		data[1] = depth;
		int len = BoardData.parseInt(parts[idx++]);
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
			{
				key = key + " ";
			}
			key += parts[idx++];
		}
		data[2] = key;
		len = BoardData.parseInt(parts[idx++]);
		key = "";
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
			{
				key = key + " ";
			}
			key += parts[idx++];
		}
		data[3] = key;
		stateRows.addElement(data);
	}

	private static int findDepth(String stateKey, String kind)
	{
		for (int i = 0; i < stateRows.size(); i++)
		{
			String[] row;
			if (!(row = (String[]) stateRows.elementAt(i))[0].equals(kind))
				continue;
			if (!row[2].equals(stateKey))
				continue;
			return BoardData.parseInt(row[1]);
		}
		return 0;
	}

	/**
	 * Uses the first row matching kind and key and splits its menu-slot string on spaces.
	 */
	private static int[] findMenuSlots(String stateKey, String kind)
	{
		String slots = null;
		for (int i = 0; i < stateRows.size(); i++)
		{
			String[] row;
			if (!(row = (String[]) stateRows.elementAt(i))[0].equals(kind))
				continue;
			if (!row[2].equals(stateKey))
				continue;
			slots = row[3];
			break;
		}
		if (slots != null)
		{
			return BoardData.splitInts(slots, ' ');
		}
		return null;
	}

	public static void removeMenuRows(int kind)
	{
		ButtonHandler.removeFor(kind, menuRows);
	}

	public static void initStatics()
	{
		menuRows = new Vector();
		stateRows = new Vector();
	}

	static
	{
		// Loading the class registers it and creates empty tables.
		Static.regClass(49);
		ItemMenu.initStatics();
	}
}
