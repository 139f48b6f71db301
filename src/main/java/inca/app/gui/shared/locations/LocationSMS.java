/*
 * Sends location and registration text messages and turns incoming location messages into Location
 * objects for m_listener. An outgoing location share first sends a save request; the reply
 * (message type 37) carries the SMS text. handleSaveResponse then sends that text to
 * m_pendingPhones on a SendSMSThread, or opens the native SMS application, depending on
 * m_smsAction. Incoming messages come from two SMSReceiver threads, one per port. Port 16700
 * messages carry an id that is resolved by a remote import request; port 16792 messages are parsed
 * locally. receivedCounter counts messages not yet resolved, and gotResolvedReceivedSms buffers
 * results in pendingLocations until that count reaches zero, then hands everything to the listener
 * in one call.
 */
package inca.app.gui.shared.locations;

import bradavik.common.DeviceConst;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IUDMListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Display;
import com.welrevia.dev.infra.app.IMessageConnection;
import com.welrevia.dev.infra.app.Message;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.protocol.RemoteLocsImportRequest;
import inca.app.protocol.SaveShareLocRequest;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.ILocationSMSListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class LocationSMS implements IResponseListener, IUDMListener, ITMDoRun{

	/**
	 * These values select what handleSaveResponse does with the text returned by the save request.
	 */
	private final static int SEND_LOCATION_SMS = 1;
	private final static byte SEND_LOCATION_NATIVE      = 2;
	
	/**
	 * In single-connection mode each receiver thread publishes its open connection here by port.
	 * SendSMSThread reuses the port-16700 one (V5) for sending.
	 */
	private static IMessageConnection m_rcvConnectionV5 = null;
	private static IMessageConnection m_rcvConnectionV4 = null;
	
	/**
	 * Set by stopListen and reset by listenForIncomingSms; receiver loops read it only between two
	 * receives.
	 */
	private boolean m_stop = false;
	/**
	 * While true, prepareSMS sends no request and onSMSSendFinished shows no error;
	 * onSMSSendFinished always resets it to false.
	 */
	private boolean m_sendCancelled = false;
	private byte m_smsAction = SEND_LOCATION_SMS;
	public ILocationSMSListener m_listener = null;
	
	/**
	 * Each import request sends this index, and each import reply replaces it with the server's
	 * index.
	 */
	public static int s_smsLastIndexOnServer = 0;

	private Polaris m_app;
	private SMSReceiver m_SMSReceiver;
	private SMSReceiver m_OldSMSReceiver;
	/**
	 * Recipients of the next send; SendSMSThread walks this vector on its own thread.
	 */
	Vector m_pendingPhones;
	
	/**
	 * Number of incoming messages whose locations have not yet passed through
	 * gotResolvedReceivedSms; guarded by the pendingLocations lock.
	 */
	private int receivedCounter = 0;
	/**
	 * Buffers resolved locations until receivedCounter reaches zero; it also serves as the lock
	 * for the counter.
	 */
	private Vector pendingLocations;
    
	public LocationSMS(Polaris app){
		m_app = app;
		pendingLocations = new Vector(2);
	}
	
	public void prepareAndSendSMS(Location location, Vector phoneNumbers, String description){
		m_smsAction = SEND_LOCATION_SMS;
		// The phones are stored before the request goes out, because the reply handler sends the
		// SMS to whatever list is current then.
		m_pendingPhones = phoneNumbers;
		prepareSMS(location, description);
	}

	/**
	 * Marks the share as unfinished in settings under the RMS lock so the flag is saved;
	 * onSMSSendFinished clears it once sending ends.
	 */
	private void prepareSMS(Location location, String description) {
		if (!m_sendCancelled) {
    		synchronized (AppSettings.m_rmsLock) {
                AppSettings.s_shareLocationUnfinished = true;
                AppSettings.m_bNeedSave = true;
            }
    		SaveShareLocRequest saveShareLocRequest = new SaveShareLocRequest();
            saveShareLocRequest.m_location = location; 
            saveShareLocRequest.m_smsText = description;
            m_app.getNetworkManager().sendRequest(saveShareLocRequest, this, 50);
		}
	}
	
	/**
	 * Replaces any pending recipient list with this one number and sends the text directly,
	 * without a server round trip, as a plain SMS without a port.
	 */
	public void sendRegistrationSMS(String phoneNum, String text){
		m_pendingPhones = new Vector();
		m_pendingPhones.addElement(phoneNum);
		sendSMS(text, true);
	}
	
	/**
	 * With a null or empty list no thread starts, onSMSSendFinished never runs, and the unfinished
	 * flag stays as it was.
	 */
	private void sendSMS(String text, boolean notLocationSMS) {
        if (m_pendingPhones != null && !m_pendingPhones.isEmpty()) {
            final SendSMSThread t = new SendSMSThread(this,"sendSMS", notLocationSMS, text);
            t.start();
        }
	}
	
	/**
	 * SendSMSThread calls this once per phone sent, and once more with the exception if a send
	 * fails. For registration SMS only a failure matters: server parameter 16 clears the
	 * registration flag, and with privacy customization plus parameter 8 it shows text 720. For
	 * location SMS the text is 1470 for SecurityException, 1807 for IOException,
	 * IllegalArgumentException or NullPointerException, and 1793 otherwise; a successful send
	 * shows nothing.
	 */
	private void onSMSSendFinished(Exception e, boolean notLocationSMS) {
	    synchronized (AppSettings.m_rmsLock) {
            AppSettings.s_shareLocationUnfinished = false;
            AppSettings.m_bNeedSave = true;
        }
	    if (!m_sendCancelled) {
	    	String errMsg = null;
	    	
	    	if (notLocationSMS) {
	            if (e != null) {
	    			if (Params.isServerParamExist((short)16)) { 
	    				AppSettings.s_registrationfinished = false;
	    			}
	            	if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_PRIVACY") && Params.isServerParamExist((short)8)) { 
	            		errMsg = Translator.getText(720);
	            		AppSettings.s_privacyFirstLounch = true;
	            	}
	    		}
	    	} else if (e != null) {
				if(e instanceof SecurityException) {
					errMsg = Translator.getText(1470);
				} else if(e instanceof IOException || e instanceof IllegalArgumentException || e instanceof NullPointerException) {
					errMsg = Translator.getText(1807);
				} else {
					errMsg = Translator.getText(1793);
				}
	    	}
	    	if(errMsg != null){
	    		final String msg = errMsg;
	    		// Id 0 routes the text through doRun on the app's serial queue, which forwards it
	    		// to the listener.
	    		m_app.callSeriallySafe(new TMRunnable(0, this, msg));
	    	}
	    }	    	
		m_sendCancelled = false;
	}

	/**
	 * Id 0 forwards an error text. Id 1 reverse-geocodes an old-format location and feeds it
	 * through gotResolvedReceivedSms, so it balances the counter increment exactly like a server
	 * reply does.
	 */
	public void doRun(int id, Object refData) {
		if(id == 0){
			m_listener.onSMSSendFinished((String)refData);
		}else if(id == 1){
			Location[] locations = new Location[1];
				locations[0] = (Location)refData;
				m_app.reverseGeoCode(locations[0]);
				gotResolvedReceivedSms(locations);
		}
		
	}
	
	public void listenForIncomingSms(){
		
		// Reset first so that receivers started after an earlier stopListen do not exit at once.
		m_stop = false;
		
		// Port 16700 carries id-only messages that are resolved on the server; port 16792 carries
		// old messages that contain the full location.
		m_SMSReceiver = new SMSReceiver(this);
		m_SMSReceiver.setPort(16700);
    	m_SMSReceiver.start();

		m_OldSMSReceiver = new SMSReceiver(this);
		m_OldSMSReceiver.setPort(16792);
    	m_OldSMSReceiver.start();
	}

	/*
	 * Stops listening on any network activity. 
	 */
	public void stopListen(){
		m_stop = true;
		if(m_SMSReceiver != null){
			m_SMSReceiver.cleanUp();
		}		
		if(m_OldSMSReceiver != null){
			m_OldSMSReceiver.cleanUp();
		}
	}
	
	/**
	 * Parse cursor for getNextField; handleOldSmsMessage sets m_startIndex before the first call.
	 */
	private int m_startIndex, m_endIndex;
	/**
	 * Returns the text from m_startIndex up to the next delim, or to the end, and moves the cursor
	 * past the delimiter. Two adjacent delimiters give "". Example: "a;b" from 0 with ';' gives
	 * "a" (cursor 2), then "b" (cursor 4), then "".
	 */
	private String getNextField(String text, char delim) {
		String ret = "";
		if(m_startIndex >= text.length())
			ret = "";
		else{
			m_endIndex = text.indexOf(delim, m_startIndex);
			if (m_endIndex == -1) {
				m_endIndex = text.length();
			}
			if (m_endIndex > m_startIndex) {
				ret = text.substring(m_startIndex, m_endIndex);
			}
			m_startIndex = m_endIndex + 1;
		}
		
		return ret;
	}
	
	public void handleNewSmsMessage(String msgText, String phoneNumber){
    Logger.debug("handleNewSmsMessage: msgText="+msgText);
		String fixedPhoneNum = extractPhoneNumber(phoneNumber);
			
		// The id is the run of letters, digits, commas and dots after "id=". Example: "see
		// id=Ab12,x now" gives "Ab12,x".
		int idIndex  = msgText.indexOf("id=") + 3;
		int idIndexEnd = idIndex;
		String validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,.";
		while ( idIndexEnd < msgText.length() && validChars.indexOf(msgText.charAt(idIndexEnd)) >= 0 ) {
			++idIndexEnd;
		}
		String locId = msgText.substring(idIndex, idIndexEnd);
			
		// The counter shares the pendingLocations lock with gotResolvedReceivedSms, which may run
		// on another thread; it is raised before the request goes out, so the reply finds it.
		synchronized (pendingLocations) {
			++receivedCounter;
		}
    Logger.debug("handleNewSmsMessage::receivedCounter="+receivedCounter);
		// The lookup is asynchronous; its reply or its error reaches gotResolvedReceivedSms, which
		// lowers the counter again.
		importSmsMessages(locId, fixedPhoneNum);

	}
	
	private String extractPhoneNumber(String phoneNum) { 
		String fixedPhone = phoneNum.substring(6);
		int colonIdx = fixedPhone.indexOf(':');
		if(colonIdx > -1){
			fixedPhone = fixedPhone.substring(0, colonIdx);
		}
		return fixedPhone;
	}
	
	/**
	 * Only versions up to 2 are parsed. After the first newline come the name, description, phone
	 * and one skipped line, then ';'-separated type, a category id only when the type is 13,
	 * latitude and longitude. Any parse failure is swallowed.
	 */
	public void handleOldSmsMessage(String msgText, String phoneNumber){
		
		try{
			String fixedPhoneNum = extractPhoneNumber(phoneNumber);
			// First we parse the version
			// look for the last ";" and then add 1 to it.
			int versionStart = msgText.lastIndexOf(';') + 1;
			String versionStr = msgText.substring(versionStart);
			byte version = Byte.parseByte(versionStr);
			
			if(version <= 2){
				Location location = new Location();
				m_startIndex = msgText.indexOf('\n') + 1;
				
				String name = getNextField(msgText, '\n');
				location.setSavedName(name);
				
				String descr = getNextField(msgText, '\n');
				location.setDescription(descr);
				
				String phoneNum = getNextField(msgText, '\n');
				location.setPhoneNumber(phoneNum);
				
				// Set the sender phone number.
				location.setSenderPhoneNumber(fixedPhoneNum);
				
				getNextField(msgText, '\n'); // skip unused field
				
				String type = getNextField(msgText, ';');
				location.m_type = Byte.parseByte(type);
				
				if (13 == location.m_type) {
					String categoryID = getNextField(msgText, ';');
					int catID = Integer.parseInt(categoryID);
					location.setCatID(catID);
				}
				String lat = getNextField(msgText, ';');
				location.m_latitude = Integer.parseInt(lat);
				
				String lon = getNextField(msgText, ';');	
				location.m_longitude = Integer.parseInt(lon);
				location.populateMixels();
				// The counter is raised only after a full parse and before id 1 is posted, so a
				// malformed message never leaves the count unbalanced.
				synchronized (pendingLocations) {
					++receivedCounter;
				}				
				m_app.callSeriallySafe(new TMRunnable(1, this, location));
			}
			
		}catch(Exception e){
		}
	}
	
	private void importSmsMessages(String locId, String phoneNum) {
		RemoteLocsImportRequest request = new RemoteLocsImportRequest();
		// Imports one location type (7) starting from the last known server index, for the id sent
		// in the message.
		request.m_types[0] = 7;
		request.m_lastIndexes[0] = s_smsLastIndexOnServer;
		request.m_numTypesToImport = 1;
		request.m_locationId = locId;
		// The sender's phone travels with the request so responseReceivedOnUDM can stamp it on the
		// returned locations.
		request.additionalFields = phoneNum;
		m_app.getUdmHandler().processRequest(request, this, false);
	}


	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IResponseListener#endOfResponse(bradavik.common.app.Request)
	 */
	public void endOfResponse(Request request) {
	}

	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IResponseListener#errorReceived(bradavik.common.app.Request, byte, java.lang.String)
	 */
	public void errorReceived(Request request, byte code, String message) {
		// A failure of the save request shows a dialog naming the single recipient, or generic
		// text 1793 when there are several recipients or the list is null.
		if(m_pendingPhones != null && m_pendingPhones.size() <= 1){
			if(m_pendingPhones != null){
				TMDialog.show(Translator.getText(97, "<contact>", (String)m_pendingPhones.elementAt(0)) , false);
			}
		}else{
			TMDialog.show(Translator.getText(1793) , false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IResponseListener#requestCancelled(bradavik.common.app.Request, boolean)
	 */
	public void requestCancelled(Request request, boolean isClosing) {
	}

	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IResponseListener#responseReceived(bradavik.common.app.Request, byte, byte[])
	 */
	public boolean responseReceived(Request request, byte msgType, byte[] buffer) {
		// Only type 37, the save reply, is handled; other types are ignored but still reported as
		// consumed.
		switch(msgType){
			case 37:
				handleSaveResponse(buffer);
				break;
		}
		return true;
	}
	
	/**
	 * The reply body starts with a modified-UTF string, which is the SMS text. If reading fails,
	 * nothing is sent and the unfinished flag stays set.
	 */
	public void handleSaveResponse(byte[] buffer){
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
		try{
			String smsText = dis.readUTF();
			switch(m_smsAction){
				case SEND_LOCATION_SMS:
					sendSMS(smsText, false);
					break;
				case SEND_LOCATION_NATIVE:
					// This is native send from poi
					m_app.m_sysServices.openNativeSMSApplication("", smsText);
					break;
			}
		}catch(IOException e){
		}
	}

	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IUDMListener#errorOnUDM(bradavik.common.app.Request, java.lang.String)
	 */
	public void errorOnUDM(Request request, String errorMessage) {
		// A failed import still calls gotResolvedReceivedSms with null, so the counter drops and
		// buffered locations are not held forever.
		if (request.getType() == 15) {
			gotResolvedReceivedSms(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see bradavik.common.app.IUDMListener#responseReceivedOnUDM(bradavik.common.app.Request)
	 */
	public void responseReceivedOnUDM(Request request) {
		if (request.getType() == 15) {
			Location[] locations = null;
			RemoteLocsImportRequest req = (RemoteLocsImportRequest)request;
			
			s_smsLastIndexOnServer = req.m_lastIndexes[0];
			// Set the sender phone number of the locations received
			if (req.m_newSMSLocations != null) {
				int numOfLocations = req.m_newSMSLocations.length;
				if(numOfLocations > 0){
					locations =  new Location[numOfLocations];
					String phoneNumber = null;
					// If the carried value is not a String, the locations get a null sender.
					if(req.additionalFields != null && req.additionalFields instanceof String){
						phoneNumber = (String)req.additionalFields;
					}
					for(int i = 0; i < numOfLocations; i++){
						locations[i] = req.m_newSMSLocations[i];
						locations[i].setSenderPhoneNumber(phoneNumber);
						// mixels from lat/lon where the reply gave none (no "PP"), for the map
						locations[i].populateMixels();
						// In idle push mode each location is flagged to show a notification again.
						if (m_app.m_isJavaPushIdleMode) {
							locations[i].setSMSRedisplayNotification();
						}
					}
				}
			}
			// A reply without new locations (an unknown id) still lowers the counter.
			gotResolvedReceivedSms(locations);
		}
	}
	
	/*
	 * Get the all the messages types back so we populate one screen with them.
	 */
	private void gotResolvedReceivedSms(Location[] newLocs) {
		
		boolean receivedALL;
		Location[] allLoc = null;
		Logger.info("gotResolvedReceivedSms");

		synchronized (pendingLocations) {
			--receivedCounter;
			receivedALL = (receivedCounter == 0);

			if (receivedALL) {
				if (pendingLocations != null && pendingLocations.size() > 0) {
					
					int newLocsLength = newLocs != null ? newLocs.length : 0; 
					allLoc = new Location[pendingLocations.size() + newLocsLength];
					
					// Populate array to be sent to listener
					int pendingLocationsSize = pendingLocations.size();
					for (int i = 0; i < pendingLocationsSize; ++i) {
						allLoc[i] = (Location) pendingLocations.elementAt(i);
					}
					pendingLocations.removeAllElements();
					
					// Add new locations 
					for (int i = 0; i < newLocsLength; i++) {
						allLoc[pendingLocationsSize+i] = newLocs[i];
					}
					
				} else { // When we though we had an additional item but we don't!
					// Nothing was buffered, so newLocs is passed on as is; null (nothing new)
					// reaches no listener.
					allLoc = newLocs;
				}
			
			} else { // put in in a pending locations.
				if(newLocs != null){
					for(int i = 0; i < newLocs.length; i++){
						pendingLocations.addElement(newLocs[i]);
					}
				}
			}
		}
		Logger.info("Do recieve all Locations: " + receivedALL);
		if (receivedALL && allLoc != null) {
			m_listener.onResolvedSMSResponse(allLoc);
		}
	}
	
	
	/**
	 * Sends one text to every pending phone, calling onSMSSendFinished after each one. The first
	 * exception stops the loop, so the remaining phones are skipped.
	 */
	private static final class SendSMSThread extends Thread
	{
	    private final boolean notLocationSMS;

	    private final String text;
	    LocationSMS m_outer;
	    
	    public SendSMSThread(LocationSMS outer, String name, boolean notLocationSMS, String text) {
	        super(name);
	        this.notLocationSMS = notLocationSMS;
	        this.text = text;
	        m_outer = outer;
	    }

	    public void run() {
	    	IMessageConnection smsConn;
	    	boolean ownFallback = false;
	    	// In single-connection mode the receiver's port-16700 connection is reused and never
	    	// closed here. The fallback connection is opened on that same port and closed once
	    	// sending ends.
	    	if (DeviceConst.USE_SINGLE_SMS_CONNECTION) {
				if (m_rcvConnectionV5 != null) {
					smsConn = m_rcvConnectionV5;
				} else {
			        smsConn = m_outer.m_app.m_sysServices.createMessageConnection();
			        ownFallback = true;
			        try {
				        // An open failure is ignored here; the send is still attempted below.
				        smsConn.open("sms://:" + 16700);
			        } catch (Exception e) {
			            // nothing
			        }
				}
			} else {
				smsConn = m_outer.m_app.m_sysServices.createMessageConnection();
			}
	        try {
	        	boolean closeConnection = false;
        		// Only a connection created per send is opened and closed per address; a shared
        		// connection stays open and is addressed by sendTextMessage.
        		if (!DeviceConst.USE_SINGLE_SMS_CONNECTION) {
			        closeConnection = true;
		        }
	        	for (Enumeration e = m_outer.m_pendingPhones.elements(); e.hasMoreElements();) {
                    String pendingPhone = (String) e.nextElement();
                    String address;
                    if (notLocationSMS || AppSettings.V_usingSimpleSMS) {
                        // Plain SMS without a port
                        address = "sms://" + pendingPhone;
                    }
                    else {
                        // Location SMS target port 16700, the port the receiving side's
                        // SMSReceiver listens on for id messages.
                        address = "sms://" + pendingPhone + ':' + 16700;
                    }

                    if (closeConnection) {
                    	smsConn.open(address);
                    }
                    smsConn.sendTextMessage(address, text);
                    if (closeConnection) {
                    	smsConn.close();
                    }
                    
                    m_outer.onSMSSendFinished(null, notLocationSMS);
                }
	        }
	        catch(Exception e){
	        	if (!DeviceConst.USE_SINGLE_SMS_CONNECTION) {
	        		closeQuietly(smsConn);
	        	}
	        	m_outer.onSMSSendFinished(e, notLocationSMS);
			}
	        finally {
	        	if (ownFallback) {
	        		closeQuietly(smsConn);
	        	}
	        }
	    }

	    /**
	     * Close failures are ignored, so cleanup after an error cannot throw.
	     */
	    private static void closeQuietly(IMessageConnection conn) {
	    	try {
	    		conn.close();
	    	} catch (Throwable t) {
	    		// ignore
	    	}
	    }

	}
	
	/**
	 * Opens one SMS port and receives until m_stop is set. Each message resets the display idle
	 * timer and goes to the new or old handler by port. A handler exception drops only that
	 * message, while an open or receive exception ends the thread; either way cleanUp runs.
	 */
	private static class SMSReceiver extends Thread {
		
		LocationSMS m_outer;
		private int m_port;
		private IMessageConnection m_rcvConnection = null;
		
	    public SMSReceiver(LocationSMS outer){
	    	super("SmsReceiver");
	    	m_outer = outer;
	    }
	    
	    public void setPort(int port){
	    	m_port = port;
	    }
		
	    public void run() {
	    	Message msg;
			try{
				m_rcvConnection = m_outer.m_app.m_sysServices.createMessageConnection();
				m_rcvConnection.open("sms://:" + m_port );
				// In single-connection mode the connection moves to the shared static field and
				// the local field is nulled, so cleanUp closes it through the static field.
				if (DeviceConst.USE_SINGLE_SMS_CONNECTION) {
                    if (m_port == 16700) {
                        m_rcvConnectionV5 = m_rcvConnection;
                    } else {
                        m_rcvConnectionV4 = m_rcvConnection;
                    }
                    m_rcvConnection = null;
                }
				while (!m_outer.m_stop) {
					msg = null;
                    if (DeviceConst.USE_SINGLE_SMS_CONNECTION) {
                        if (m_port == 16700) {
                            msg = m_rcvConnectionV5.receive();
                        } else {
                            msg = m_rcvConnectionV4.receive();
                        }
                    } else {
                        msg = m_rcvConnection.receive();
                    }
					
		    		if (msg!=null) {
		    			// refresh the idle timer in order to prevent us from going into idle mode
		    			// because of busy state
		    			Display.getInstance().resetDisplay();
		    			
										
		    			String phoneNumber = msg.getAddress();
						try {
							if(m_port == 16700){
								m_outer.handleNewSmsMessage(msg.getPayloadText(), phoneNumber);
							}else{
								m_outer.handleOldSmsMessage(msg.getPayloadText(), phoneNumber);
							}
						} catch (Exception ex) {
							// message dropped; keep receiving
						}
					}
				}
			}
			catch (Exception e) {
				return;
			}
			finally {
				cleanUp();
			}
		}
	    
		/**
		 * Runs both from stopListen on the caller's thread and from the receiver's finally block;
		 * nulling after close makes a second call do nothing. Closing V5 also takes away the
		 * connection SendSMSThread reuses, so a later send opens its own fallback.
		 */
		public void cleanUp() {
				  
			if (DeviceConst.USE_SINGLE_SMS_CONNECTION) {
    			if (m_port == 16700) {
    				if(m_rcvConnectionV5 != null){ 
		        		try {
		        			m_rcvConnectionV5.close();
		        		}
		        		catch (Throwable e) {
		        			// ignore
		        		}
		        		m_rcvConnectionV5 = null;
		        	}
	    		}
				else {
					if(m_rcvConnectionV4 != null){
		        		try {
		        			m_rcvConnectionV4.close();
		        		}
		        		catch (Throwable e) {
		        			// ignore
		        		}
		        		m_rcvConnectionV4 = null;
		        	}
				}
			}
			else {
			  if(m_rcvConnection != null){ 
                try{
                    m_rcvConnection.close();					
                }catch(Throwable e){
                    // nothing
                }
                m_rcvConnection = null;
			  }
			}
		}
	}

}
