/*
 * Wraps the MIDP record store to read and write strings and raw bytes by record ID, plus a small
 * keyed list capped at five records. Strings are stored in DataOutputStream.writeUTF form, a
 * two-byte length followed by modified UTF-8, and are read back with readUTF. Each method opens
 * the named store, does its work and closes the store again. readString, readRecord,
 * readAllRecords, writeString and deleteStore swallow exceptions, while writeRecord and
 * addKeyedRecord pass them on through rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {
	public static String readString(String storeName, int recordID) {
		String text = null;
		try {
			byte[] data = readRecord(storeName, recordID);
			if (data != null) {
				text = fromUtfBytes(data);
			}
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Opens the store without creating it, so a missing store lands in the catch and returns null.
	 * A record that exists but holds zero bytes also reads as null, which makes the padding
	 * records from writeRecord look absent.
	 */
	public static byte[] readRecord(String storeName, int recordID) {
		byte[] readData = null;
		RecordStore rs = null;
		try {
			boolean found = false;

			rs = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			int curRID = recordID;
			while (re.hasNextElement()) {
				curRID = re.nextRecordId();
				if (curRID == recordID) {
					found = true;
					break;
				}
			}
			re.destroy();

			if (found) {
				readData = rs.getRecord(curRID);

				if (readData.length == 0) {
					readData = null;
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return readData;
	}

	public static void writeString(String storeName, int recordID, String value) {
		try {
			writeRecord(storeName, recordID, toUtfBytes(value));
		} catch (Exception ex) {
		}
	}

	public static void writeRecord(String storeName, int recordID, byte[] data) {
		try {
			boolean found = false;

			RecordStore rs = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// populate the recordstore with blank records as required
			byte[] empty = new byte[0];

			// Pads with empty records until the store holds recordID - 1 of them. On a fresh store
			// IDs count up from 1, so writing recordID 4 first adds IDs 1 to 3, and the data then
			// lands as ID 4.
			while (recordID > (rs.getNumRecords() + 1)) {
				rs.addRecord(empty, 0, empty.length);
			}

			// does the record already exist
			while (re.hasNextElement()) {
				if (re.nextRecordId() == recordID) {
					found = true;
					break;
				}
			}

			// An existing ID is overwritten in place. Otherwise the data is appended and takes the
			// next ID the store hands out.
			if (found) {
				rs.setRecord(recordID, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			re.destroy();

			rs.closeRecordStore();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Opens with create set, so deleting a store that does not exist still works. The store is
	 * closed first because MIDP will not delete a record store that is still open.
	 */
	public static void deleteStore(String storeName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs != null) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each record is a UTF string split on '|' and matched on field 1, so every stored record
	 * needs at least two fields. Records with the same key are removed before value is added. If
	 * more than five then remain, the lowest ID seen in the scan is deleted: with IDs 1 to 5 and
	 * no match, adding ID 6 leaves six records, so ID 1 goes.
	 */
	public static void addKeyedRecord(String storeName, String key, String value) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			int oldestRecord = -1;

			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();

				if (oldestRecord == -1 || recordId < oldestRecord)
					oldestRecord = recordId;

				String rec = fromUtfBytes(rs.getRecord(recordId));

				String[] fields = GraphicsUtil.split(rec, "|");

				if (fields[1].equals(key)) {
					rs.deleteRecord(recordId);
				}
			}

			byte[] data = toUtfBytes(value);
			rs.addRecord(data, 0, data.length);

			if (rs.getNumRecords() > 5) {
				if (oldestRecord != -1) {
					rs.deleteRecord(oldestRecord);
				}
			}

			rs.closeRecordStore();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns each record split on '|' as a String[], in enumeration order. The store is created
	 * if it is missing, and on an error the records read so far are returned.
	 */
	public static Vector readAllRecords(String storeName) {
		Vector data = new Vector();

		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			while (re.hasNextElement()) {
				String rec = fromUtfBytes(re.nextRecord());
				String[] fields = GraphicsUtil.split(rec, "|");
				data.addElement(fields);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
		}

		return data;
	}

	private static byte[] toUtfBytes(String str) {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bs);

			os.writeUTF(str);

			byte[] result = bs.toByteArray();

			bs.close();
			os.close();

			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static String fromUtfBytes(byte[] bytes) {
		try {
			ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
			DataInputStream is = new DataInputStream(bs);

			String result = is.readUTF();

			is.close();
			bs.close();

			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Passes a checked exception on to the caller without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is,
		// checked or not. The RuntimeException return type only lets callers write throw
		// rethrow(t), so the compiler sees that path end.
		throw (T) thrown;
	}
}
