/*
 * Checks that RecordWriter leaves its bytes in the store named by Record.nameFor, as one record
 * per key made of the key from Record.keyFor followed by the data, and that writing a key again
 * replaces its bytes.
 */
package b;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import maya.Emulator;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordWriterTest {

	@BeforeClass
	public static void launch() throws Exception {
		Emulator.start();
	}

	// Reads what the store named by the mode keeps under the key, as any reader of the store would.
	private static byte[] read(int mode, String key) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(Record.nameFor(mode), false);
		try {
			byte[] found = null;
			for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
				// Each record opens with its key as a UTF string, and whatever follows it is
				// returned as the data.
				if (in.readUTF().equals(Record.keyFor(mode, key))) {
					assertNull("one record per key", found);
					found = new byte[in.available()];
					in.readFully(found);
				}
			}
			return found;
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Writes 17 bytes: 1, then 0x0203 as 2 and 3, the int as four bytes high first, the long as 8
	 * to 15, and elements 1 and 2 of the array, which are 17 and 18.
	 */
	private static void write(int mode, String key, int v) throws Exception {
		RecordWriter w = RecordWriter.create(mode, key);
		w.writeByte(1);
		w.writeShort(0x0203);
		w.writeInt(v);
		w.writeLong(0x08090A0B0C0D0E0FL);
		w.write(new byte[] { 16, 17, 18 }, 1, 2);
		w.close();
	}

	@Test
	public void closeLeavesTheWrittenBytesInTheRecordStore() throws Exception {
		write(7, "page", 0x04050607);
		write(7, "other", 0x14151617);
		// Mode and key each keep records apart: 7/page, 7/other and 8/page differ only in the
		// int's four bytes.
		write(8, "page", 0x24252627);

		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18 }, read(7, "page"));
		assertArrayEquals(new byte[] { 1, 2, 3, 0x14, 0x15, 0x16, 0x17, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18 },
				read(7, "other"));
		assertArrayEquals(new byte[] { 1, 2, 3, 0x24, 0x25, 0x26, 0x27, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18 },
				read(8, "page"));
	}

	@Test
	public void writingAKeyAgainReplacesItsBytes() throws Exception {
		write(9, "page", 0x04050607);
		write(9, "page", 0x34353637);

		assertArrayEquals(new byte[] { 1, 2, 3, 0x34, 0x35, 0x36, 0x37, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18 },
				read(9, "page"));
	}
}
