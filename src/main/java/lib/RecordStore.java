/*
 * Static wrappers that pass opening and deleting a named record store straight to
 * javax.microedition.rms.RecordStore, with the same arguments and exceptions.
 */
package lib;

import javax.microedition.rms.RecordStoreException;

public class RecordStore {

	public static javax.microedition.rms.RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		return javax.microedition.rms.RecordStore.openRecordStore(name, createIfNecessary);
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}
}
