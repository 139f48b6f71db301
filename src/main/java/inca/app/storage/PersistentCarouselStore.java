/*
 * Persists the base carousel store's map of opened widgets per carousel into a record store named
 * "carousel_store", so it survives restarts. The three overridden mutators delegate to the base
 * class and then mark the data dirty. save writes only while dirty: a version int goes to record 1
 * and the serialized map to record 2. load reads the version first and then decodes record 2 in
 * the matching layout.
 */
package inca.app.storage;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dalranor.carousel.CarouselStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/*
 * cached carousels info
 */
public class PersistentCarouselStore extends CarouselStore
{
        /**
         * Supplies the record store that both save and load open by name.
         */
        private IStoreManager m_storeManager;

	/**
	 * Dirty flag: set by each mutator and by a failed save, and cleared while the map is locked
	 * during serialization.
	 */
	private boolean m_needSave = false;
	
	////////////////////////////////////////
	public PersistentCarouselStore(IStoreManager storeManager)
	{
		super();
        m_storeManager = storeManager;
	}
	
	/////////////////////////////////////////////
	public void setSingleOpened(String carouselName , String widgetName)
	{
		super.setSingleOpened(carouselName, widgetName);
		
		m_needSave = true;
	}
	
	////////////////////////////////////////////
	public void addOpened(String carouselName , String widgetName)
	{
		super.addOpened(carouselName, widgetName);
		
		m_needSave = true;
	}

	////////////////////////////////////////////////////
	public void removeAllOpened(String carouselName , boolean removeCurrent)
	{
		super.removeAllOpened(carouselName, removeCurrent);
		
		m_needSave = true;
	}

	///////////////////////////////
	public boolean save()
	{
		boolean saved = false;
		
		if (m_needSave)
		{
			IStore recordStore = null;
			try
			{
				recordStore = m_storeManager.openRecordStore("carousel_store", true);
				
				// setRecord below overwrites records 1 and 2, so a fresh store first gets two
				// empty records to overwrite.
				if (recordStore.getNumRecords() == 0)
				{
					//create two records if the record store is empty
					recordStore.addRecord(null , 0 , 0);
					recordStore.addRecord(null , 0 , 0);
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				
				//write version			
				out.writeInt(1);
				
				byte[] data = baos.toByteArray();
				// Record 1 holds only the format version; load reads it to pick a decoder for
				// record 2.
				recordStore.setRecord(1,data,0,data.length);
				out.close();
		
				//write the widgets
				baos = new ByteArrayOutputStream();
				out = new DataOutputStream(baos);
					
				// Holding the lock makes the count written first match the entries enumerated
				// after it. Example: carousels A with widgets x and y, and B with none, write 2,
				// "A", 2, "x", "y", "B", 0.
				synchronized (m_openedWidgets) 
				{
					//write number of carousels
					int numOfCarousels = m_openedWidgets.size();
					out.writeInt(numOfCarousels);
					
					Enumeration keys = m_openedWidgets.keys();
					while (keys.hasMoreElements()) //carousel name
					{
						String carouselName = (String)keys.nextElement();
						out.writeUTF(carouselName);

						//get widgets (by carousel name)
						Vector widgets = (Vector)m_openedWidgets.get(carouselName);
						
						//write number of widgets per carousel
						int numOfWidgets = widgets.size();
						out.writeInt(numOfWidgets);
						
						for (int i = 0; i < numOfWidgets; i++)
						{
							out.writeUTF((String)widgets.elementAt(i));
						}
					}
					
					//sync what is in the store with the changes in the store 
					m_needSave = false;
				}
				
				data = baos.toByteArray();
				recordStore.setRecord(2,data , 0 , data.length);
				out.close();

				recordStore.closeRecordStore();
				recordStore = null;
				saved = true;
			}
			catch(Exception e)
			{
				// A failure after the flag was cleared, such as in the second setRecord, marks the
				// data dirty again so a later save retries.
				m_needSave = true;
			}
			finally
			{
				// Success nulls the reference after closing, so this closes the store only when an
				// exception skipped that close.
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
		}
		
		return saved;
	}

	/////////////////////////
	public void load()
	{	
		IStore recordStore = null;
		try
		{
			// Passing false does not create the store, so when it is missing the in-memory map is
			// left as it is.
			recordStore = m_storeManager.openRecordStore("carousel_store", false);
			if (null == recordStore)  //if don't exist (null)
				return;

			byte[] data = recordStore.getRecord(1); //get version
			if (null == data) //if no version
			{
				recordStore.closeRecordStore();
				recordStore = null;
				return;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			
			int dataVersion = in.readInt();
			in.close();
			
			data = recordStore.getRecord(2); //get widgets
			bais = new ByteArrayInputStream(data);
			in = new DataInputStream(bais);
			
			// A version other than 1 or 0 matches neither branch, so the map is left unchanged.
			if (dataVersion == 1)
			{
				synchronized (m_openedWidgets) 
				{
					
					// Loaded data replaces the in-memory map rather than merging with it.
					m_openedWidgets.clear(); 
					
					//read numOfCarousels
					int numOfCarousels = in.readInt();
					for (int i=0; i <numOfCarousels; i++)
					{
						String carouselName = in.readUTF();
	
						int numOfWidgets = in.readInt();
						Vector widgets = new Vector();
						for (int j = 0; j < numOfWidgets; j++)
						{
							widgets.addElement(in.readUTF());
						}
						
						m_openedWidgets.put(carouselName,widgets); //widgets = vector
					}
				}
			}		

			else if (dataVersion == 0)
			{
				synchronized (m_openedWidgets)
				{
					m_openedWidgets.clear(); //first clear
					
					// Version 0 stores one widget per carousel as key and value pairs; wrapping
					// each value in a one-element Vector keeps the map's values in the same shape
					// as version 1.
					int numOfEntries = in.readInt();
					for (int i = 0; i < numOfEntries; i++)
					{
						String key = in.readUTF();
						String value = in.readUTF();
						Vector values = new Vector();
						values.addElement(value);
						m_openedWidgets.put(key,values); //again, vector
					}
				}
			}
			
			in.close();
		
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e)	{		}
		finally
		{
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
	}
	
}
