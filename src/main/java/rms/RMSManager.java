/*
 * Adapts the MIDP record store API to the app's store interface, wrapping each opened RecordStore
 * in an RMSStore and turning exceptions into null or status codes.
 */
package rms;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import javax.microedition.rms.RecordStore;

public class RMSManager implements IStoreManager   {
    public IStore openRecordStore(String name,boolean create ) {
	try {
		RecordStore recordStore = RecordStore.openRecordStore(name, create);
		return	new RMSStore(recordStore,name);
	} catch(Exception e) {
		return null;
	}
    }
    
    /**
     * Returns 0 on success and -2 on any failure, including a store that does not exist.
     */
    public int deleteRecordStore(String name) {
    	try {
    		RecordStore.deleteRecordStore(name);
    		return 0;
    	} catch(Exception e) {
    		return -2;
    	}
    }
    
    public String[] listRecordStores() {
    	return RecordStore.listRecordStores(); 
    }
}
