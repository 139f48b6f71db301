/*
 * Runs one binary request/response exchange over HTTP POST and delivers its outcome to a response
 * listener. process builds a header (session id, request type, chunk offset, optional cell and GPS
 * fields) followed by the request's own bytes, posts it, then reads a versioned response of typed,
 * optionally gzip-compressed chunks until an end or error chunk arrives. An alarm set in process
 * is checked by doAlarm, which cancels the request when no bytes arrived since the previous check.
 * Recoverable failures re-enqueue a copy that carries the chunk offset, retry count and retry
 * start time. Each outcome is stored in callback fields and then dispatched by run, either inline
 * or on the display's event thread.
 */
package bradavik.network;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IAppServices;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.app.Request;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.GZIPInputStream;
import bradavik.common.util.Logger;
import bradavik.common.util.Params;

import com.sun.lwuit.Display;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.app.IllegalNetworkConfiguration;
import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//////////////////////////////////////////////////////////////////////////////

/**
 * This class should be accessable only from the package
 */
//////////////////////////////////////////////////////////////////////////////
class NetworkRequest implements 
IAlarmWaiter,
ITMDoRun,
Runnable {

//****************************************************************************
// CONSTANTS
//****************************************************************************

private static final int ADO_CLEAN_UP           = 0;

/**
 * Values for m_callBackType, which onCancelled, onResponse, onError and onEndOfResponse set just
 * before notifyCallBack; run switches on them and resets the field to -1 afterwards.
 */
private static final int CBT_ON_CANCELED        = 0;
private static final int CBT_ON_RESPONSE        = 1;
private static final int CBT_ON_ERROR           = 2;
private static final int CBT_ON_END_OF_RESPONSE = 3;

//****************************************************************************
// STATIC MEMBERS
//****************************************************************************

/* package */ static boolean m_collectCellData;
/* package */ static String  m_serverURL;
/* package */ static int     m_cellDataCollectionInterval = -1;
/* package */ static long    m_prevCellDataSentTime       = -1;

//****************************************************************************
// PRIVATE MEMBERS
//****************************************************************************

private       IncaAlarm            m_alarm;
/**
 * Number of resends so far, copied into each resent request; process waits longer as it grows, and
 * a successfully read chunk resets it to 0.
 */
private       int                  m_retryNumber     = 0;
private final String[]             CALLBACK_TYPE_STR = {
    "requestCancelled()", 
    "responseReceived()", 
    "errorReceived", 
    "endOfResponse()"
};
       /**
        * Holds the serialized request; processRequest writes the header and body through m_dos,
        * then takes the bytes and resets it before sending.
        */
       private ByteArrayOutputStream m_baos;
       private DataOutputStream      m_dos;
       /**
        * m_out and m_in are the connection's streams; each is set back to null after closing, so
        * cleanUp, which may run more than once, closes each one at most once.
        */
       private DataOutputStream      m_out;
              DataInputStream        m_in;
       /**
        * Set by cancel when the canceled request must be sent again; process then calls
        * resendRequest(false), which queues a copy without counting a retry.
        */
       private boolean              m_resend  = false;
               private long         m_retryStartTime = -1; // start of the current retry period, -1 if none
               /**
                * Becomes true once a POST completed and a response code was read; it is copied
                * into resent requests and written into their header.
                */
               private boolean      m_receivedByServer = false;
       /**
        * Value of m_bytesReadCurrent at the previous doAlarm check; if the counter has not grown
        * since then, doAlarm treats the request as timed out.
        */
       private int                  m_bytesReadLast    = 0;

/* package */ boolean            m_canceled = false;
/* package */ boolean            m_canceledByUser = false;
/* package */ boolean            m_hasEnded = false;

/* package */ int                  m_callBackType;
/* package */ IHttpConnection       m_connection;
/* package */ Request               m_request;
/* package */ IAppServices          m_services;
/* package */ IResponseListener     m_responseListener;

/* package */ int                  m_offset           = 0;
/* package */ int                  m_bytesReadCurrent = 0;
/* package */ int                  m_basePriority;
/* package */ int                  m_priority;

/* package */ byte  [] m_responseData;
/* package */ byte     m_responseType;
/* package */ byte     m_errorCode;
/* package */ String m_errorMsg;
               /**
                * Retry delay settings: once m_retryNumber exceeds m_maxRetriesWithoutDelay,
                * process waits m_retryNumber * m_delayFactor ms, capped at m_maxDelayTime. The
                * copy constructor does not copy them, so a resent request uses these initial
                * values.
                */
               public int  m_maxRetriesWithoutDelay = 0;
               public int  m_delayFactor            = 3000; // in milliseconds
               public int  m_maxDelayTime = 30000;

//****************************************************************************
// CONSTRUCTOR
//****************************************************************************

/**
 * This class should be accessable only from the package
 */
NetworkRequest(IAppServices services, Request request, IResponseListener responseListener, int priority) {
    // The current priority starts equal to the base priority; resendRequest raises it to the base
    // plus 5.
    m_request    = request;
    m_responseListener = responseListener;
    m_basePriority = priority;
    m_priority   = priority;
    m_services   = services;
    // Each instance gets its own buffer and stream, so a resent copy never shares the request
    // bytes of the request it came from.
    m_baos       = new ByteArrayOutputStream(512);
    m_dos        = new DataOutputStream(m_baos);
}

//****************************************************************************
// CONSTRUCTOR
//****************************************************************************

/**
 * Copy constructor, used when a request is sent again and to report its timeout
 */
public NetworkRequest(NetworkRequest otherRequest) {
    // Carries the retry state and the chunk offset, so a resend continues counting retries and
    // asks for the chunks after the last one delivered. Cancel flags, callback fields and tuning
    // fields are not copied and start from their defaults.
    m_request          = otherRequest.m_request;
    m_responseListener = otherRequest.m_responseListener;
    m_offset           = otherRequest.m_offset;
    m_retryNumber      = otherRequest.m_retryNumber;
    m_receivedByServer = otherRequest.m_receivedByServer;
    m_basePriority     = otherRequest.m_basePriority;
    m_priority         = otherRequest.m_priority;
    m_retryStartTime   = otherRequest.m_retryStartTime;
    m_hasEnded         = false;
    m_services   = otherRequest.m_services;   
    m_baos       = new ByteArrayOutputStream(512);
    m_dos        = new DataOutputStream(m_baos);
}

//****************************************************************************
// PACKAGE PRIVATE METHODS & CALLBACKS
//****************************************************************************

private void notifyCallBack(Runnable toExec){
    // When callbacks must be serialized, the caller is off the event dispatch thread and the
    // request asks to run from it, callSeriallyAndWait runs the callback on that thread and blocks
    // until it returns. Otherwise the callback runs here on the calling thread. In both cases run
    // has finished before the next callback overwrites the shared callback fields.
    if(NetworkManager.getInstance().m_shouldSerializeCallBacks && !Display.getInstance().isEdt() && m_request.m_runNetworkRequestFromEDT == true) Display.getInstance().callSeriallyAndWait(toExec);
    else toExec.run();
}

//////////////////////////////////////////////////////////////////////////////
public void cancel(boolean resendRequestAtFront, boolean canceledByUser) {
//////////////////////////////////////////////////////////////////////////////
    if(resendRequestAtFront){
        // m_resend is only ever set here, never cleared, so one resend request stays in force for
        // this instance.
        m_resend = true;
    }
    m_canceledByUser = canceledByUser;
    m_canceled = true;

    // Wakes process if it is inside its retry delay wait; process checks m_canceled under the same
    // lock before waiting, so the delay is skipped or cut short.
    synchronized(this) {
        this.notify();
    }

    // Resources are closed on a separate thread through doRun(ADO_CLEAN_UP), so the caller does
    // not block on closing the connection. Closing the streams can release a request thread
    // blocked in I/O; process checks m_canceled in its IOException and Throwable handlers and then
    // reports a cancellation instead of an error.
    TMRunnable  run     = new TMRunnable(ADO_CLEAN_UP, this, null);
    Thread      thread = new Thread(run, "NetworkRequest.cleanup");

    thread.start();
}

//////////////////////////////////////////////////////////////////////////////
public void doRun(int code, Object data/*unused*/) {
//////////////////////////////////////////////////////////////////////////////
    if (code == ADO_CLEAN_UP) { cleanUp(); }
}

//****************************************************************************
// PACKAGE METHODS
//****************************************************************************

//////////////////////////////////////////////////////////////////////////////
public void process() {
//////////////////////////////////////////////////////////////////////////////
    int timeout = 45000;
    // Default timeout is 45000 ms; request types 4 and 21 get 90000 ms. The value is the alarm
    // period that doAlarm uses to check for progress.
    byte requestType = m_request.getType(); 
    // these request types may take long, give them 90 sec
    if(requestType == 4 || requestType == 21){
        timeout = 90000;
    }

    try {
        // Worked example with the default settings: m_maxRetriesWithoutDelay 0 and m_delayFactor
        // 3000 give a 6000 ms wait on retry 2 and a 30000 ms wait from retry 10 onward, because of
        // the m_maxDelayTime cap. The first attempt (retry 0) never waits.
        if(m_retryNumber > m_maxRetriesWithoutDelay){
            int delay = Math.min((m_retryNumber * m_delayFactor),m_maxDelayTime);
            if(delay > 0) { 
                synchronized(this) {
                    if (! m_canceled) {
                        this.wait(delay);
                    }
                }
            }
        }
        // The alarm is set after the retry wait, so the wait does not count toward the timeout.
        // cleanUp cancels it in the finally block.
        this.m_alarm = IncaTimer.setAlarm(null, this, timeout);
        if (! m_canceled) 
        {             
            String auxURL ;
            // A URL set on the request overrides the shared server URL; the server code is
            // appended as the sid query parameter in both cases.
            if (m_request.m_URL != null) {
                auxURL = m_request.m_URL;
            } else {
                auxURL = m_serverURL;
            }
            StringBuffer strBuf = new StringBuffer(auxURL);
            strBuf.append("/?sid=");
            strBuf.append(NetworkManager.s_instance.m_serverCode);            
            boolean isWiFiConnected = m_services.isWiFiConnected();
            boolean isUsingWiFi = m_services.isUsingWiFi();            
            // Starts WiFi when it is allowed, connected and not yet in use, and stops it when it
            // is in use but is no longer both allowed and connected; otherwise the current state
            // is kept.
            if (Params.USE_WIFI_WHEN_AVAILABLE && isWiFiConnected && !isUsingWiFi) { //wifi can be used now
                m_services.startUsingWiFi();
            }else if (!(Params.USE_WIFI_WHEN_AVAILABLE && isWiFiConnected) && isUsingWiFi) { //wifi should no longer be used
                m_services.stopUsingWiFi();
            }            
            // Fake requests never open a connection; their chunks come from the request itself
            // through processFakeRequest.
            if(m_request.m_fake) {
                processFakeRequest();
            } else {
                m_connection = m_services.getHttpConnection(strBuf.toString(), 3, true); 
                if (! m_canceled) {
                    processRequest(strBuf.toString());
                }
                // processRequest sets m_hasEnded for any response code other than 200, so the body
                // is read only after a 200; an invalid request body sets m_canceled instead.
                if (! m_canceled && ! m_hasEnded) {
                    processResponse();
                }
            }
        }
        // This also covers a request whose body was invalid: processRequest marked it canceled, so
        // the listener gets requestCancelled.
        if (m_canceled)
        {
            onCancelled();
            if (m_resend) {
                this.resendRequest(false);
            }
        }
    } catch (IllegalNetworkConfiguration notsup) {
        // Configuration errors are reported as error -1 without retrying, unlike IOException
        // below.
        String msg = notsup.getClass().getName() + ":" + notsup.getMessage();
        msg += "\n" + m_services.getStackTrace(notsup);
        onError((byte) -1, msg);
    } catch (IOException io) {
        // Error, try again later
        if (m_canceled)
        {
            // A canceled request often fails with an IOException because cancel closes its
            // streams, so the failure is reported as a cancellation rather than retried.
            onCancelled();
            if (m_resend) {
                this.resendRequest(false);
            }
            return;
        }
        io.printStackTrace();     
        String msg = io.getClass().getName() + ":" + io.getMessage();
        msg += "\n" + m_services.getStackTrace(io);
        // I/O failures are treated as recoverable: handleRecoverableError either resends or, once
        // the retry limit is reached, reports error -1.
        this.handleRecoverableError((byte) -1, msg);
    } catch (SecurityException s) {
        if (!m_canceled) {
            // Security failures are reported once as error -127 with the exception message, or its
            // toString when the message is empty, and are never retried.
            String msg = "NetworkRequest.process() exception: ";
            String excMsg = s.getMessage();
            if (excMsg == null || excMsg.length() == 0)
                excMsg = s.toString();
            if (excMsg != null && excMsg.length() != 0)
                msg += ": " + excMsg;     
            onError((byte) -127, msg);     
        }
    } catch (Throwable ee) {
        // Any other failure, including the Error thrown for an unknown response version, is
        // reported as error -2 unless the request was canceled, in which case it follows the
        // cancellation path.
        if (!m_canceled) {
            ee.printStackTrace();
            String msg = "NetworkRequest.process() exception: ";     
            String excMsg = ee.getMessage();
            if (excMsg == null || excMsg.length() == 0)
                excMsg = ee.toString();
            if (excMsg != null && excMsg.length() != 0)
                msg += ": " + excMsg;     
            msg += "\n" + m_services.getStackTrace(ee);
            onError((byte) -2, msg);
        } else {
            onCancelled();
            if (m_resend) {
                this.resendRequest(false);
            }
        }
    } finally {
        // Runs on every exit, including the early return in the IOException handler, so the alarm,
        // the streams and the connection are always released.
        cleanUp();                    
    }
}

//****************************************************************************
// PRIVATE METHODS
//****************************************************************************

//////////////////////////////////////////////////////////////////////////////
private void resendRequest(boolean increaseRetryCounter)
//////////////////////////////////////////////////////////////////////////////
{
	// Recoverable errors pass true and count a retry; a resend after cancel(true, ...) passes
	// false and keeps the count unchanged.
	if(increaseRetryCounter){
		m_retryNumber++;
	}
	
    // The raised priority is set before the copy is made, so the copy carries it; the base
    // priority stays unchanged, so repeated resends always use base plus 5 and never climb
    // further.
    m_priority        = m_basePriority + 5;
    NetworkRequest nr = new NetworkRequest(this);
    NetworkManager.s_instance.enqueue(nr);
}

//////////////////////////////////////////////////////////////////////////////
private void processRequest(String url) throws Exception 
//////////////////////////////////////////////////////////////////////////////
{
    // The header and the request body share one buffer, so the body follows the header directly in
    // the POST payload.
    writeRequestHeader(m_dos);

    // A false return means the request could not serialize itself; the request is marked canceled
    // and no connection I/O happens.
    boolean ret = m_request.writeBytes(m_dos);
    
        if (!ret) {
            // do not send the request if it is not valid            
            m_canceled = true;
        } else {
            m_dos.flush();
            
            // The buffer is reset after copying, and Content-Length is taken from that copy.
            byte [] data = m_baos.toByteArray();
            m_baos.reset();
            m_connection.setRequestMethod("POST");
            m_connection.setRequestHeader("Content-Length", String.valueOf(data.length));
            m_connection.setRequestHeader("User-Agent", "Welrevia");
            m_connection.setRequestHeader("Pragma", "no-cache" );
            m_connection.setRequestHeader("Cache-Control", "no-store");
            m_connection.setRequestHeader("Accept", "application/octet-stream");

            String cookieValue = CookieManager.getInstance().getCookieHttpRequestHeader();
            if ((cookieValue != null) && (cookieValue.length() > 0)) {
                m_connection.setRequestHeader("Cookie", cookieValue);
            }
            
            if(m_services.shouldAddContentToHeaderRequest())
            {
                m_connection.setRequestHeader("Content-type", "application/octet-stream");
            }
            
            // The Authorization header uses Basic scheme: Base64 of "user:pass", using the
            // platform default encoding from getBytes. It is sent until a 200 arrives while
            // s_isAuthNeeded is false.
            if (NetworkManager.s_sendAuthHeader) {
                StringBuffer userData = new StringBuffer(128);
                userData.append(NetworkManager.s_authUser);
                userData.append(":");
                userData.append(NetworkManager.s_authPass);
                String ud = userData.toString();
                String encoded = new String(Base64Encode(ud.getBytes()));
                String authString = "Basic " + encoded;
                m_connection.setRequestHeader("Authorization", authString);    
            }
            
            System.currentTimeMillis();
            m_out = new DataOutputStream(m_connection.openOutputStream());
            m_out.write(data);
            m_out.close();
            m_out = null;
            
            // The input stream is opened before the code is checked; cleanUp closes it in every
            // outcome.
            int responseCode = m_connection.getResponseCode();
            boolean success = false;
            m_in = new DataInputStream(m_connection.openInputStream());
             // Every case sets success, so the switch runs exactly once.
             while (!success)
             {
                 switch(responseCode)
                 {
                  
                     case 200:
                         success = true;
                         // After a 200 response, the auth header is dropped only if no 401 was
                         // seen; after a 401 it keeps being sent on later requests.
                         if (! NetworkManager.s_isAuthNeeded) {
                             NetworkManager.s_sendAuthHeader = false;
                         }
                         break;
                        // Authentication issue
                     case 401:
                             // No break here: a 401 marks auth as needed and then falls through to
                             // the 407 handling, so both codes end the request and pass it to
                             // handleAuthentication.
                             NetworkManager.s_isAuthNeeded = true;
                     case 407: {
                         success = true;
                         m_hasEnded = true;
                         NetworkManager.s_instance.handleAuthentication(this);
                         break;
                     }
                     case 406: {
                         success = true;
                         m_hasEnded = true;
                         // 406 is reported as error -9 without retrying.
                         onError((byte) -9, "HTTP error 406");                    
                         break;
                     }
                     default:
                         success = true;
                         m_hasEnded = true;
                         // Any other code goes through handleRecoverableError, so it may be
                         // resent; m_hasEnded keeps process from reading a body.
                         handleRecoverableError((byte) -9, "HTTP error " + responseCode);
                         break;
            }
        }
        m_receivedByServer = true;
    }  
}

//////////////////////////////////////////////////////////////////////////////
private void writeRequestHeader(DataOutputStream dos) throws IOException 
//////////////////////////////////////////////////////////////////////////////
{
	// Header layout: format byte (6 with the new login protocols, else 4), session id, request
	// type, chunk offset, received flag, request version, a constant true flag, then the cell/GPS
	// block.
	dos.writeByte(Params.m_UseNewLoginProtocols ? 6 : 4);
	if (Params.m_UseNewLoginProtocols) {
		// Format 6 sends the session id as a UTF string, or "-1" when the request chooses not to
		// use the current one. Format 4 parses it as an int, so a non-numeric id throws
		// NumberFormatException, which process reports as error -2.
		dos.writeUTF( m_request.useCurrentSessionIdOnHeader() ? NetworkManager.s_sessionID : "-1");
	}
	else {
		dos.writeInt(Integer.valueOf(NetworkManager.s_sessionID));
	}
    dos.writeByte(m_request.getType());
    // m_offset is the count of chunks already delivered, so a resent copy starts after the last
    // chunk delivered.
    dos.writeInt (m_offset);
    dos.writeBoolean(m_receivedByServer);
    dos.writeByte (m_request.getVersion());
    dos.writeBoolean(true);
    long currTime = System.currentTimeMillis();
    // Cell data goes out at most once per interval, shared by all requests through the static
    // time. Because that time starts at -1, the first eligible request always sends it. Example:
    // with a 60000 ms interval, a request 30 s after the last send writes the 0 byte instead.
    if(m_collectCellData && m_cellDataCollectionInterval >= 0 && (currTime-m_prevCellDataSentTime) > m_cellDataCollectionInterval)
    {
       m_prevCellDataSentTime = currTime;
       
        CellData cd = m_services.getCellData();
        GPSPacket gpsPkt = null;
        // send cellData & GPS data
        if(cd != null && cd.m_isValid)
        {
            // When the GPS packet is missing or its source is not 0, the cell data is marked
            // invalid, so writeCellAndGPSData writes only the 0 byte and never reads the null
            // packet.
            gpsPkt = m_services.getGPSPacket();            
            // if gps packet is not valid, set cell data to be invalid
            if (gpsPkt==null || gpsPkt.m_source != 0)
                cd.m_isValid = false;
        }
                
        writeCellAndGPSData(dos, cd, gpsPkt);
    }
    else
    {
    	dos.writeByte(0); // no cellData +  no gps
    }
}

//////////////////////////////////////////////////////////////////////////////
public void writeCellAndGPSData(DataOutputStream dos, CellData cd, GPSPacket gpsPkt ) throws IOException
//////////////////////////////////////////////////////////////////////////////
{
	// Writes a count byte followed by (int tag, UTF value) pairs. Each cell or WiFi field that
	// fails validation is set to null on cd, so the write phase can test for null; this changes
	// the caller's object.
	if(cd != null && cd.m_isValid)
    {
        // num of params
        byte validParamsNum = 0;
        
        if(cd.isValid(cd.m_lac)){
            validParamsNum++;
        }
        else {
        	cd.m_lac = null;
        }
        
        if(cd.isValid(cd.m_cellId)){
            validParamsNum++;
        }
        else {
        	cd.m_cellId = null;
        }
        
        if(cd.isValid(cd.m_mcc)){
            validParamsNum++;
        }
        else {
        	cd.m_mcc = null;
        }
        
        if(cd.isValid(cd.m_mnc)){
            validParamsNum++;
        }
        else {
        	cd.m_mnc = null;
        }
        if(cd.isValid(cd.m_homeMcc)){
            validParamsNum++;
        }
        else {
        	cd.m_homeMcc = null;
        }
        if(cd.isValid(cd.m_homeMnc)){
            validParamsNum++;
        }
        else {
        	cd.m_homeMnc = null;
        }
        if(cd.isValid(cd.m_ucid)){
            validParamsNum++;
        }
        else {
        	cd.m_ucid = null;
        }
        
        if(cd.isValid(cd.m_cellSignalStrength)){
            validParamsNum++;
        }
        else {
        	cd.m_cellSignalStrength = null;
        }
        
        if(cd.isValid(cd.m_wifiMAC)){
            validParamsNum++;
        }
        else {
        	cd.m_wifiMAC = null;
        }
        if(cd.isValid(cd.m_wifiSSID)){
            validParamsNum++;
        }
        else {
        	cd.m_wifiSSID = null;
        }
        
        if(cd.isValid(cd.m_wifiSignalStrength)){
            validParamsNum++;
        }
        else {
        	cd.m_wifiSignalStrength = null;
        }
        
        
        
        // Without any valid cell or WiFi field, no GPS data is sent either.
        if(validParamsNum == 0){
            // no actual data sent
            dos.writeByte(0); // no cellData +  no gps
        }
        else            
        {
            // Latitude and longitude are always sent once cell data exists; the four optional GPS
            // fields count only when above -1. Example: 3 valid cell fields plus velocity and HDOP
            // give 3 + 2 + 2 = 7.
            validParamsNum += 2; // for latitude & longitude
            
            if(gpsPkt.m_velocity > -1){
                validParamsNum++;
            }
            if(gpsPkt.m_heading > -1){
                validParamsNum++;
            }
            
            if(gpsPkt.m_HDOP > -1){
                validParamsNum++;
            }
            
            if(gpsPkt.m_posAccuracy > -1){
                validParamsNum++;
            }
                
            
            dos.writeByte(validParamsNum);
            
            // Tags 1 to 11 follow a fixed order, and a field is written only if it survived
            // validation above, so the number of pairs matches the count byte.
            if(cd.m_lac != null) {
                dos.writeInt(1);
                dos.writeUTF(cd.m_lac);
            }
            if(cd.m_cellId != null) {
                dos.writeInt(2);
                dos.writeUTF(cd.m_cellId);
            } 
            if(cd.m_mcc != null) {
                dos.writeInt(3);
                dos.writeUTF(cd.m_mcc);
            }
            if(cd.m_mnc != null) {
                dos.writeInt(4);
                dos.writeUTF(cd.m_mnc);
            }
            
            if(cd.m_homeMcc != null) {
                dos.writeInt(5);
                dos.writeUTF(cd.m_homeMcc);
            }
            if(cd.m_homeMnc != null) {
                dos.writeInt(6);
                dos.writeUTF(cd.m_homeMnc);
            }
            if(cd.m_ucid != null) {
                dos.writeInt(7);
                dos.writeUTF(cd.m_ucid);
            } 
            if(cd.m_cellSignalStrength != null) {
                dos.writeInt(8);
                dos.writeUTF(cd.m_cellSignalStrength);
            } 
            if(cd.m_wifiMAC != null) {
                dos.writeInt(9);
                dos.writeUTF(cd.m_wifiMAC);
            }
            if(cd.m_wifiSSID != null) {
                dos.writeInt(10);
                dos.writeUTF(cd.m_wifiSSID);
            } 
            if(cd.m_wifiSignalStrength != null) {
                dos.writeInt(11);
                dos.writeUTF(cd.m_wifiSignalStrength);
            }
            
            // send GPS data
            dos.writeInt(12);
            // GPS values are sent as decimal strings; HDOP (tag 17) is written before position
            // accuracy (tag 16).
            dos.writeUTF(Integer.toString(gpsPkt.m_lat));
            dos.writeInt(13);
            dos.writeUTF(Integer.toString(gpsPkt.m_lon));
            
            if(gpsPkt.m_velocity > -1){
                dos.writeInt(14);
                dos.writeUTF(Integer.toString(gpsPkt.m_velocity));
            }
            if(gpsPkt.m_heading > -1){
                dos.writeInt(15);
                dos.writeUTF(Integer.toString(gpsPkt.m_heading));
            }
            if(gpsPkt.m_HDOP > -1){
                dos.writeInt(17);
                dos.writeUTF(Integer.toString(gpsPkt.m_HDOP));
            }
            
            if(gpsPkt.m_posAccuracy > -1){
                dos.writeInt(16);
                dos.writeUTF(Integer.toString(gpsPkt.m_posAccuracy));
            }
        }            
    }
    else
    {
        dos.writeByte(0); // no cellData +  no gps
    }
}

//////////////////////////////////////////////////////////////////////////////
private void processResponse() throws Exception 
//////////////////////////////////////////////////////////////////////////////
{
    // Update cookies
    CookieManager.getInstance().setCookie(m_connection.getResponseHeaderValue("Set-Cookie"));
    
    // Version 0 carries an int session id and version 6 a UTF one; any other value throws an
    // Error.
    byte  headerVersion = readByte(m_in);
    
    switch (headerVersion) {
    case 0: 
    case 6:
        String stId;
        
        if (headerVersion == 0) {
            stId = Integer.toString(readInt(m_in));
        }
        else {
            stId = readUTF(m_in);
        }
        // The server's session id is adopted only for request type 8, and only when no session
        // exists yet ("-1") and the server returned a real id.
        if (m_request.getType() == 8 && 
            NetworkManager.s_sessionID.equals(Integer.toString(-1)) && 
           ! stId.equals(Integer.toString(-1))) 
        {               
            NetworkManager.s_sessionID = stId;
        }
        
        DataInputStream dis = m_in;
       
        // read all chunks of the response
        while (! m_canceled) {
            DataInputStream currDis = dis;
            // Each chunk starts with a compression flag read straight from m_in; when it is 1, the
            // compressed size and the uncompressed size (ignored) follow, then the compressed
            // bytes, which are unzipped into a stream holding the chunk.
            int isZipped = m_in.readByte();
            if(1 == isZipped){
               int sizeOfZippedChunk = m_in.readInt();
               m_in.readInt(); // size before unzip
               byte [] zippedData = readChunk(m_in, sizeOfZippedChunk);
            currDis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(zippedData)));
            }
            // read chunk
            byte  type  = readByte(currDis);

            // Only the type and the length go through the counting helpers; chunk bytes read
            // through readChunk and the compression fields are not added to m_bytesReadCurrent,
            // which doAlarm uses to detect progress.
            int length = readInt(currDis);

            byte[] data;
            try{
                data = readChunk(currDis, length);
            }catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("NetworkRequest error reading request type " + m_request.getType() + " alloc " + length + " byte :" + m_request.toString());
                Logger.info("NetworkRequest error reading request type " + m_request.getType() + " alloc " + length + " byte :" + m_request.toString());
                throw(e);
            }

            if (m_canceled) {
                break;
            }
            // end of response
            if (type == 1) {                
                // Resources are released and m_hasEnded is set before the listener is told, so
                // doAlarm stops and the connection is closed when endOfResponse runs.
                cleanUp();
                m_hasEnded = true;                
                onEndOfResponse();
                break;
            } 
            
            // error chunk: error code and message
            if (type == 0) {                
                // An error chunk's payload is a code byte followed by a UTF message, and it ends
                // the response.
                DataInputStream dataStream = new DataInputStream(
                        new ByteArrayInputStream(data));
                byte errCode = dataStream.readByte();
                String errMsg  = dataStream.readUTF();
                onError(errCode, errMsg);
                
                break;
            } 

            
	        if(type == 100)
            {
                // Chunk type 100 ends the response with error -60.
                onError((byte) -60,"chunk 100");
                break;
            }

                // Advancing m_offset after each delivered chunk lets a later resend skip what was
                // already delivered; receiving data also resets both retry counters, so a later
                // failure starts a new retry period.
                onResponse(type, data);
                m_offset++;
                m_retryNumber = 0;
                m_retryStartTime = -1;
            
        }
        break;
    default:
        throw new Error("The response version " + headerVersion + " is not supported");
    }
}

//////////////////////////////////////////////////////////////////////////////
private void cleanUp() 
////////////////////////////////////////////////////////////////////////////// 
{
	// Each resource is closed only if set and then nulled, with close failures ignored, so calling
	// cleanUp repeatedly (from process, processResponse and the cancel thread) does no harm.
	if (m_alarm != null) {
        IncaTimer.cancelAlarm(m_alarm);
		m_alarm = null;
	}    
	if (m_out != null)  {
		try { m_out.close();        } catch (Exception ex) { }
		m_out = null;
	} 
    if (m_in != null)  {
        try { m_in.close();         } catch (Exception ex) { }
        m_in = null;
    }     
    if (m_connection != null) {        
        try { m_connection.close(); } catch (Exception ex) { }            
		m_connection = null;
    }    
}

//////////////////////////////////////////////////////////////////////////////
private void processFakeRequest() throws IOException 
//////////////////////////////////////////////////////////////////////////////
{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    boolean hasMore;

    // Each writeFakeResponse call must write at least the type byte: the first byte is the chunk
    // type and the rest is its data, and the return value says whether more chunks follow.
    do {
        hasMore        = m_request.writeFakeResponse(dos);
        byte [] bytes  = baos.toByteArray();
        baos.reset();
        byte    type   = bytes[0];
        byte [] data   = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, data, 0, bytes.length - 1);
        onResponse(type, data);
    } while (hasMore);

    // Fake responses always end with endOfResponse, since no error chunk can occur on this path.
    onEndOfResponse();
}

/**
 * Reads exactly length bytes through a buffer of at most 4096 bytes. Example: 10000 bytes are read
 * as 4096, 4096 and 1808. A negative length throws IOException, zero returns an empty array, and
 * an early end of stream makes readFully throw EOFException.
 */
private static byte[] readChunk(DataInputStream dis, int length) throws IOException {
    if (length < 0) {
        throw new IOException("Invalid chunk length " + length);
    }
    byte[] buf = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
    int remaining = length;
    while (remaining > 0) {
        int n = Math.min(remaining, buf.length);
        dis.readFully(buf, 0, n);
        out.write(buf, 0, n);
        remaining -= n;
    }
    return out.toByteArray();
}

/**
 * These helpers add to m_bytesReadCurrent so doAlarm can see progress; readUTF counts two bytes
 * per character plus 2, not the UTF-8 length read from the stream.
 */
private byte     readByte (DataInputStream dis) throws IOException { byte   retVal = dis.readByte();    m_bytesReadCurrent += 1;             return retVal; }
private int      readInt  (DataInputStream dis) throws IOException { int    retVal = dis.readInt();     m_bytesReadCurrent += 4;             return retVal; }
private String   readUTF  (DataInputStream dis) throws IOException { String retVal = dis.readUTF();    m_bytesReadCurrent += retVal.length() * 2 + 2; return retVal; }

//****************************************************************************
// INTERFACE IAlarmWaiter IMPLEMENTATION
//****************************************************************************

//////////////////////////////////////////////////////////////////////////////
public boolean doAlarm(int id) 
//////////////////////////////////////////////////////////////////////////////
{
    // Returns false once the request has ended or been canceled, or when it timed out, and true
    // only while bytes keep arriving between checks.
    boolean  retVal = true;
    if(   m_hasEnded == true 
       || m_canceled == true)
    {
        retVal = false;
    }
    else
    {
        // there was a read since the last time we checked                    
        if(m_bytesReadCurrent > m_bytesReadLast) 
        {        
            m_bytesReadLast = m_bytesReadCurrent;
            // For base priority 10 or lower, progress also sets the alarm's millis to the
            // manager's m_timeOut.
            if(m_basePriority <= 10)
            {
                m_alarm.m_millis = NetworkManager.s_instance.m_timeOut;
            }
         }
         else // no bytes read, that's why the alarm triggered
         {
             retVal = false;        
             // The request is cancelled first so process() stops without retrying, and the timeout
             // is reported here as error -3, through a copy whose callback fields the request
             // thread, still delivering its own callbacks, does not write.
             cancel(false, false);
            String msg = "Timeout"; // let the message be 'Timeout'   
             new NetworkRequest(this).onError((byte) -3, msg);
         }
     }
    return retVal;
 }
 
 //****************************************************************************
 // PROTOCOL METHODS
 //****************************************************************************
 
protected void onCancelled() {
     // Each on* method sets m_callBackType and the related data fields, then hands this to
     // notifyCallBack, so run reads the values just set; without a listener nothing is dispatched.
     if (m_responseListener != null) {
         m_callBackType     = CBT_ON_CANCELED;
        notifyCallBack(this);
     }
 }
 
protected void onResponse(byte type, byte [] data) {
     // The cumulative size counts every chunk delivered here, even when the request has no
     // listener.
     NetworkManager.m_cumulativeDataSize += data.length;
     if (m_responseListener != null) {
         m_callBackType     = CBT_ON_RESPONSE;
        m_responseType      = type;
        m_responseData      = data;
        notifyCallBack(this);
     }
 }
 
 protected void onEndOfResponse() {
     if (m_responseListener != null) {
         m_callBackType     = CBT_ON_END_OF_RESPONSE;
        notifyCallBack(this);
     }
 }
 
protected void onError(byte code, String msg) {
     if (m_responseListener != null) {
         m_callBackType     = CBT_ON_ERROR;
        m_errorCode         = code;
        m_errorMsg          = msg;
        notifyCallBack(this);
     }    
 }

 //****************************************************************************
// MISC METHODS
//****************************************************************************

//////////////////////////////////////////////////////////////////////////////
private void handleRecoverableError(byte errorCode, String msg)
//////////////////////////////////////////////////////////////////////////////
{
    // Requests with base priority 50 or higher retry by count: with m_maxBlockingRetries 3,
    // retries 0, 1 and 2 resend and the error is reported at 3. Lower priorities retry by time
    // instead.
    if(m_basePriority >= 50){
        if(m_retryNumber == NetworkManager.s_instance.m_maxBlockingRetries) { // out of retries, report the error
            onError(errorCode, msg);
        }
        else {
            resendRequest(true);
        }    
    }
    else{
        // The start time is copied into each resend, so the period runs from the first failure
        // across all copies until a chunk arrives and resets it; the error is reported once more
        // than m_timeOut has passed since then.
        if(m_retryStartTime < 0){// first recoverable error
            m_retryStartTime = System.currentTimeMillis();
        }
        
        
        if( (System.currentTimeMillis() - m_retryStartTime) > NetworkManager.s_instance.m_timeOut){
            onError(errorCode, msg);
        }
        else{
            resendRequest(true);
        }
    }
}
    
/**
 * Lookup table for Base64Encode: index 0-25 map to A-Z, 26-51 to a-z, 52-61 to 0-9, then '+' and
 * '/'.
 */
private static char   s_mapping[] = new char[64];

static {
    int idx = 0;                 // Base64Encode uses this table
    for (char c = 'A'; c <= 'Z'; c++)
        s_mapping[idx++] = c;
    for (char c = 'a'; c <= 'z'; c++)
        s_mapping[idx++] = c;
    for (char c = '0'; c <= '9'; c++)
        s_mapping[idx++] = c;
    
    s_mapping[idx++] = '+';
    s_mapping[idx++] = '/';
}
/**
 * Encodes in groups of three bytes into four characters, padding with '=' past the data length.
 * Example: "ab" gives iLen 2, oDataLen (8 + 2) / 3 = 3 and oLen 4; the groups 24, 22, 8 map to
 * "YWI" and position 3 becomes '=', giving "YWI=".
 */
private static char []  Base64Encode (byte [] in) {
    int iLen = in.length;
    int oDataLen = (iLen * 4 + 2) / 3;       // output length without padding
    int oLen = ((iLen + 2) / 3) * 4;         // output length including padding

    char [] out = new char[oLen];
    int ip = 0;
    int op = 0;

    while (ip < iLen) {
        int i0 = in[ip++] & 0xff;
        // Missing bytes in the last group are treated as 0, and the oDataLen checks below turn
        // their output positions into '='.
        int i1 = ip < iLen ? in[ip++] & 0xff : 0;
        int i2 = ip < iLen ? in[ip++] & 0xff : 0;
        int o0 = i0 >>> 2;
        int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
        int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
        int o3 = i2 & 0x3f;

        out[op++] = s_mapping[o0];
        out[op++] = s_mapping[o1];
        out[op] = op < oDataLen ? s_mapping[o2] : '=';
        op++;
        out[op] = op < oDataLen ? s_mapping[o3] : '=';
        op++;
    }

    return out;
}

//****************************************************************************
// INTERFACE Runnable IMPLEMENTATION
//****************************************************************************

public void run() {
    // Runs one stored callback. After a user cancel, only the cancel callback gets through, so
    // late responses or errors from the request thread are dropped.
    try {
        // once canceled by the user, only the cancel callback is delivered
        if (m_callBackType == CBT_ON_CANCELED || !m_canceledByUser) {
        //Dispatch based on command
        switch (m_callBackType) {
        case CBT_ON_RESPONSE: {
            // Receiving a chunk clears the manager's APN selection on error flag. The generic
            // listener sees each chunk first; if it reports the chunk as handled, the request's
            // own listener is not called.
            NetworkManager.s_instance.m_invokeAPNSelectionOnError = false;
            //notify generic response handler of chunk type
            boolean chunkHandledByGenericRepsonseListener = false;
            if(NetworkManager.s_instance.m_genericResponseListener != null){
            chunkHandledByGenericRepsonseListener = NetworkManager.s_instance.m_genericResponseListener.responseReceived(m_request, m_responseType, m_responseData);
            }
            if(!chunkHandledByGenericRepsonseListener){
                m_responseListener.responseReceived(m_request, m_responseType, m_responseData);
            }
        }       
        break;
        
        case CBT_ON_END_OF_RESPONSE:
            if(NetworkManager.s_instance.m_genericResponseListener != null){
                NetworkManager.s_instance.m_genericResponseListener.endOfResponse(m_request);
            }
        m_responseListener.endOfResponse(m_request);
        break;
        
        case CBT_ON_ERROR:
            // Error -61 goes only to the generic listener; every other code goes to the request's
            // listener.
            if(-61 == m_errorCode) {
                NetworkManager.s_instance.m_genericResponseListener.errorReceived(m_request, m_errorCode, m_errorMsg);
            } else {
                m_responseListener.errorReceived(m_request, m_errorCode, m_errorMsg);
            }
        break;

        case CBT_ON_CANCELED:
            // The listener learns whether the request is about to be resent.
            m_responseListener.requestCancelled(m_request, m_resend);
            break;
        }
        }
    } catch(Throwable tt) {
        // Listener exceptions are swallowed, and the callback fields are reset on both paths, so
        // the response data is released and m_callBackType stays at -1 until the next callback.
        m_callBackType   = -1;
        m_responseData   = null;
        m_errorMsg       = null;
        return;
    }
    m_callBackType   = -1;
    m_responseData   = null;
    m_errorMsg       = null;
}
}
