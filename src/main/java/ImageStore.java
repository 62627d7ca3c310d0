/*
 * Stores raw image bytes as records in one record store. Each method opens the store, does one
 * operation and closes it again, so no open handle outlives a call. Failures are printed and
 * turned into a neutral result: 0 for sizes and IDs, null for bytes, and nothing for deletes. Only
 * addImage reports failure to its caller, by throwing.
 */
import javax.microedition.rms.RecordStore;

public final class ImageStore {

	private RecordStore store;

	/**
	 * Passing true creates the store when it is missing. If opening fails, the field keeps its
	 * previous value and the next store call throws into the caller's catch.
	 */
	private void openStore() {
		try {
			store = RecordStore.openRecordStore("MyPhoto5Bg", true);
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
			System.out
					.println((new StringBuffer("error delete record :"))
							.append(exception).toString());
			// Closes again on failure so that an open made by this call is balanced. If the open
			// itself failed, this close throws and is ignored.
			try {
				store.closeRecordStore();
			} catch (Exception exception1) {
			}
		}
	}

	public final int getAvailableSize() {
		int sizeAvailable = 0;
		try {
			openStore();
			sizeAvailable = store.getSizeAvailable();
			store.closeRecordStore();
		} catch (Exception exception1) {
			System.out.println((new StringBuffer("error size available :"))
					.append(exception1).toString());
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		return sizeAvailable;
	}

	public final int addImage(byte image[]) throws Exception {
		int recordID = 0;
		try {
			openStore();
			recordID = store.addRecord(image, 0, image.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			System.out.println((new StringBuffer(
					"error store image rms record :"))
					.append(exception).append(" ").append(image.length)
					.toString());
			try {
				store.closeRecordStore();
			} catch (Exception exception1) {
			}

			// Rethrown so that saveImage skips writing an index entry for an image that was not
			// stored.
			throw new Exception((new StringBuffer("Error store image:"))
					.append(exception).toString());
		}
		return recordID;
	}

	/**
	 * Returns null when the store is empty, when the ID was deleted or never existed, or when any
	 * other error occurs. The slide show relies on null to skip gaps in the IDs.
	 */
	public final byte[] getImage(int recordID) {
		byte bytes[] = null;
		try {
			openStore();
			if (store.getNumRecords() == 0) {
				System.out.println("Image rms no record");

				store.closeRecordStore();
				return null;
			}
			bytes = store.getRecord(recordID);
			store.closeRecordStore();
		} catch (Exception exception1) {
			System.out.println((new StringBuffer("Error get image rms record:"))
					.append(exception1).append("[").append(recordID).append(
							"]").toString());
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		return bytes;
	}

	public final int getNextRecordId() {
		try {
			openStore();
			// This is the ID the next added record would get, one more than the highest ID used so
			// far.
			int nextRecordId = store.getNextRecordID();
			store.closeRecordStore();
			return nextRecordId;
		} catch (Exception exception1) {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		return 0;
	}
}
