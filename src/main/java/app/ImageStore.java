/*
 * Keeps the application's data in the device record store, with one record (ID 1) per store.
 * Galaxy, addons, skin and smile data each sit in a fixed named store. Images live in stores
 * "RMSIMG" plus slot index plus one. The keys vector maps each slot to its key, and the timestamps
 * vector, kept the same length, holds each slot's last use in milliseconds as a string. Deleted
 * slots hold "#" so later slots keep their store numbers and new images can reuse them. Changes to
 * the key index are written to "RMSIMG_KEYS" after a quiet delay through processPending, and
 * temporary images use separate "RMSIMG_TMP" stores indexed by tempKeys.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.galaxy.Midlet;

public final class ImageStore {

	/**
	 * Number of slots holding a real key rather than "#": raised by loadKeys and saveImage for new
	 * keys, lowered on each deletion.
	 */
	public static int imageCount;

	/** accessed from multiple threads */
	private static Vector keys;

	/** accessed from multiple threads */
	private static Vector timestamps;

	/**
	 * Set when the in-memory key index differs from what is stored; cleared only by a successful
	 * saveKeys, so a failed write stays pending.
	 */
	public static boolean dirty;

	/**
	 * Reset on every image save or load, so processPending waits for saveDelay of quiet before
	 * writing.
	 */
	public static long lastSaveTime;

	public static long saveDelay;

	/**
	 * Temp image keys; the key at index i lives in store "RMSIMG_TMP" plus i plus one, and the
	 * list is guarded by its own lock.
	 */
	private static Vector tempKeys;

	/**
	 * Opens each store with create set and closes it at once, so later opens with create off
	 * (getSpaceAvailable, saveKeys, readRecord) find it. The vectors already exist from the static
	 * initializer when loadKeys fills them, and any failure here is swallowed.
	 */
	public ImageStore() {
		try {
			RecordStore galaxyStore = lib.RecordStore.openRecordStore("GALAXYRMS", true);
			galaxyStore.closeRecordStore();

			RecordStore addonsStore = lib.RecordStore.openRecordStore("GALAXYRMS2", true);
			addonsStore.closeRecordStore();

			RecordStore skinStore = lib.RecordStore.openRecordStore("SKIN", true);
			skinStore.closeRecordStore();

			RecordStore keysStore = lib.RecordStore
					.openRecordStore("RMSIMG_KEYS", true);
			keysStore.closeRecordStore();

			RecordStore smilesStore = lib.RecordStore.openRecordStore("SMILE_STATUSES",
					true);
			smilesStore.closeRecordStore();

			loadKeys();
			trimOldImages();
		} catch (Exception e) {
		}
	}

	public static int getGalaxySpaceAvailable() {
		return getSpaceAvailable("GALAXYRMS");
	}

	/**
	 * Returns 0 when the store cannot be opened, which callers read the same as having no space.
	 */
	private static int getSpaceAvailable(String id) {
		int size = 0;
		try {
			RecordStore store = lib.RecordStore.openRecordStore(id, false);
			size = store.getSizeAvailable();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return size;
	}

	public static boolean saveGalaxy(byte[] data) {
		return saveRecord("GALAXYRMS", data);
	}

	public static byte[] loadGalaxy() {
		return readRecord("GALAXYRMS");
	}

	public static boolean saveAddons(byte[] data) {
		return saveRecord("GALAXYRMS2", data);
	}

	public static byte[] loadAddons() {
		return readRecord("GALAXYRMS2");
	}

	public static boolean saveSkin(byte[] data) {
		return saveRecord("SKIN", data);
	}

	public static byte[] loadSkin() {
		return readRecord("SKIN");
	}

	/**
	 * Converts the keys Vector to a byte[].
	 */
	private static byte[] serializeKeys() {
		// Record layout: save time (long), slot count (int), then per slot its key (UTF, "#"
		// included so positions survive) and timestamp (long). Callers hold the keys lock. On
		// failure this returns null, and then bytes.length in saveKeys throws and is caught as a
		// failed save.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);

		byte[] bytes = null;
		int keyCount = keys.size();

		try {
			daos.writeLong(System.currentTimeMillis());
			daos.writeInt(keyCount);

			for (int i = 0; i < keyCount; i++) {
				daos.writeUTF((String) keys.elementAt(i));
				daos.writeLong(Long.parseLong((String) timestamps
						.elementAt(i)));
			}

			daos.flush();
			bytes = baos.toByteArray();
			daos.close();
			baos.close();
		} catch (Exception e) {
		}

		return bytes;
	}

	public static boolean processPending() {
		// Writes only when something changed and saveDelay has passed since the last save or load,
		// e.g. with a 5000 ms delay an image saved at t=1000 is indexed on the first call at or
		// after t=6000.
		if (dirty && (System.currentTimeMillis() - lastSaveTime) >= saveDelay) {
			saveKeys();
			lastSaveTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Saves the keys Vector to recordstore "RMSIMG_KEYS".
	 */
	public static boolean saveKeys() {
		boolean success = true;
		RecordStore rmsStore = null;
		try {
			byte[] bytes;
			synchronized (keys) {
				bytes = serializeKeys();
			}
			// Opened without create, relying on the constructor having made the store.
			rmsStore = lib.RecordStore.openRecordStore("RMSIMG_KEYS", false);
			int recordCount = rmsStore.getNumRecords();
			if (recordCount == 0) {
				rmsStore.addRecord(bytes, 0, bytes.length);
			} else {
				rmsStore.setRecord(1, bytes, 0, bytes.length);
			}
			rmsStore.closeRecordStore();
		} catch (Exception e) {
			success = false;
			closeStore(rmsStore);
		}

		dirty = !success;

		return success;
	}

	/**
	 * Loads the keys Vector from recordstore "RMSIMG_KEYS".
	 */
	private static boolean loadKeys() {
		byte[] bytes = readRecord("RMSIMG_KEYS");
		if (bytes == null)
			return false;
		boolean success = true;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dais = new DataInputStream(bais);
		try {
			// save time, not used
			dais.readLong();
			int keyCount = dais.readInt();

			// Entries are appended to the vectors, which start empty from the static initializer.
			// A bad entry marks the load failed and the loop goes on to the next one.
			for (int i = 0; i < keyCount; i++) {
				try {
					String key = dais.readUTF();
					long time = dais.readLong();

					keys.addElement(key);
					timestamps.addElement(String.valueOf(time));

					if (!key.equals("#"))
						imageCount++;
				} catch (Exception e) {
					success = false;
				}
			}
			dais.close();
			bais.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Runs only when the galaxy store has 1,500,000 bytes or less free. Passes go from age 7 days
	 * down to 0 days, each deleting up to 30 images last used more than that many days ago (age 7
	 * gives a cutoff of 604,800,000 ms). It stops once 30 images are removed in total or more than
	 * 50000 bytes are free. Age 0 removes anything older than now.
	 */
	private static void trimOldImages() {
		if (keys.isEmpty())
			return;
		int enoughSpace = 1500000;

		if (getSpaceAvailable("GALAXYRMS") > enoughSpace)
			return;

		// delete images older than 7 days, then progressively younger ones
		int totalRemoved = 0;
		int maxTotalRemoved = 30;
		for (int age = 7; age >= 0; age--) {
			long oldAge = age * 86400000L;
			int passRemoved = 0;
			int maxPassRemoved = 30;
			int totalKeys = keys.size();
			long now = System.currentTimeMillis();
			for (int n = 0; n < totalKeys; n++) {
				String key = (String) keys.elementAt(n);
				// Slots already freed, including ones freed by an earlier pass, are skipped.
				if (!key.equals("#")) {
					if (now > Long.parseLong((String) timestamps
							.elementAt(n)) + oldAge) {
						deleteImage(key, false);
						passRemoved++;
					}
					if (passRemoved == maxPassRemoved)
						break;
				}
			}

			totalRemoved += passRemoved;
			if (totalRemoved >= maxTotalRemoved)
				break;
			if (getSpaceAvailable("GALAXYRMS") > 50000)
				break;
		}

		// deleteImage does not mark the index dirty, so the trimmed index is written here
		// directly.
		if (totalRemoved > 0)
			saveKeys();
	}

	/**
	 * Deletes stores numbered 1 to the list size, ignoring ones that no longer exist, then empties
	 * the list so numbering restarts at 1.
	 */
	public static void clearTemp() {
		synchronized (tempKeys) {
			int count = tempKeys.size();

			for (int i = 0; i < count; i++) {
				String id = "RMSIMG_TMP" + (i + 1);
				try {
					lib.RecordStore.deleteRecordStore(id);
				} catch (Exception e) {
				}
			}

			tempKeys.removeAllElements();
		}
	}

	/**
	 * Keys starting with "img_jar_" are never deleted. The slot becomes "#" so saveImage can reuse
	 * it, but its timestamp stays. The count drops even if the store deletion then fails, and the
	 * caller must persist the index.
	 */
	private static boolean deleteImage(String key, boolean temp) {
		if (key.startsWith("img_jar_"))
			return false;
		boolean success = true;
		int n = 0;
		synchronized (keys) {
			n = keys.indexOf(key);
			if (n < 0) {
				return false;
			}
			keys.setElementAt("#", n);
			--imageCount;
			n += 1;
		}
		try {
			lib.RecordStore.deleteRecordStore("RMSIMG" + n);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Frees every slot except "img_jar_" keys and slots already "#". Only trailing "#" slots are
	 * then removed from both vectors, since removing inner ones would shift later slots away from
	 * their store numbers. For example [a, img_jar_x, b] becomes [#, img_jar_x, #] and then [#,
	 * img_jar_x].
	 */
	public static boolean deleteAllImages() {
		boolean success = true;
		synchronized (keys) {
			int size = keys.size();
			for (int n = 0; n < size; n++) {
				String key = (String) keys.elementAt(n);
				int recordNumber = n + 1;
				if (!key.startsWith("img_jar_") && !key.startsWith("#")) {
					try {
						keys.setElementAt("#", n);
						lib.RecordStore.deleteRecordStore("RMSIMG" + recordNumber);
						--imageCount;
					} catch (Exception e) {
						success = false;
					}
				}
			}

			// get rid of extra "#" at tail
			for (int i = size - 1; i >= 0; i--) {
				String key = (String) keys.elementAt(i);
				if (key.startsWith("#")) {
					keys.removeElementAt(i);
					timestamps.removeElementAt(i);
				} else
					break;
			}

			saveKeys();
		}

		return success;
	}

	/**
	 * Same freeing and tail trimming as deleteAllImages, but for keys with the given prefix, and
	 * without sparing "img_jar_" keys.
	 */
	public static boolean deleteImagesWithPrefix(String prefix) {
		boolean success = true;
		synchronized (keys) {
			int size = keys.size();
			for (int n = 0; n < size; n++) {
				String key = (String) keys.elementAt(n);
				int recordNumber = n + 1;
				if (key.startsWith(prefix)) {
					try {
						keys.setElementAt("#", n);
						lib.RecordStore.deleteRecordStore("RMSIMG" + recordNumber);
						--imageCount;
					} catch (Exception e) {
						success = false;
					}
				}
			}

			// get rid of extra "#" at tail
			for (int i = size - 1; i >= 0; i--) {
				String key = (String) keys.elementAt(i);
				if (key.startsWith("#")) {
					keys.removeElementAt(i);
					timestamps.removeElementAt(i);
				} else
					break;
			}

			saveKeys();
		}

		return success;
	}

	public static int mixKey(char[] chars, int[] values, int n) {

		int num = values.length << 2;
		for (int i = 0; i < num; i++) {
			int x = i % values.length;
			int y = Math.abs(i * values[x] + values[x]) % values.length;
			boolean ok = ItemPanel.closeEnough(chars[x], chars[y],
					values.length);
			if (!ok) {
				values[(x + y) / 2]++;
				values[x] += chars[y];
				values[y] += chars[x];
				n++;
			}
		}

		return n;
	}

	/**
	 * A known key overwrites its own store. A new key takes the next index and is listed only
	 * after its store write succeeds, so list positions and store numbers stay aligned.
	 */
	public static boolean saveTemp(String key, byte[] image) {
		int n = 0;
		boolean isNew = false;

		boolean success;
		synchronized (tempKeys) {
			n = tempKeys.indexOf(key);
			if (n < 0) {
				n = tempKeys.size();
				isNew = true;
			}

			String id = "RMSIMG_TMP" + (n + 1);
			success = saveRecord(id, image);

			if (isNew && success) {
				tempKeys.addElement(key);
			}
		}

		return success;
	}

	/**
	 * Picks the key's existing slot, else the first "#" slot, else a new slot at the end. With
	 * keys [a, #, b] a new key c goes to slot 1 and store "RMSIMG2". The write happens under the
	 * keys lock so no other thread can take the slot meanwhile. On failure the vectors are left as
	 * they were.
	 */
	public static boolean saveImage(String key, byte[] image) {
		if (image == null)
			return false;
		int n = 0;
		boolean isNew = false, noFreeSlot = false;

		synchronized (keys) {
			n = keys.indexOf(key);
			if (n < 0) {
				isNew = true;
				n = keys.indexOf("#");
				if (n < 0) {
					n = keys.size();
					noFreeSlot = true;
				}
			}

			String id = "" + (n + 1);

			boolean success = saveRecord("RMSIMG" + id, image);
			if (!success)
				return false;

			if (isNew) {
				if (!noFreeSlot) {
					keys.setElementAt(key, n);
					timestamps.setElementAt(""
							+ System.currentTimeMillis(), n);
				} else {
					keys.addElement(key);
					timestamps.addElement("" + System.currentTimeMillis());
				}
				++imageCount;
			} else
				timestamps
						.setElementAt("" + System.currentTimeMillis(), n);
			// The changed index is saved later by processPending rather than on every image.
			dirty = true;
			lastSaveTime = System.currentTimeMillis();
		}

		Midlet.sout("rms. save image: " + key);

		return true;
	}

	/**
	 * Returns null for an unknown key or an unreadable store. An exception from Image.createImage
	 * on bad bytes is not caught here.
	 */
	public static Tile loadTempImage(String key) {
		int n = 0;

		synchronized (tempKeys) {
			n = tempKeys.indexOf(key);
		}

		if (n < 0)
			return null;

		Tile tile = null;
		String id = "RMSIMG_TMP" + (n + 1);
		byte[] bytes = readRecord(id);
		if (bytes != null) {
			Image image = Image.createImage(bytes, 0, bytes.length);
			tile = new Tile(key, 2);
			tile.setImage(image);
		}

		return tile;
	}

	/**
	 * Loading also refreshes the slot's timestamp, so recently shown images survive trimOldImages
	 * longer.
	 */
	public static Tile loadImage(String key) {
		int n = 0;

		synchronized (keys) {
			n = keys.indexOf(key);
		}

		if (n < 0)
			return null;

		Tile tile = null;
		byte[] bytes = readRecord("RMSIMG" + (n + 1));
		if (bytes != null) {
			Image image = Image.createImage(bytes, 0, bytes.length);
			tile = new Tile(key, 2);
			tile.setImage(image);

			Midlet.sout("rms. load image: " + key);

			// The index is looked up again because the slot may have been freed or reused while
			// the record was read outside the lock.
			synchronized (keys) {
				if ((n = keys.indexOf(key)) >= 0)
					timestamps.setElementAt("" + System.currentTimeMillis(),
							n);
			}
			dirty = true;
			lastSaveTime = System.currentTimeMillis();
		}

		return tile;
	}

	private static void closeStore(RecordStore store) {
		if (store == null)
			return;
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves data in a recordstore and closes it.
	 */
	private static boolean saveRecord(String id, byte[] data) {
		boolean success = true;
		RecordStore store = null;
		try {
			store = lib.RecordStore.openRecordStore(id, true);
			int recordCount = store.getNumRecords();
			if (recordCount == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			closeStore(store);
			success = false;
		}
		return success;
	}

	/**
	 * Loads first (and presumably single) record from recordstore, or returns
	 * null if failed.
	 */
	private static byte[] readRecord(String recordStoreName) {
		// Yields null when the store is missing or empty, or on any error.
		byte[] data = null;
		try {
			RecordStore rmsStore = lib.RecordStore.openRecordStore(
					recordStoreName, false);
			if (rmsStore.getNumRecords() > 0)
				data = rmsStore.getRecord(1);
			rmsStore.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	public static boolean saveSmiles(byte[] data) {
		return saveRecord("SMILE_STATUSES", data);
	}

	public static byte[] loadSmiles() {
		return readRecord("SMILE_STATUSES");
	}

	/**
	 * Uses the same 50000-byte threshold at which trimOldImages stops deleting.
	 */
	public static boolean hasSpace() {
		int spaceRemain = getSpaceAvailable("GALAXYRMS");
		if (spaceRemain > 50000)
			return true;
		return false;
	}

	/**
	 * Resets the shared state: empty key, timestamp and temp lists and a 5000 ms save delay.
	 */
	public static void cinitclone() {
		keys = new Vector();
		timestamps = new Vector();
		saveDelay = 5000;
		tempKeys = new Vector();
	}

	static {
		Static.regClass(23);
		cinitclone();
	}

}
