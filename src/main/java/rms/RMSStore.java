/*
 * Wraps one open MIDP RecordStore and maps each operation's exceptions to return values: 0 for
 * success, -3 when the store is full, -1 or -2 for other failures, and null or 0 for failed reads.
 * RMSManager opens the store before building this wrapper.
 */
package rms;

import com.welrevia.dev.infra.app.IStore;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RMSStore implements IStore  {
	
	private RecordStore m_recordStore;
	String m_name ; 
    public RMSStore(RecordStore recordStore,String name  ) { 
        m_recordStore = recordStore ; 
        m_name = name ;
    }	
    
	public int setRecord( int recordId, byte[] newData, int offset, int numBytes ) {
	try {
		m_recordStore.setRecord(recordId,newData,offset,numBytes);
	    return 0;
	} catch(RecordStoreFullException fe) {
		return -3;
	} catch(Exception e) {
	    return -2;
	}
	}
	
	public int closeRecordStore(  )   {
		try {
			m_recordStore.closeRecordStore();
		    return 0;
		} catch(RecordStoreNotFoundException fe) {
			return -1;
		} catch(Exception e) {
		    return -2;
		}
	}
	
	public int addRecord( byte[] data, int offset, int numBytes )     {
	try {
		 m_recordStore.addRecord(data,offset,numBytes);
			return 0;
		} catch(RecordStoreFullException fe) {
			return -3;
		} catch(Exception e) {
			return -2;
		}
    }
	
	/**
	 * The argument is used as a MIDP record ID, not a position; any failure, including an unknown
	 * ID, yields null.
	 */
	public byte[] getRecord( int index ) {
		try {
			return m_recordStore.getRecord(index);
		} catch(Exception e) {
			return null;
		}
		
	}
	
	/**
	 * A failure also returns 0, so callers cannot tell a missing record from an empty one.
	 */
	public int getRecordSize( int index ) {
		try {
			return m_recordStore.getRecordSize(index);
		} catch(Exception e) {
			return 0;
		}
	}
	
	public int getNumRecords()  {
		try {
			return m_recordStore.getNumRecords();
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * MIDP counts opens, so the store stays open until it has been closed as many times as it was
	 * opened; the exception thrown after the last close ends the loop with 0.
	 */
	public int forceCloseRecordStore( )   {
		// close repeatedly until the store reports it is no longer open
		try 	{
			while (true) {
				m_recordStore.closeRecordStore();
				Thread.sleep(50);
			} 
		}catch(RecordStoreNotOpenException fe) {
		    return 0; 
		} catch(Exception e) {
		    return -2;
		}
	}
}
