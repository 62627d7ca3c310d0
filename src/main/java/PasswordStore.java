/*
 * Keeps one password string in the record store "Pwd5" as a single record, left-padded with spaces
 * to ten characters, and reads it back trimmed into the public password field. savePassword
 * deletes the whole store before adding, so the new record is the only one and gets ID 1, which
 * loadPassword reads.
 */
import javax.microedition.rms.RecordStore;

public final class PasswordStore {
	
	private RecordStore recordStore;
	public String password="";
	public PasswordStore() {
		
	}
	public final void savePassword(){
		// For example "abc" becomes seven spaces plus "abc"; longer text is kept whole, but
		// loading keeps only its first ten characters.
		String newStr=padLeft(this.password,10);
		byte[] rec = newStr.getBytes();

		try{
			RecordStore.deleteRecordStore("Pwd5");
		}catch(Exception ex){}
		try {
			this.openRecordStore();
	     // store the padded password as the only record
			recordStore.addRecord(rec, 0, rec.length);
			recordStore.closeRecordStore();
	 } catch (Exception ex) {
	     System.out.println("error store pwd record :"+ex);
	     try{ recordStore.closeRecordStore(); }catch(Exception ex2){}
	 }
	}
	public final boolean loadPassword(){
		byte[] rd;
		String rs;
		try {
			this.openRecordStore();
			if (recordStore.getNumRecords() == 0) {
				System.out.println("Pwd rms no record");
				recordStore.closeRecordStore();
				return false;
			} else {
				rd = recordStore.getRecord(1);
				rs = new String(rd, 0, rd.length);
				System.out.println("get rms record");
				this.password=rs.substring(0, 10).trim();
				recordStore.closeRecordStore();
				return true;
			}
		} catch (Exception ex) {
			System.out.println("Error get rms record:"+ex+"[0]");
			try{ recordStore.closeRecordStore(); }catch(Exception ex2){}
			return false;
		}
	}
	private void openRecordStore() {
		try {
	    // On failure recordStore keeps its earlier value, so the caller's next call throws into
	    // its own catch.
	    recordStore = RecordStore.openRecordStore("Pwd5", true);
		} catch (Exception ex) {
		System.out.println("Error open Pwd recordstore: "+ex);
		}
	}
	private String padLeft(String str,int len){
		String st= str+"";
		int l= st.length();
		if(l>len){
			System.out.println("Error Right, length is exist margin.");
			return st;
		}
		// ll is never negative here, since the longer case returned above.
		int ll=len-st.length();
		return spaces(ll)+st;
	}
	private String spaces(int len){
		String s="";
		for(int i=0;i<len;i++){
			s+=" ";
		}
		return s;
	}

}
