/*
 * Keeps one numeric value as a string in the MIDP record store named "thunder", creating the store
 * and seeding it with "1" when no readable record exists. Reads go through distillRecordStore,
 * which takes the first enumerated record, and compareRecordStore overwrites record 1 only when a
 * larger number arrives.
 */
package thunder.bolt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class thunderDB {
	private String thunderStr = "1";
	private int thunderNumeric = 0;
	private RecordStore recordStore = null;
	
	public thunderDB() {
		try {
			recordStore = RecordStore.openRecordStore("thunder", true);
		} catch (RecordStoreException e) {
		}
		// An empty store yields "" here, so the seed record is added; otherwise the stored text
		// replaces the default.
		if (distillRecordStore() == null || distillRecordStore().compareTo("") == 0) {
			addThunderRecord(thunderStr);
		} else
			thunderStr = distillRecordStore();
	}
	private String distillRecordStore() {
		String record = "";
		if (recordStore != null) {
			try {
				RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				for (int i = 1; i < 2; i++) {
					if (re.hasNextElement()) {
						record = new String(re.nextRecord());
						thunderNumeric = re.nextRecordId();
					}
				}
			} catch (Exception e) {
			}
		}
		// trim() drops the length prefix written by writeUTF
		return record.trim();
	}
	private void addThunderRecord(String inputString) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        DataOutputStream oStream = new DataOutputStream(bStream);

        try {
            oStream.writeUTF(inputString);
        } catch (Exception e) {
        }

        byte[] data = bStream.toByteArray();
        try {
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
        }
	}
	private void updateThunderRecord(String inputString) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		DataOutputStream oStream = new DataOutputStream(bStream);

		try {
			oStream.writeUTF(inputString);
		} catch (Exception e) {
		}

		byte[] data = bStream.toByteArray();
		try {
			// Record IDs start at 1, so this targets the record added first; if it is absent, the
			// exception is swallowed and nothing is saved.
			recordStore.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException e) {
		}
	}
	public String getRecordStoreData() {
		return distillRecordStore();
	}
	public boolean compareRecordStore(int inputPoint) {
		boolean ifUpdated = false;
		// A non-numeric stored value makes parseInt throw. For example, with "1" stored, an input
		// of 5 writes "5" and returns true, while an input of 1 changes nothing and returns false.
		if (inputPoint > Integer.parseInt(distillRecordStore())) {
			updateThunderRecord("" + inputPoint);
			distillRecordStore();
			ifUpdated = true;
		}
		return ifUpdated;
	}
}
