import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps one byte array under each name, in a record store of that name.
 */
final class SingleItemDB {

	/**
	 * Returns the stored bytes, or null when nothing is stored under the name.
	 */
	static byte[] load(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) { MenuScreen.debug += "Exception loading " + name + ": " + e.toString() + "\n"; }
		return null;
	}

	/**
	 * Replaces what is stored under the name. A new store numbers its first record 1.
	 */
	static void save(String name, byte[] data) {
		delete(name);
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) { MenuScreen.debug += "Exception saving " + name + ": " + e.toString() + "\n"; }
	}

	static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) { MenuScreen.debug += "Exception deleting " + name + ": " + e.toString() + "\n"; }
	}
}
