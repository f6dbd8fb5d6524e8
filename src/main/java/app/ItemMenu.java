package app;

import app.galaxy.BoardData;
import app.galaxy.ButtonHandler;
import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import java.util.Vector;

public final class ItemMenu extends RoomObject
{
	private int itemId;
	private int selection;
	private int[] itemSlots;
	private Animation[] items;
	private int count;
	private String selectionText = "0";
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	private long startTime;
	private long duration;
	private boolean animating;
	private float posX;
	private float posY;
	private static Vector itemCache = new Vector();
	private static Vector itemRows = new Vector();

	public ItemMenu(int id, String caption, int itemId, int selection, float x, float y, int[] itemSlots,
			int[] itemIds, int[][] slotPositions)
	{
		this.mode = 2;
		this.id = id;
		this.caption = caption;
		this.itemId = itemId;
		this.selection = selection;
		setPosition(x, y);
		this.itemSlots = itemSlots;
		this.count = itemSlots.length;
		this.items = new Animation[this.count];
		for (int i = 0; i < this.count; i++)
		{
			this.items[i] = ResourceManager.getView(itemIds[i]);
			this.items[i].setPosition(slotPositions[i][0], slotPositions[i][1]);
			this.items[i].setIndex(i);
		}
	}

	public final void setPosition(float x, float y)
	{
		this.posX = x;
		this.posY = y;
		setOrigin((int) x, (int) y);
		this.animating = false;
		this.moving = false;
	}

	public final void selectItems(int[] item)
	{
		removeAllChildren();
		this.selectionText = "";
		for (int k = 0; k < item.length; k++)
		{
			if (k > 0)
			{
				this.selectionText = this.selectionText + " ";
			}
			this.selectionText = this.selectionText + item[k];
		}
		if (this.selectionText.length() == 0)
		{
			this.selectionText = "0";
		}
		int[] slots = indicesOf(item);
		if (slots != null)
		{
			for (int i = 0; i < slots.length; i++)
			{
				this.items[slots[i]].reset();
				addChild(this.items[slots[i]]);
				this.dirty = true;
			}
		}
		this.depth = findSelection(this.selectionText, "" + this.itemId);
		sortChildren();
	}

	private int[] indicesOf(int[] item)
	{
		Vector indices = new Vector();
		for (int i = 0; i < item.length; i++)
		{
			for (int j = 0; j < this.itemSlots.length; j++)
			{
				String v = String.valueOf(j);
				if ((this.itemSlots[j] != item[i]) || (indices.contains(v)))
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

	public final void setSelection(int selection)
	{
		this.selection = selection;
	}

	public final int getSelection()
	{
		return this.selection;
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
			if ((elapsed = System.currentTimeMillis() - this.startTime) >= this.duration)
			{
				this.posX = this.endX;
				this.posY = this.endY;
				this.animating = false;
				setOrigin((int) this.posX, (int) this.posY);
				return 2;
			}
			int newX = (int) (this.startX + (this.endX - this.startX) * elapsed / this.duration);
			int newY = (int) (this.startY + (this.endY - this.startY) * elapsed / this.duration);
			setOrigin(newX, newY);
		}
		int result;
		if ((result = super.update()) != 0)
		{
			return result;
		}
		return 0;
	}

	public final int getItemId()
	{
		return this.itemId;
	}

	public final Vector render(ItemList list)
	{
		int active = 0;
		if (GalaxyCanvas.currentRoomId() == this.selection)
		{
			active = 1;
		}
		int[] slots;
		if ((slots = findSlots(this.selectionText, "" + this.itemId)) != null)
		{
			ButtonHandler.populate(list, itemCache, this.itemId, slots, active);
		}
		return itemCache;
	}

	public static void store(int id, String key, String value)
	{
		ButtonHandler handler = new ButtonHandler(id, key, value);
		int idx;
		String handlerKey = handler.getKey();
		for (idx = 0; idx < itemCache.size(); idx++)
		{
			ButtonHandler existing;
			String existingKey = (existing = (ButtonHandler) itemCache.elementAt(idx)).getKey();
			if ((existing.getId() != id) || (!existingKey.equals(handlerKey)))
				continue;
			Midlet.sout("object. получили пункт который есть, обновим его = " + value);
			itemCache.removeElementAt(idx);
			break;
		}
		itemCache.addElement(handler);
	}

	public static void load(String text)
	{
		String[] parts = BoardData.split(text);
		String[] data = new String[4];
		int idx = 0;
		String key = "";
		String id = parts[idx++];
		data[0] = id;
		String sel = parts[idx++];
		data[1] = sel;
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
		itemRows.addElement(data);
	}

	private static int findSelection(String selection, String id)
	{
		for (int i = 0; i < itemRows.size(); i++)
		{
			String[] row;
			if (!(row = (String[]) itemRows.elementAt(i))[0].equals(id))
				continue;
			if (!row[2].equals(selection))
				continue;
			return BoardData.parseInt(row[1]);
		}
		return 0;
	}

	private static int[] findSlots(String selection, String id)
	{
		String slots = null;
		for (int i = 0; i < itemRows.size(); i++)
		{
			String[] row;
			if (!(row = (String[]) itemRows.elementAt(i))[0].equals(id))
				continue;
			if (!row[2].equals(selection))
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

	public static void remove(int id)
	{
		ButtonHandler.removeFor(id, itemCache);
	}

	public static void initStatics()
	{
		itemCache = new Vector();
		itemRows = new Vector();
	}

	static
	{
		Static.regClass(49);
		ItemMenu.initStatics();
	}
}
