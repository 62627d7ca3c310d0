/*
 * Keeps the list of stored images as text records, one per image, each holding the image name and
 * its record ID in the form name,ID/. readEntries joins all surviving records into one string,
 * such as cat,3/dog,5/, which the caller splits on the slash and the comma. Every method opens and
 * closes the store per call and turns failures into empty or false results.
 */
import javax.microedition.rms.RecordStore;

public final class IndexStore {

	private RecordStore store;

	private void openStore() {
		try {
			store = RecordStore.openRecordStore("MyPhoto5", true);
		} catch (Exception exception) {
			System.out
					.println((new StringBuffer("Error open rms recordstore: "))
							.append(exception).toString());
		}
	}

	public final void deleteRecord(int recordID) {
		try {
			openStore();
			store.deleteRecord(recordID);
			store.closeRecordStore();
		} catch (Exception exception) {
			try {
				store.closeRecordStore();
			} catch (Exception exception1) {
			}
		}
	}

	public final void addEntry(String imageName, int recordID) {
		String entry = (new StringBuffer()).append(imageName).append(",")
				.append(recordID).append("/").toString();
		byte bytes[] = entry.getBytes();
		try {
			openStore();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println((new StringBuffer("error store rms record :"))
					.append(exception).toString());
			try {
				store.closeRecordStore();
			} catch (Exception exception1) {
			}
		}
	}

	public final String readEntries() {
		String entries = "";
		try {
			openStore();
			if (store.getNumRecords() == 0) {
				System.out.println("Rms no record");
				store.closeRecordStore();
				return "";
			}

			// Record IDs from 1 up to the next ID cover every record ever added. A deleted ID
			// makes getRecord throw; the inner catch then closes and reopens the store, so the
			// scan continues with the next ID while opens and closes stay paired.
			for (int index = 1; index < store.getNextRecordID(); index++) {
				try {
					// getRecord returns null for a record with no data, and such a record is
					// skipped.
					if (store.getRecord(index) != null) {
						byte bytes[] = store.getRecord(index);
						String record = new String(bytes, 0, bytes.length);
						entries = (new StringBuffer()).append(entries).append(
								record).toString();
					}
				} catch (Exception exception1) {
					store.closeRecordStore();
					openStore();
				}
			}
			store.closeRecordStore();
		} catch (Exception exception2) {
			System.out.println((new StringBuffer("Error get rms record:"))
					.append(exception2).toString());
			try {
				store.closeRecordStore();
			} catch (Exception exception3) {
			}
			return "";
		}
		return entries;
	}

	/**
	 * True when at least two index records exist; false when there are fewer or when any error
	 * occurs.
	 */
	public final boolean hasTwoRecords() {
		try {
			openStore();
			if (store.getNumRecords() < 2) {
				System.out.println("has less then two records.");

				store.closeRecordStore();
				return false;
			}
			store.closeRecordStore();
		} catch (Exception exception1) {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
			return false;
		}
		return true;
	}
}
