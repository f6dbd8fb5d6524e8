package app.galaxy;

import app.ItemList;
import app.Static;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One menu entry sent by the server for a room object (line): the object's id, the entry text
 * (key) and the action it stands for. The statics turn the entries of one object into rows of an
 * ItemList, each row carrying its entry as action.
 */
public final class ButtonHandler {
	private final int id;
	private final String key;
	private final String value;

	static {
		Static.regClass(35);
		cinitclone();
	}

	public ButtonHandler(int id, String key, String value) {
		this.id = id;
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public int getId() {
		return id;
	}

	public int getObjectId() {
		return getId();
	}

	/** record is a ChatItem item record: two header ints (count id, line id), then the slots */
	public static void addButtons(ItemList list, Vector entries, int id, int[] record, int active) {
		add(list, entries, id, record, 2);
	}

	/** slots is the plain slot list of an ItemMenu state */
	public static void populate(ItemList list, Vector entries, int id, int[] slots, int active) {
		add(list, entries, id, slots, 0);
	}

	/**
	 * For each slot in slots[first..], adds a row for the entry of object id at that position (0 for
	 * its first entry, in the order of entries).
	 */
	private static void add(ItemList list, Vector entries, int id, int[] slots, int first) {
		for (int s = first; s < slots.length; s++) {
			int n = 0;
			for (int i = 0; i < entries.size(); i++) {
				ButtonHandler b = (ButtonHandler) entries.elementAt(i);
				if (b.id == id && n++ == slots[s]) {
					list.appendItem(b.key, b.value).setAction(b);
					break;
				}
			}
		}
	}

	/** removes every entry of object id */
	public static void removeButtons(int id, Vector entries) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (((ButtonHandler) entries.elementAt(i)).id == id)
				entries.removeElementAt(i);
		}
	}

	public static void removeFor(int id, Vector entries) {
		removeButtons(id, entries);
	}

	public static String bytesToString(byte[] data, int off, int len) {
		try {
			return new String(data, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, off, len);
		}
	}

	public static void cinitclone() {
	}
}
