package inca.app.storage;

import bradavik.common.app.IUDMListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.sort.Sort;
import bradavik.common.tile.TileData;
import bradavik.common.util.Translator;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.handlers.LocationAuditHandler;
import inca.app.handlers.UDMHandler;
import inca.app.interfaces.IRemoteLocationImportFinished;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.protocol.RemoteAddressRequest;
import inca.app.protocol.RemoteLocsImportRequest;
import inca.app.protocol.ReverseGCRequest;
import inca.app.resources.IncaResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LocationRepository implements IUDMListener {
	// The client location ID of the 'Home' location.
	private String m_homeLocationID;
	// The client location ID of the 'Work' location.
	private String m_workLocationID;

	// The maximal index of saved location retrieved from server during last
	// downstream
	public static int s_savedLocLastIndexOnServer = 0;

	// General Record Store number: general information
	private final int INFO_RECORD = 0;
	// General Record Store number: saved locations information
	private final int SAVED_RECORD = 1;
	// General Record Store number: Recents locations information
	private final int RECENT_RECORD = 2;
	// General Record Store number: Received locations information
	private final int RECEIVED_RECORD = 3;
	// Number of records in the record store
	private final int NUM_RECORDS = 4;
	// Counting version number - changed upon addition/deletion of location
	// information
	// This parameter helps to inform clients about refresh demand.
	public static int m_internalVersion = 0;

	// Control state between used location types. Those location can be altered and every time we need also to
	// update the staging flag (to know the location was changed)
	
	// The origin used in the last routing.
	public Location m_lastValidOrigin = null;
	// The destination in the currently displayed route. _null_ if there is no
	// route.
	public Location m_currDestination = null;
	// The origin of the currently displayed route. _null_ if there is no route.
	public Location m_currOrigin = null;
	
	// Last displayed location
	private Location m_lastDisplayedLocation;
	
	public boolean m_isLastLocDestination;
	private Location m_bestCurrentLocation;
	private int m_myPlacesCarLocationId;
	private Location m_carLocation;

	
	// A Vector that contains fresh locations in the repository.
	// Freshness is 'toggled' according to view refresh rate -- that is: fresh
	// locations get older when they are returned
	// by getFreshLocations().
	private Vector m_freshLocations;
	// The Vector of locations that were (re-)added to repository lists after
	// making m_freshLocations obsolete. They are going to be transferred to
	// m_freshLocations
	// when the latter gets older.
	private Vector m_animatedLocations;
	
	// If we need to save the repository
	private boolean m_bNeedSave;
	// Is there any freshly added locations, that needs to be resolved before saving
	private boolean m_bSaveWhenResolved;
	// When the next time save is needed
	private long m_saveUpdateSoonTime;
	
	private Polaris m_app;
	// List of locations. Every element is a String (client location ID) that
	// identifies a location record.
	private Vector m_savedVec;
	private Vector m_recentVec;
	private Vector m_receivedVec;
	
	// All repository locations – key: <clientLocId>, value: <Location-object>
	private Hashtable m_locations;
	// Per record flags telling which records must be written to the RMS
	private boolean m_SaveToRMS[];

	private UDMHandler m_UDMHandler;
	
	private Location m_dummyHomeLocation;
	private Location m_dummyWorkLocation;
    public boolean m_importFinished;
    private IRemoteLocationImportFinished m_importFinishedListenner;
    private IReverseGeoCodingListener m_RgcListener;

	public int m_maxLocsInSavedAndRecent;
	
	public int m_maxLocsInReceived;

	

	
	
	public LocationRepository(Polaris app) {		
		m_app = app;
		m_homeLocationID = null;
		m_workLocationID = null;
		m_lastValidOrigin = null;
		m_currDestination = null;
		m_currOrigin = null;
		m_myPlacesCarLocationId = -1;
		m_carLocation = null;
		m_isLastLocDestination = true;
		m_freshLocations = null;
		m_animatedLocations= null;
		m_bNeedSave = false;
		m_bSaveWhenResolved = false;
		m_saveUpdateSoonTime = 0;
		m_importFinished = false;
		
		// Arrays initialization
		m_locations = new Hashtable();
		m_savedVec = new Vector();
		m_recentVec = new Vector();
		m_receivedVec = new Vector();
		m_freshLocations = new Vector();
		
		m_SaveToRMS = new boolean[NUM_RECORDS];
		
		for (int i=0; i < NUM_RECORDS; ++i) {
			m_SaveToRMS[i] = false;
		}
		m_lastValidOrigin = null;

		m_UDMHandler = null;
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK") && m_UDMHandler == null) {
			m_UDMHandler = m_app.getUdmHandler();
		}
		
		m_maxLocsInSavedAndRecent = AppSettings.s_maxLocsInSavedAndRecent;
		m_maxLocsInReceived = AppSettings.s_maxLocsInReceived;
        			
		// These placeholders stand in for an unset home or work location. They are typed as saved
		// but never put in m_locations.
		m_dummyHomeLocation = new Location();		
		m_dummyHomeLocation.setRepType((byte) 60);
		m_dummyHomeLocation.markAsHomeLocation();
		m_dummyHomeLocation.setSavedName(Translator.getText(1643));

		m_dummyWorkLocation = new Location();
		m_dummyWorkLocation.setRepType((byte) 60);
		m_dummyWorkLocation.markAsWorkLocation();
		m_dummyWorkLocation.setSavedName(Translator.getText(1644));
	}
	
	public void setRgcListener(IReverseGeoCodingListener scrn) {
		m_RgcListener = scrn;
	}

     private void saveRMSSoon() {
        m_saveUpdateSoonTime = System.currentTimeMillis();
     }

	 public void setBestCurrentLocation(Location bestCurrentLocation, boolean backGoesToDestinationScreen) {
		 setBestCurrentLocation(bestCurrentLocation, backGoesToDestinationScreen, true);
	 }

 	public void setBestCurrentLocation(Location bestCurrentLocation, boolean backGoesToDestinationScreen, boolean resetLastNavType) {
 		// The previous best location loses its nav type 83 only when asked to. bestCurrentLocation
 		// must not be null.
 		if (resetLastNavType && m_bestCurrentLocation != null) {
 			m_bestCurrentLocation.setRepNavLocType((byte) -1);
 		}
 		m_bestCurrentLocation = bestCurrentLocation;
 		m_bestCurrentLocation.setRepNavLocType((byte) 83);
		setLastDisplayedLocation(m_bestCurrentLocation, backGoesToDestinationScreen);
	}

     private boolean sendLocationRGCIfNeeded(Location loc) {
    	 boolean ret = true;
            // An unresolved location triggers a reverse geocode. Any pending save is deferred
            // until the answer arrives (see onRevGeoCode), so the resolved address is what gets
            // stored. Returns false when a request was sent.
            if ((!loc.m_isResolved) ) {
            	// If we send a request to resolve some location, need to save locations after this request sent
            	if (m_bNeedSave) {
            		m_bNeedSave = false;
            		m_bSaveWhenResolved = true;
            	}

            	m_app.reverseGeoCode(loc);
            	return false;
            }
            return ret;
    }

	
	/**
	 * Remove the location with the given client ID from the appropriate location
	 * list.
	 * 
	 * @param locId
	 *            The client ID of the location to be removed.
	 * @param oldloc
	 *            The type of the list the location is removed from.
	 * @return true if indeed a location with the given ID is found (and
	 *         removed) in the list, false otherwise.
	 */
	public boolean removeFromList(String locId, byte oldloc) {
		boolean success = false;

		if (locId != null) {
            switch(oldloc) {
               case 60:
            		success = m_savedVec.removeElement(locId);
                	m_SaveToRMS[SAVED_RECORD] = true;
                    break;
               case 62:
            		success = m_recentVec.removeElement(locId);
                	m_SaveToRMS[RECENT_RECORD] = true;
                    break;
               case 64:
               		success = m_receivedVec.removeElement(locId);
               		m_SaveToRMS[RECEIVED_RECORD] = true;
                    break;
               case -1:
            	    success = removeLastValidOrigin(locId);
            	    break;
            }
           // The version is bumped whenever locId is not null, even if nothing was found to
           // remove. Only the key leaves the list; the Location object stays in m_locations.
           m_internalVersion++;
		}
		return success;
	}

	private boolean removeLastValidOrigin(String locId) {
		boolean sucess = false;
		if (m_lastValidOrigin != null) {
			if (m_lastValidOrigin.getClientID().equals(locId)) {
				m_lastValidOrigin = null;
				m_SaveToRMS[INFO_RECORD] = true;
				sucess = true;
			}
		}
		return sucess;
	}

	
	/**
	 * Add a saved location.
	 *
	 * @param loc the location to be added.
	 */
 	private void addToSaved(Location loc) {
		String locId = loc.getClientID();

 		if (locId != null) {
         byte locType = loc.getRepType();

         // If the location is in the origin location ignore it and reset the repType for the location
         removeLastValidOrigin(locId);
         
         loc.setUsedDateNow();
         
         boolean removedFromListFailed = false;
         // A location moving from the recent or received list into saved is taken out of its old
         // list first. List codes: 60 saved, 62 recent, 64 received, -1 last valid origin.
         if ((locType == 64) || (locType == 62)) {
             // removes the <location> from recents or receive list
             boolean res = removeFromList(locId, locType );
             if (res == false) {
                removedFromListFailed = true;
             }
             else {
                removedFromListFailed = false;
             }
         }
         // add locations to the repository and to the saved list only if it is needed 
         if ((removedFromListFailed) || ((locType != 60)) ) {
             m_locations.put(locId, loc);
         }
         loc.setRepType((byte) 60);
         // add the location to the saved list
         addToListLists(locId, (byte) 60);

         saveRMSSoon();

         sendLocationRGCIfNeeded(loc);

         m_SaveToRMS[SAVED_RECORD] = true;
 		}
	}
 	 	
 	/**
 	 * This is not clamped. addToSaved() does not enforce the maximum, so the result can be
 	 * negative.
 	 */
 	public int spaceLeftAtSavedLoc(){
 		return m_maxLocsInSavedAndRecent - m_savedVec.size();
 	}

 	/**
 	 * Add the location with the given key to the specified list.
 	 * Checks that the location is not there already.
 	 * @param key The key of the location.
 	 * @param listId The type of the list to which the location is added.
 	 */
 	private void addToListLists(String key, byte listId) {
  	 	Vector list = getList(listId);
  	 	if (!list.contains(key)) {
			list.addElement(key);
	 	}
 	}

	/**
	 * This method updates the notion of Fresh locations.<br>
	 * Locations that are added to the repository prior to a call to
	 * getFreshLocations() should be 'visible' by that call (and vice-versa:
	 * once 'seen', they should become 'stale' upon the next call to this
	 * method). This behavior enable the client GUI to (say) flash the fresh
	 * locations upon view refresh, and make them 'normal' upon the next
	 * refresh.
	 * 
	 * @return a reference to the 'new' collection of fresh locations.
	 */
	public Vector getFreshLocations() {
		// This rotates two generations. The locations returned by the previous call become stale,
		// and their list record is marked dirty to persist that. The current fresh set is returned
		// as the new animated set, and a new empty fresh set starts collecting.
		// m_animatedLocations is null until the first call.
		boolean needSave = false;
   
		if (m_animatedLocations != null) {
		    int sz = m_animatedLocations.size();
		
		    for(int j=0; j < sz; ++j) {
			   Location loc = (Location)m_animatedLocations.elementAt(j);
			   
			   loc.setFreshInRep(false);
	           int idx = -1;
	           switch(loc.getRepType()) {
	           case 60:
	        	   idx = SAVED_RECORD;
	        	   break;
	           case 62:
	        	   idx = RECENT_RECORD;
	        	   break;
	           case 64:
	        	   idx = RECEIVED_RECORD;
	        	   break;
	           default:
	          	break;
	           }
	           if (idx >= 0) {
	              m_SaveToRMS[idx] = true;
	              needSave = true;
	           }
		   }
		}
		
		m_animatedLocations = m_freshLocations;
		
		m_freshLocations=new Vector();
		
		if (needSave) {
			saveRMSSoon();
		}

		return m_animatedLocations;
	}

	public void setFreshInRep(Location loc) {
		loc.setFreshInRep(true);
		m_freshLocations.addElement(loc);
	}

    private Location checkAndCloneImgBasedLocIfNeeded(Location loc) {
        Location res = loc;
        if (loc != null) {
            // For a type-22 check-in, an entry with the same check-in ID already in the received
            // list (64) is reused. Otherwise a place copy is made, so the caller's object is not
            // stored.
            if ( (loc.m_type == 22) && (loc.isFaceBookCheckin()) ) {
                Location checkinLocInRecent = getCheckinLocInList(loc.getFaceBookPID(), (byte) 64);
                if (checkinLocInRecent == null ) {
                    res = loc.cloneFaceookCheckinAsPlace();
                }
                else {
                    res = checkinLocInRecent;
                }
            }
        }
        return res;
    }

		/**
		 * Add a location to the repository.
		 * 
		 * @param loc
		 *            the location object to be added.
		 * @param listId
		 *            the ID list designator to which the location is added.
		 */
		public void add(Location loc, byte listId) {

			Location location = checkAndCloneImgBasedLocIfNeeded(loc);
			
			switch(listId) {
		       case 60:
		    	  addToSaved(location);
	              break;
		       case 62:
					addToRecent(location);
		    	    break;
		       case 64:
		    	   addToReceived(location);
		    	   break;
		    }			
			m_internalVersion++;
		}
		
        private Location getCheckinLocInList(String fbPid, byte list) {
            Location res = null;
            Vector vec = getList(list);
            Enumeration e = vec.elements();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                if (key != null) {
                    Location loc = (Location) m_locations.get(key);
                    if (loc != null) {
                        String id = loc.getFaceBookPID();
                        if (id != null) {
                            if (fbPid.equals(id)) {
                                res = loc;
                                break;
                            }
                        }
                      }
                }
            }
            return res;
        }

	/**
	 * Add the given location to the recent locations list.
	 * 
	 * @param loc
	 *            The location to be added.
	 */
	private void addToRecent(Location loc) {
	   	
		if (loc.m_type != 21) {
			loc.setUsedDateNow();
	
			String key = loc.getClientID();
	
			if (key != null) {
	
				removeLastValidOrigin(key);
				
				byte locType = loc.getRepType();
				
				// A location already in a list keeps its list; its key is only re-added there.
				// Home and work are skipped because they are shown apart from the saved list.
				if ((locType == 60) || (locType == 64) || (locType == 62)) {
					if (!loc.isHomeLocation() && !loc.isWorkLocation()) {
						addToListLists(key, locType);
					}
				} else {
					// Check if the location already exist in the Recent list 
					Enumeration e = m_recentVec.elements();
					while (e.hasMoreElements()) {
						Object tempKey = e.nextElement();
						if (tempKey != null) {
							Location tempLoc = (Location) m_locations.get(tempKey);
							if (tempLoc != null) {
								if (tempLoc.positionEquals(loc)) {
									tempLoc.setUsedDateNow();
	                                 sendLocationRGCIfNeeded(loc);
									return;
								}
							}
						}
					}
					// put the new location at the recent location list
					loc.setRepType((byte) 62);
					m_locations.put(key, loc);
					m_recentVec.addElement(key);
					m_SaveToRMS[RECENT_RECORD] = true;
					saveRMSSoon();
					// Check if exceeded max recent
					if (m_recentVec.size() > m_maxLocsInSavedAndRecent)
						removeLastUsed((byte) 62);
				}
	
				sendLocationRGCIfNeeded(loc);
			}
		}
  	}  
  	
  	/**
  	 * Add the given location to the received locations list.
  	 * 
  	 * @param loc
  	 *            The location to be added.
  	 */
  	private void addToReceived(Location loc) {
  		loc.setUsedDateNow();
  
  		String key = loc.getClientID();
  
  		if (key != null) {
  		    byte locType = loc.getRepType();
  			// Saved and recent locations are not moved into the received list. A location with
  			// type -1 is not yet in m_locations, so it is added there.
  			if ((locType != 60) && (locType != 62)) {
  				if (locType == -1) {
  				    m_locations.put(key, loc);
  				}
  				addToListLists(key, (byte) 64);
  				loc.setRepType((byte) 64);
  				if (m_receivedVec.size() > m_maxLocsInReceived)
					// Check if exceeded max received
  					removeLastUsed((byte) 64);
  				m_SaveToRMS[RECEIVED_RECORD] = true;
  				saveRMSSoon();
  			} else {
  			   addToListLists(key, locType);
  			}
  			sendLocationRGCIfNeeded(loc);
  		}
  	}

    /**
     * Returns {index of the first received location needing its SMS notice shown again, number of
     * such locations}, or -1 and 0 when none do. For example, matches at indexes 2 and 5 give {2,
     * 2}.
     */
    public int[] resetSMSRedisplayNotification() {
       int[] ret = new int[2];
       ret[0] = ret[1] = -1;

       Vector locVec = getList((byte) 64);
       int locVecSize = locVec.size();
       int counter = 0;
       Location loc;
 	   
 	   for (int i=0; i< locVecSize; i++){
			loc = get(locVec.elementAt(i));
 		   if (loc.needRedisplaySMSNotification()) {
 			   if (ret[0] == -1) {
 				   ret[0] = i;
 			   }
 			   counter++;
 			   loc.resetSMSRedisplayNotification();
 		   }
 	   }
 	   m_SaveToRMS[RECEIVED_RECORD] = true;
       saveRMSSoon();
       ret[1] = counter;
 	   return ret;
    }

    public Location get(Object locId) {
		return (Location)m_locations.get(locId);
	}

    public Vector getList(byte listId) {		
		Vector result = null;
	
		switch(listId) {
	       case 60:
	    	   result = m_savedVec;
	    	   break;
	       case 62:
	    	   result = m_recentVec;
	    	   break;
	       case 64:
	    	   result = m_receivedVec;
	    	   break;
		}
		return result;
	}
    
	private void setlastValidOrigin(Location origin) {
		origin.setUsedDateNow();
		String locId = origin.getClientID();
			
		if (locId != null) {
			// Change the status to be stored 
			m_SaveToRMS[INFO_RECORD] = true;
			
			// Check if the origin is in one of the lists if so ignore 
			if (m_savedVec.contains(locId) || m_recentVec.contains(locId) || m_receivedVec.contains(locId)) {
				m_lastValidOrigin = null;
			}
			else {
				m_lastValidOrigin = origin;
				m_lastValidOrigin.setRepType((byte) -1);
				m_lastValidOrigin.setRepNavLocType((byte) 82);
		        saveRMSSoon();
		        sendLocationRGCIfNeeded(m_lastValidOrigin);
		        m_internalVersion++;
			}
		}
	}

	
	public void setNewOrigin(Location newOrigin) {
		setNavLoc(newOrigin, true);
	}
	public void setNewOriginToGPS() {
		setNavLoc(null, true);
	}
	
    public void setNewDestination(Location newDest) {
    	setNavLoc(newDest, false);
    }

     /**
      * origOrDest true means origin. A null newNavLoc means the GPS position. Nothing changes when
      * the new location equals the current one.
      */
     private void setNavLoc(Location newNavLoc, boolean origOrDest) {
    	Location oldNavLoc = (origOrDest) ? m_currOrigin : m_currDestination;

        if (oldNavLoc != null) {
        	// The new location is not the same as the older one -- invalidate old location repType information
        	if ( (newNavLoc == null) || (!newNavLoc.equals(oldNavLoc)) ) {
        		oldNavLoc.setRepNavLocType((byte) -1);
        	}
        }
        
		if ( (oldNavLoc == null) && (newNavLoc == null) ) {
        	// Both locations are GPS
        }
		else {
        	// One of the locations are custom location
			if ( (oldNavLoc == null) || (newNavLoc == null) || (!newNavLoc.equals(oldNavLoc)) ) {
				Location location = checkAndCloneImgBasedLocIfNeeded(newNavLoc);
				
				if (origOrDest) {
		        	m_currOrigin = location;
		        	if (location != null) {
		        		setlastValidOrigin(location);
		        	}
		        }
		        else {
		        	// A new destination also becomes the last displayed location and is recorded
		        	// in the recent list.
		        	m_currDestination = location;
		        	if (location != null) {
		        		setLastDisplayedLocation(location, true);
		        		add(location, (byte) 62);
		        	}
		        }
		        if (location != null) {
		            location.setRepNavLocType(origOrDest ? (byte) 81 : (byte) 80);
		        }

		        m_internalVersion++;
			}			
        }
	}
	
	/**
	 * Load method - fills the repository from persistent RecordStore
     * @param pStoreManager 
	 */
	final public boolean rmsLoad(IStoreManager pStoreManager) {
		boolean didLoad = false;
		IStore rs = null;
		
		try {
			rs = pStoreManager.openRecordStore("polaris_locationRep", false);

			if (rs != null) {
				if (rs.getNumRecords() < 3) {
					return false;
				}

				// Record IDs are the record index plus one (INFO is 1, SAVED 2, RECENT 3, RECEIVED
				// 4). The read order below must match the write order in rmsSave() field for
				// field.
				byte data[] = rs.getRecord(INFO_RECORD + 1);

				if (data == null) {
					return false;
				}

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));

				int version = dis.readInt();
				LocationSMS.s_smsLastIndexOnServer = dis.readInt();
				s_savedLocLastIndexOnServer = dis.readInt();
				Location.s_nextClientID = dis.readLong();
				
				if (dis.readBoolean()) { // was a last origin
					m_lastValidOrigin = new Location(dis);
				}
				
				if (dis.readBoolean()) { // was a last displayed location
					m_lastDisplayedLocation = new Location(dis);
				}
				
				// The car location and car ID were added in stream version 2. Older INFO records
				// end after the last displayed location.
				if ( version >= 2) {
					if (dis.readBoolean()) { // was a car location
						m_carLocation = new Location(dis);
			        }
					m_myPlacesCarLocationId = dis.readInt();
				}
					
				dis.close();
				
				data = rs.getRecord(SAVED_RECORD + 1);

				if (data == null) {
					return false;
				}

				dis = new DataInputStream(new ByteArrayInputStream(data));

				int size = dis.readInt();
				
				for (int i = 0; i < size; ++i) {
					Location loc = new Location(dis);
					String key = loc.getClientID();					
					if (key != null) {
						loc.setRepNavLocType((byte) -1);
						if(loc.isHomeLocation()) {
							m_homeLocationID = loc.getClientID();
						} else if(loc.isWorkLocation()) {
							m_workLocationID = loc.getClientID();
						}
						m_locations.put(key,loc);
						m_savedVec.addElement(key);
					}
				}

				dis.close();

				data = rs.getRecord(RECENT_RECORD + 1);

				if (data == null) {
					return false;
				}

				dis = new DataInputStream(new ByteArrayInputStream(data));

				size = dis.readInt();

				for (int i = 0; i < size; ++i) {
					Location loc = new Location(dis);
					String key = loc.getClientID();
					
					if (key != null) {
						loc.setRepNavLocType((byte) -1);
						m_locations.put(key,loc);
						m_recentVec.addElement(key);
					}
				}

				dis.close();

				data = rs.getRecord(RECEIVED_RECORD + 1);

				if (data == null) {
					return false;
				}

				dis = new DataInputStream(new ByteArrayInputStream(data));

				size = dis.readInt();

				for (int i = 0; i < size; ++i) {
					Location loc = new Location(dis);
					String key = loc.getClientID();
					if (key != null) {
						loc.setRepNavLocType((byte) -1);
						m_locations.put(key,loc);
						m_receivedVec.addElement(key);
					}
				}

				dis.close();
				didLoad = true;

				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
		finally {
			if (!didLoad && rs != null) {
				rs.closeRecordStore();
			}
		}
		
		return didLoad;
	}

	/**
	 * Save method - saves the repository to the persistent RecordStore
	 * 
	 * @param pStoreManager
	 */
    final public boolean rmsSave(IStoreManager pStoreManager, boolean exiting) {
		
		boolean saved = false;

		// saveRMSSoon() only stamps the time; the save is due once more than 4000 ms have passed
		// since the last stamp. For example, a stamp at 10000 and a call at 14001 sets
		// m_bNeedSave. Each new stamp restarts the wait, so a run of changes is written once.
		if ((m_saveUpdateSoonTime != 0) && ((System.currentTimeMillis() - m_saveUpdateSoonTime) > 4000)) {
			m_bNeedSave = true;
			m_saveUpdateSoonTime = 0;
        }

        // if we don't need to save this time return
		if ((!m_bNeedSave) && (!exiting)) { 
			return saved;
		}

		if ((exiting ) &&
			(m_animatedLocations != null) && (m_animatedLocations.size() > 0)) {

		    int sz = m_animatedLocations.size();
		
		    for(int j=0; j < sz; ++j) {
			   Location loc = (Location)m_animatedLocations.elementAt(j);
			   loc.setFreshInRep(false);
		    }

		    m_bNeedSave = true;
        }

		// On exit the navigation roles are cleared so they are not persisted: the current origin
		// and destination, the last valid origin and the last displayed location are all written
		// with nav type -1.
		if (exiting) {
        	if (m_currOrigin != null) {
        		m_currOrigin.setRepNavLocType((byte) -1);
        		m_bNeedSave = true;
        	}
        	if (m_lastValidOrigin != null) {
        		m_lastValidOrigin.setRepType((byte) -1);
        		m_lastValidOrigin.setRepNavLocType((byte) -1);
        		m_bNeedSave = true;
        	}
        	if (m_currDestination != null) {
        		m_currDestination.setRepNavLocType((byte) -1);
        		m_bNeedSave = true;
        	}

        	if (m_lastDisplayedLocation != null) {
        		m_lastDisplayedLocation.setRepNavLocType((byte) -1);
        		m_bNeedSave = true;
        	}
        }

		// if we don't need to save this time return
		if (!m_bNeedSave) {
			return saved;
		}
		// The flag is cleared before writing. If the write throws, every record is marked
		// and another save is scheduled.
		m_bNeedSave = false;
		IStore rs = null;
		
		try {
			int currentRecords;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The stream version is read back by rmsLoad(). Raise it, and branch there on it,
			// whenever a field is added here.
			dos.writeInt(2);  // stream version
			dos.writeInt(LocationSMS.s_smsLastIndexOnServer);
			dos.writeInt(s_savedLocLastIndexOnServer);  
			dos.writeLong(Location.s_nextClientID);
			
			if (m_lastValidOrigin == null) {
				dos.writeBoolean(false);
			}
			else {
				dos.writeBoolean(true);
				m_lastValidOrigin.write(dos, true);
			}
			
			if (m_lastDisplayedLocation == null) {
				dos.writeBoolean(false);
			}
			else {
				dos.writeBoolean(true);
				m_lastDisplayedLocation.write(dos, true);
			}

			if (m_carLocation == null) {
				dos.writeBoolean(false);
			}
			else {
				dos.writeBoolean(true);
				m_carLocation.write(dos, true);
			}
			dos.writeInt(m_myPlacesCarLocationId);
			
			rs = pStoreManager.openRecordStore("polaris_locationRep", true);

			currentRecords = rs.getNumRecords();
			if (currentRecords > 0) {
				rs.setRecord(INFO_RECORD + 1, baos.toByteArray(), 0, baos.size());
			} else {
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			}

			baos.close();
			dos.close();
			
			// If the store does not have exactly NUM_RECORDS (4) records, every list record is
			// rewritten, not only the dirty ones. A record that does not exist yet is appended
			// with addRecord(), so the records must be written in index order to get IDs 1 to 4.
			boolean saveAll = ((currentRecords != NUM_RECORDS)?true:false);
			int size;

			if (saveAll || m_SaveToRMS[SAVED_RECORD]) {
				m_SaveToRMS[SAVED_RECORD] = false;

				baos = new ByteArrayOutputStream();

				dos = new DataOutputStream(baos);
				size = m_savedVec.size();
				int i = 0;
				dos.writeInt(size);
				for (Enumeration e = m_savedVec.elements(); e.hasMoreElements() && i < size; ++i) {
					Location loc = (Location) m_locations.get((String) e.nextElement());
					loc.write(dos, true);
				}

				if (currentRecords > SAVED_RECORD) {
					rs.setRecord(SAVED_RECORD + 1, baos.toByteArray(), 0, baos.size());
				} else {
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				}

				baos.close();
				dos.close();
			}
			
			if (saveAll || m_SaveToRMS[RECENT_RECORD]) {
				m_SaveToRMS[RECENT_RECORD] = false;

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				int i = 0;
				size = m_recentVec.size();
				dos.writeInt(size);
				for (Enumeration e = m_recentVec.elements(); e.hasMoreElements() && i < size; ++i) {
					Location loc = (Location) m_locations.get((String) e.nextElement());
					loc.write(dos, true);
				}

				if (currentRecords > RECENT_RECORD) {
					rs.setRecord(RECENT_RECORD + 1, baos.toByteArray(), 0, baos.size());
				} else {
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				}

				baos.close();
				dos.close();
				
			}
			
			if (saveAll || m_SaveToRMS[RECEIVED_RECORD]) {
				m_SaveToRMS[RECEIVED_RECORD] = false;
				
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				
				size = m_receivedVec.size();

				int i = 0;

				dos.writeInt(size);

				for (Enumeration e = m_receivedVec.elements(); e.hasMoreElements() && i < size; ++i) {
					Location loc = (Location) m_locations.get((String) e.nextElement());
					loc.write(dos, true);
				}

				if (currentRecords > RECEIVED_RECORD) {
					rs.setRecord(RECEIVED_RECORD + 1, baos.toByteArray(), 0, baos.size());
				} else {
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				}			
				
				baos.close();
				dos.close();

			}

			rs.closeRecordStore();
			
			saved=true;
		}
		catch (Exception e) {
			if (rs != null) {
				rs.closeRecordStore();
			}
			for (int i = 0; i < NUM_RECORDS; ++i) {
				m_SaveToRMS[i] = true;
			}
			saveRMSSoon();
		}
		return(saved);
	}
	
	public void sendUdmRequest(Location loc, byte requestType)
	{
		boolean custUseUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
		if (custUseUdmAddressBook && m_UDMHandler != null) {

			//gather the edit and new addresses to be sent
			RemoteAddressRequest updateRequest = new RemoteAddressRequest();
	        updateRequest.reset();
	        updateRequest.m_type = 1;
	        
	        long serverId =  loc.getServerId();
	        // Without a server ID an edit is sent as a new location, anything but an addition is ignored
	        if (serverId <= 0 && requestType != 2) {
	        	if (requestType == 1) {
	        		requestType = 2;
	        	} else {
	        		requestType = 0;
	        	}
	        }
	        
	        switch (requestType) {
	        case 0:
	        	return;
	        case 1:
	        	updateRequest.m_editAddresess[0] = loc;
		        updateRequest.m_numDeletedAdds = 0;
		        updateRequest.m_numEditAdds = 1;
		        updateRequest.m_numNewAdds = 0;
	        	break;
	        case 2:
	        	updateRequest.m_newAddresess[0] = loc;
		        updateRequest.m_numDeletedAdds = 0;
		        updateRequest.m_numEditAdds = 0;
		        updateRequest.m_numNewAdds = 1;
	        	break;
	        case 3:
	        	updateRequest.m_deletedAddsIDs[0] = serverId;
		        updateRequest.m_numDeletedAdds = 1;
		        updateRequest.m_numEditAdds = 0;
		        updateRequest.m_numNewAdds = 0;
	        	break;
	        }				
        	
	        // The update travels inside an import request for the saved list (type 1), starting
	        // after the last index seen. The update itself is sent from responseReceivedOnUDM() or
	        // errorOnUDM() once the import is done.
	        RemoteLocsImportRequest request = new RemoteLocsImportRequest();
	        request.m_types[request.m_numTypesToImport] = 1;
	        request.m_lastIndexes[request.m_numTypesToImport] = LocationRepository.s_savedLocLastIndexOnServer;
	        ++request.m_numTypesToImport;
	        request.m_updateRequest = updateRequest;

	        m_app.m_locationRepository.m_importFinished=false;
	        
	        m_app.getUdmHandler().processRequest(request, this, false);

		}
	}

	public void sendUpdateCommuteUdmRequest(Location origLoc, Location newLoc) {
			boolean custUseUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
			if (custUseUdmAddressBook && m_UDMHandler != null) {

				//gather the edit and new addresses to be sent
				RemoteAddressRequest updateRequest = new RemoteAddressRequest();
		        updateRequest.reset();
		        updateRequest.m_type = 1;
		        
		        // Replacing home or work is sent as a delete of the old entry plus an addition of
		        // the new one. Either part is left out when null.
		        if (origLoc != null) {
		        	long serverId =  origLoc.getServerId();
		        	updateRequest.m_deletedAddsIDs[0] = serverId;
		        	updateRequest.m_numDeletedAdds = 1;
		        }

			    if (newLoc != null) {
			       updateRequest.m_newAddresess[0] = newLoc;
			       updateRequest.m_numNewAdds = 1;
			    }

			    updateRequest.m_numEditAdds = 0;

		        RemoteLocsImportRequest request = new RemoteLocsImportRequest();
		        request.m_types[request.m_numTypesToImport] = 1;
		        request.m_lastIndexes[request.m_numTypesToImport] = LocationRepository.s_savedLocLastIndexOnServer;
		        ++request.m_numTypesToImport;
		        request.m_updateRequest = updateRequest;

		        m_app.m_locationRepository.m_importFinished=false;
		        
		        m_app.getUdmHandler().processRequest(request, this, false);

			}
		}
	
	public void responseReceivedOnUDM(Request req)
	{
		boolean custUseUdmAddressBook = IncaResourceManager.getInstance().getCustomization().isTrue("USE_UDM_ADDRESS_BOOK");
        if (custUseUdmAddressBook) {
        	if (req.getType() == 16) {
        		RemoteAddressRequest request = (RemoteAddressRequest)req;
        		LocationRepository.s_savedLocLastIndexOnServer = request.m_lastIndexOnServer;

        		++m_internalVersion;
        		saveRMSSoon();

        		if (request.m_numEditAdds >= 1){
	  			  	int size = request.m_numEditAdds;
	  			  	Location loc;
	  			  	for (int i=0; i< size; ++i) {
	  			  		loc = request.m_editAddresess[i];
	  			  		if (loc != null) {
	  			  			loc.setUsedDateNow();
	  			  		}
	  			  	}
        		}
        		if (request.m_numNewAdds >= 1){			  			 
	  			  	int size = request.m_numNewAdds;
	  			  	Location loc;
	  			  	for (int i=0; i< size; ++i) {
	  			  		loc = request.m_newAddresess[i];
	  			  		if (loc != null) {
	  			  			// Server IDs come back in the same order as the new addresses were
	  			  			// sent. They are stored so later edits and deletes can refer to them.
	  			  			loc.setServerId(request.m_newAddsIds[i]);
	  			  			loc.setUsedDateNow();
	  			  			m_SaveToRMS[SAVED_RECORD] = true;
	  			  		}
	  			  	}
        		}
        	} else if (req.getType() == 15) {
        		RemoteLocsImportRequest request = (RemoteLocsImportRequest)req;

        		int numTypes = request.m_types.length;

        		for (int i=0; i<numTypes; ++i) {
        			if (request.m_types[i] == 1) {
        	  			LocationRepository.s_savedLocLastIndexOnServer = request.m_lastIndexes[i];
        	  			
        		  		// finds the deleted element in the list
        	  			int len = request.m_deletedNum[i];
        	  			int savedVecInd;
                      
        	  			// Each deleted server ID removes only its first match from the saved list.
        	  			// The loop breaks right after removeElementAt(), so the enumeration is not
        	  			// advanced over the changed Vector.
        	  			for (int j=0; j< len; ++j) {
        	  				savedVecInd = 0;
							long deleted = request.m_deletedSavedLocIds[j];
							for (Enumeration e = m_savedVec.elements(); e.hasMoreElements() ; ++savedVecInd) {
								String nextElement = (String) e.nextElement();
								Location tmpLoc = ((Location) m_locations.get(nextElement));
								long serverId = tmpLoc.getServerId();
								if (serverId == deleted) {
									m_savedVec.removeElementAt(savedVecInd);
									m_SaveToRMS[SAVED_RECORD] = true;
									++m_internalVersion;
									saveRMSSoon();
									break;
								}
							}
        	  			}
						// Server-side additions are treated as already resolved, so addToSaved()
						// sends no reverse geocode for them. Home and work IDs are taken from
						// their flags.
						len = request.m_newNum[i];
						for (int j=0; j < len; ++j) {
							Location loc = request.m_newSavedLocations[j];
							if (loc != null) {
								loc.m_isResolved = true;
								if (loc.isHomeLocation()) {
									m_homeLocationID = loc.getClientID();
								} else if (loc.isWorkLocation()) {
									m_workLocationID = loc.getClientID();
								}
								addToSaved(loc);
								++m_internalVersion;
							}
						}
     
        			} else if (request.m_types[i] == 7) {
        	  			LocationSMS.s_smsLastIndexOnServer = request.m_lastIndexes[i];
						int len = request.m_newNum[i];
						for (int j=0; j < len; ++j) {
							Location loc = request.m_newSMSLocations[j];
							if (loc != null) {
								add(loc, (byte) 64);
							}
						}
        			}
        		}
        		importFinished();
        		if (request.m_updateRequest != null) {
        			m_UDMHandler.processRequest(request.m_updateRequest, this, true);
        		}
        	}
        }
	}
			

     private void importFinished() {
    	  m_importFinished = true;
          if (m_importFinishedListenner != null) {
        	 m_importFinishedListenner.remoteLocationImportFinished();
          }    	 
     }
 	
	public void errorOnUDM(Request request, String errorText) {
		byte requestType = request.getType();

		// A failed import still counts as finished, and the pending update is still sent.
		if (requestType == 15) {
			importFinished();
	        RemoteLocsImportRequest importRequest= (RemoteLocsImportRequest)request;
	        if (importRequest.m_updateRequest != null) {
	        	m_UDMHandler.processRequest(importRequest.m_updateRequest, this, true);
	        }
		}
		else if (requestType == 16) {
			// error to user
			TMDialog.show(errorText, false);
		}
	}

    /**
     * 
     * @param rgcRequest
     *            - the REVERSE_GEO_CODE request originating a response.
     */
    public void onRevGeoCode(ReverseGCRequest rgcRequest) {
        if (m_RgcListener != null) {
        	m_RgcListener.onRevGeoCode(rgcRequest.m_loc);
        }

        // This completes a save that was deferred by sendLocationRGCIfNeeded().
        if (m_bSaveWhenResolved) {
        	saveRMSSoon();
        	m_bSaveWhenResolved = false;
        }

        m_internalVersion++;
    }

    public void onRevGeoCodeError(Location loc, byte errCode, String msg) {
        if (m_RgcListener != null) {
        	m_RgcListener.onRevGeoCodeError(loc, errCode, msg);
        }
        
        // The flag stays set here, so a later successful reverse geocode still schedules a save.
        if (m_bSaveWhenResolved) {
        	saveRMSSoon();
        }
    }

    	
	public Vector getFilteredList(String filter,
			                      byte             listId,
			                      String[]         hashFields) {
		Vector res = new Vector();
		Vector list = getList(listId);

		Enumeration e = list.elements();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
				
			if (key != null) {
				Location loc = (Location)m_locations.get(key);
				if (loc != null) {
					if (loc.containStringInFields(filter, hashFields)) {
						res.addElement(loc);
				    }
				}
			}
		}
		return res;
	}

	public Vector getLocalizedList(byte listId, TileData tileBB) {
		Vector res = new Vector();
		Vector list = getList(listId);

		Enumeration e = list.elements();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
				
			if (key != null) {
				Location loc = (Location)m_locations.get(key);
				if (loc != null) {
					if (tileBB.containsPoint(loc.m_xyMixels)) {
						res.addElement(loc);
				    }
				}
			}
		}
		return res;
	}
	
	public Location getLocation(byte locType, TileData tileBB) {	
		Location loc = null;
        
		// Only the destination (80) and origin (81) are looked up, and only if they lie inside the
		// tile bounds.
		switch(locType)	{
		case 80:
			if (m_currDestination != null) {			
				if (tileBB.containsPoint(m_currDestination.m_xyMixels)) {
					loc = m_currDestination;
				}
			}
			break;
	    case 81:
			if (m_currOrigin != null) {			
				if (tileBB.containsPoint(m_currOrigin.m_xyMixels)) {
					loc = m_currOrigin;
				}
			}
			break;
		}
		return loc;
	}

	// The given locations list types should be sorted according to last used date (of course, there is no commute-locations)
	public Location[] getSortedByUsedDate(byte[] listId) {
		// Keys are client IDs, so a location found in more than one list appears only once. The
		// last valid origin is listed together with the recents.
		Hashtable hash = new Hashtable();
		Vector ids;
		Location loc;
		Object key;
		int length = listId.length, size;
		
	for (int i=0; i<length; ++i){
			ids = getList(listId[i]);
			size = ids.size();
			for (int j=0; j < size; ++j) {
				key = ids.elementAt(j);
				loc = (Location)m_locations.get(key);
				if (loc!=null && !loc.getName().equals("")) {
					if ((listId[i] != 60) || (!loc.isHomeLocation() && !loc.isWorkLocation())) {
						hash.put(key, loc);
					}
				}
			}
			
			if (listId[i] == 62) {
				if (m_lastValidOrigin != null) {
	                String locKey = m_lastValidOrigin.getClientID(); 
	                if (locKey != null) { 
	                   hash.put(locKey, m_lastValidOrigin);
	                }
				}
			}
		}
		
		Location[] result = new Location[hash.size()];
		
		int k = 0;
		for (Enumeration e = hash.elements(); e.hasMoreElements(); ++k){
			result[k] =  (Location)e.nextElement();
		}
		
		// Sort method 1 orders by used date; getSorted() uses 0 for alphabetical order.
		Location.setSortMethod((byte) 1);		
		Sort.sort(result);
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_COMMUTE_FEATURE"))  {
			for (int i=0; i<length; ++i) {
				if (listId[i] == 60){
					//add home and work locations
					result = addHomeWorkLocations(listId[i], result);
				}
			}
		}	
		return result;
	}
	
	/**
	 * Home and work always take the first two slots, as placeholders when unset. For example, 5
	 * saved locations give an array of 7.
	 */
	private Location[] addHomeWorkLocations(byte savedLocType, Location[] result) {
		if(savedLocType == 60){
			int lengthList = result.length;
			Location[] locations = new Location[lengthList + 2];		
			locations[0] = getHomeLocation();
			locations[1] = getWorkLocation();				
			//put saved locations
			System.arraycopy(result, 0, locations, 2 , lengthList);
			result = locations;	
		}
		return result;
	}
	
	private void removeLastUsed(byte listId) {

		Vector ids = getList(listId);

		int size = ids.size();
		if (size > 0) {
			Object key;
			Location loc;
			Location lastUsed = null;
			for (Enumeration e = ids.elements(); e.hasMoreElements();) {
				key = e.nextElement();
				if (key != null) {
					loc = (Location)m_locations.get(key);
					if (loc != null) {
						// The entry with the earliest used date is the least recently used one.
						// Only its key is dropped from the list.
						if (lastUsed == null || loc.getUsedDate().compareTo(lastUsed.getUsedDate()) < 0) {
							lastUsed = loc;
						}			
					}
				}
			}
			removeFromList(lastUsed.getClientID(), listId);
		}
	}


	/**
	 * 
	 * @param loctype
	 *            the type of list to be sorted. Only saved locations with a
	 *            non-empty name, other than the home and work locations, are
	 *            included; for other list types the array is empty.
	 * @return an array of Locations sorted alphabetically; when the commute
	 *         feature is on, the home and work locations are put first.
	 */
	public Location[] getSorted(byte loctype) {
		
		Vector ids = getList(loctype);
		Location loc;
		int size = ids.size();
		Location[] result = new Location[size];
    
		int j = 0;
		// Only the saved list (60) yields entries, and home and work are excluded. The array is
		// then trimmed to the j entries found.
		for (int i = 0; i < size; ++i) {
            loc = (Location)m_locations.get(ids.elementAt(i));
			if (loc!= null && !loc.getName().equals("")) {
				if (loctype == 60 && !loc.isWorkLocation() && !loc.isHomeLocation()) {
					result[j] = (Location) m_locations.get(ids.elementAt(i));
					j++;
				}
			}
		}
	
		if (j != size) {
			Location[] tmp = new Location[j];
			System.arraycopy(result, 0, tmp, 0, j);
			result = tmp;
		}
	
		Location.setSortMethod((byte) 0);
		Sort.sort(result);
		if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_COMMUTE_FEATURE"))  {
			if(loctype == 60){
				result = addHomeWorkLocations(loctype, result);
			} 
		}
		return result;
	}
	
	public int getInternalVersion() {
		return m_internalVersion;
	}

	public void refresh() {
		++m_internalVersion;
	}
	
	private void setLastDisplayedLocation(Location loc, boolean backGoesToDestinationScreen) {
        sendLocationRGCIfNeeded(loc);
        m_isLastLocDestination = backGoesToDestinationScreen;
        m_lastDisplayedLocation = loc;
        m_lastDisplayedLocation.setZoomLevel(m_app.getMapZoomLevel());
        saveRMSSoon();
	}

	public void setHomeLocation(Location myHome) {
		Location myWork = null;
		Location previousHomeLocation = null;
		// The previous home's key is removed from its list before the new home is added as a saved
		// location. Passing null clears home.
		if (m_homeLocationID != null) {//override the previous home location
			previousHomeLocation = getHomeLocation();
			removeFromList(previousHomeLocation.getClientID(),previousHomeLocation.getRepType());
		}
		if(myHome != null){
			m_homeLocationID = myHome.getClientID();
			add(myHome, (byte) 60);
			LocationAuditHandler.addGeneralAuditReport(myHome, null, 7);
		} else {
			m_homeLocationID = null;
		}	

		if(m_workLocationID != null){
			myWork = (Location)m_locations.get(m_workLocationID);
		}
		m_app.getAppServices().onCommuteLocationsUpdated(myHome, myWork);
		
		sendUpdateCommuteUdmRequest(previousHomeLocation, myHome);
		
		saveRMSSoon();
	}

	public void setWorkLocation(Location myWork) {
		Location myHome = null;
		Location previousWorkLocation = null;
		// The previous work location's key is removed from its list before the new one is added as
		// a saved location. Passing null clears work.
		if (m_workLocationID != null) {	//override the previous work location
			previousWorkLocation = getWorkLocation();
			removeFromList(previousWorkLocation.getClientID(),previousWorkLocation.getRepType());
		}
		if (myWork != null) {
			m_workLocationID = myWork.getClientID();
			add(myWork, (byte) 60);
			LocationAuditHandler.addGeneralAuditReport(myWork, null, 11);
		} else {
			m_workLocationID = null;
		}	
 
		if(m_homeLocationID != null){
			myHome = (Location)m_locations.get(m_homeLocationID);
		}
		m_app.getAppServices().onCommuteLocationsUpdated(myHome, myWork);
		
		sendUpdateCommuteUdmRequest(previousWorkLocation, myWork);
		
		saveRMSSoon();
	}
	
	public Location getLastDisplayedLocation() {
		return m_lastDisplayedLocation;		
	}
	

	public Location getMyCarLocation() {
		return m_carLocation;
	}
	
	public void setMyCarLocation(Location myCarLoc) {
		m_carLocation = myCarLoc;
		saveRMSSoon();
	}

	public int getMyPlacesCarLocationId() {
		return m_myPlacesCarLocationId;
	}
	
	public void setMyPlacesCarLocationId(int myPlacesCarLocationId) {
		m_myPlacesCarLocationId = myPlacesCarLocationId;
		saveRMSSoon();
	}
	
	public boolean isHomeLocationSet() {
		return (m_homeLocationID != null);
	}
	
	public boolean isWorkLocationSet() {
		return (m_workLocationID != null);
	}

	/**
	 * When no home is set, the placeholder is returned instead of null.
	 */
	public Location getHomeLocation() {
		Location loc;
		if(m_homeLocationID == null){
			loc = m_dummyHomeLocation;
		} else {
			loc = (Location)m_locations.get(m_homeLocationID);
		}
		return loc;
	}
	
	public Location getWorkLocation() {
		Location loc;
		if(m_workLocationID == null){
			loc = m_dummyWorkLocation;
		} else {
			loc = (Location)m_locations.get(m_workLocationID);
		}
		return loc;
	}
}
