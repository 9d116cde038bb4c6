/*
 * Keeps settings as strings in a private MIDP record store, one record per SettingsKeys slot. The
 * single instance loads all records into an array on first request. The getters and setValue use
 * only that array, and save writes all of it back. Each access to the store opens it, pads it and
 * closes it again.
 */
package pl.obrodex.ariadna.config;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import pl.obrodex.ariadna.util.Logger;

public class Config {
	private static final String RECORD_STORE_NAME = "Settings";
	private static final int READ_BUFFER_SIZE = 64;
	private static Config instance = null;

	private RecordStore recordStore;
	private String[] records;

	public static Config getInstance() {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	private Config() {
		openRecStore();
		readRecords();
		closeRecStore();
	}

	public void save() {
		openRecStore();
		if (records != null) {
			for (int i = 0; i < records.length; i++)
				writeRecord(i + 1, records[i]);
		}
		closeRecStore();
	}

	void openRecStore() {
		try {
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true, RecordStore.AUTHMODE_PRIVATE, true);
			// Array index i is record ID i + 1, and setRecord needs an ID that already exists. So
			// a new store gets seven empty records, with IDs 1 to 7.
			int diff = SettingsKeys.NUM_RECORDS - recordStore.getNumRecords();
			while (diff-- > 0)
				recordStore.addRecord(new byte[0], 0, 0);
		} catch (RecordStoreException e) {
			Logger.error(e);
		}
	}

	void deleteRecStore() {
		String[] locations = RecordStore.listRecordStores();
		if (locations != null) {
			try {
				RecordStore.deleteRecordStore(RECORD_STORE_NAME);
			} catch (RecordStoreException e) {
				Logger.error(e);
			}
		}
	}

	void closeRecStore() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			Logger.error(e);
		}
	}

	void writeRecord(int pos, String value) {
		if (value == null)
			value = "";
		byte[] rec = value.getBytes();
		try {
			recordStore.setRecord(pos, rec, 0, rec.length);
		} catch (RecordStoreException e) {
			Logger.error(e);
		}
	}

	void readRecords() {
		try {
			records = new String[recordStore.getNumRecords()];
			byte[] recData = new byte[READ_BUFFER_SIZE];
			int len;
			for (int i = 1; i <= records.length; i++) {
				// The 64-byte buffer is replaced only when a record is larger. The count that
				// getRecord returns bounds each string, so bytes left over from an earlier, longer
				// record are ignored.
				if (recordStore.getRecordSize(i) > recData.length)
					recData = new byte[recordStore.getRecordSize(i)];
				len = recordStore.getRecord(i, recData, 0);
				records[i - 1] = new String(recData, 0, len);
			}
		} catch (RecordStoreException e) {
			Logger.error(e);
		}
	}

	public void setValue(int pos, String value) {
		// Grows the array to pos + 1 and keeps the existing entries: length 7 and pos 9 give
		// length 10, with slots 7 and 8 null.
		if (records == null || records.length <= pos) {
			String[] r = new String[Math.max(pos + 1, records == null ? 0 : records.length)];
			if (records != null)
				for (int i = 0; i < records.length; i++)
					r[i] = records[i];
			records = r;
		}
		records[pos] = value;
	}

	public String getString(int pos) {
		if (records != null && records.length > pos)
			return records[pos];
		return null;
	}

	public int getInt(int pos) {
		String value = getString(pos);
		// Missing or empty values read as 0; any other non-numeric text makes parseInt throw.
		if (value == null || value.length() == 0)
			return 0;
		return Integer.parseInt(value);
	}

	public boolean getBoolean(int pos) {
		if ("true".equals(getString(pos)))
			return true;
		return false;
	}
}
