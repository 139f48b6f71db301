/*
 * Serializes location-import (type 15) and address-update (type 16) requests so that only one is
 * in flight at a time. Each one goes through the application's network manager, with this handler
 * as the response listener. A request that arrives while the handler is busy is queued together
 * with its listener and wait-screen flag. When a response or error comes back, the busy flag is
 * cleared and the oldest queued request is replayed through processRequest. m_request and
 * m_listener hold the in-flight request and its listener from sending until the callback.
 */
package inca.app.handlers;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.IUDMListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import inca.app.Polaris;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.protocol.RemoteAddressRequest;
import inca.app.protocol.RemoteLocsImportRequest;
import inca.app.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class UDMHandler implements IResponseListener
{
    /**
     * The request currently sent to the network; responseReceived and errorReceived reset it to
     * null before the next queued request is started.
     */
    private Request m_request;

    private IUDMListener m_listener = null;
    public boolean       m_showWaitScrn = true;

    /**
     * True while a request is being processed or awaiting its response; read and written under the
     * queue lock so that queuing and draining agree on it.
     */
    private boolean      m_isBusy    = false;
    
    /**
     * FIFO of Object[3] entries {request, listener, Boolean showWaitScrn} waiting for the handler
     * to become free; it is also the lock object that guards m_isBusy.
     */
    private Vector RemoteLocationsRequestSavedVector = null;

    private Polaris m_app;

    public UDMHandler(Polaris app)
    {
        m_app = app;
        RemoteLocationsRequestSavedVector = new Vector(2);
    }

    /**
     * Decodes a type-24 response into the in-flight RemoteLocsImportRequest. First comes a byte
     * with the number of type records. Then, for at most two records, a type byte, an int last
     * index, a short deleted count and a short new count. After that, per record in the same
     * order, come the deleted IDs as longs followed by the new locations. Any exception is
     * reported through errorOnUDM with an empty message instead of the success callback.
     */
    public void parseRemoteLocsImportResponse(byte[] chunk)
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
        try
        {
            byte numTypes = dis.readByte();
            RemoteLocsImportRequest req = (RemoteLocsImportRequest)m_request;
            int i;
            // Only the first two header records are read, matching the two slots in each per-type
            // array filled here.
            for (i = 0; i < numTypes && i < 2; i++)
            {
                req.m_types[i]      = dis.readByte();
                req.m_lastIndexes[i]= dis.readInt();
                req.m_deletedNum[i] = dis.readShort();
                req.m_newNum[i]     = dis.readShort();
            }
            for (i = 0; i < numTypes && i < 2; i++)
            {
                byte type = req.m_types[i];
                long[] deletedIDsArr = null;
                Location[] newLocArr = null;
                switch(type)
                {
                    case 1:
                        // Target arrays are allocated only when not already set. Type 1 fills both
                        // deleted saved-location IDs and new saved locations, and type 7 fills
                        // only new SMS locations. Example: deleted=3 and new=2 give a long[3] and
                        // a Location[2].
                        if (req.m_deletedNum[i] > 0 && req.m_deletedSavedLocIds == null)
                        {
                            req.m_deletedSavedLocIds = new long[req.m_deletedNum[i]];
                            deletedIDsArr = req.m_deletedSavedLocIds;
                        }
                        if (req.m_newNum[i] > 0 && req.m_newSavedLocations == null)
                        {
                            req.m_newSavedLocations = new Location[req.m_newNum[i]];
                            newLocArr = req.m_newSavedLocations;
                        }
                        break;
                    case 7:
                        if (req.m_newNum[i] > 0 && req.m_newSMSLocations == null)
                        {
                            req.m_newSMSLocations = new Location[req.m_newNum[i]];
                            newLocArr = req.m_newSMSLocations;
                        }
                        break;
                    default:
                        break;
                }

                for (int j = 0; j < req.m_deletedNum[i]; j++)
                    deletedIDsArr[j] = dis.readLong();
                for (int j = 0; j < req.m_newNum[i]; j++) {
                    newLocArr[j] = new Location();
                    newLocArr[j].read(dis);
                    // A location that decoded with a name is marked resolved; unnamed ones are
                    // left unmarked.
                    if ( newLocArr[j] != null && newLocArr[j].getName() != null)
                    {
                        newLocArr[j].m_isResolved = true;
                    }
                }
            }
            // Success is reported with the same request object, which now carries the decoded
            // arrays.
            m_listener.responseReceivedOnUDM(m_request);
        }
        catch(Exception ex)
        {
            m_listener.errorOnUDM(m_request, "");
        }
    }

    /**
     * Entry point for callers. A null listener drops the call silently, and a null request is
     * reported as an error. If another request is in flight the call is queued and returns.
     * Otherwise the handler is marked busy, empty requests are rejected, and valid type 15 or 16
     * requests are sent with a timeout of 10 without a wait screen or 50 with one.
     */
    public void processRequest(Request request, IUDMListener listener, boolean showWaitScrn)
    {
        int WaitScreenInactivityTimeout = 50;
        if (listener == null)
            return;
        if (request == null) {
            listener.errorOnUDM(request, Translator.getText(279));
            return;
        }

        boolean canProcess = true;
        {
            boolean hasError = false;
            // m_isBusy is checked and set under the queue lock because
            // sendNextRemoteLocationsImportRequest clears it under that lock. Without the lock,
            // a request could be queued just after the queue was drained and never be sent.
            synchronized (RemoteLocationsRequestSavedVector) {
                if (m_isBusy) {
                    canProcess = false;
                    saveRequestForLater(request, listener, showWaitScrn);
                }
                else
                    m_isBusy = true;
            }
            if (hasError)
                listener.errorOnUDM(request, Translator.getText(279));
        }

        if (canProcess) {
            boolean isOk = true;
            boolean sent = false;
            if (request.getType() == 15) {
                RemoteLocsImportRequest rq = (RemoteLocsImportRequest)request;
                // A type-15 request with nothing to import, or a type-16 request with no deleted,
                // edited or new addresses, is rejected before sending and releases the handler so
                // queued requests continue.
                if (rq.m_numTypesToImport == 0) {
                    listener.errorOnUDM(request, Translator.getText(1788, "<app_name>", Params.APP_NAME));
                    isOk = false;
                }
            }
            else if (request.getType() == 16)
            {
                RemoteAddressRequest rq = (RemoteAddressRequest)request;
                if ( rq.m_numDeletedAdds == 0 && rq.m_numEditAdds == 0 && rq.m_numNewAdds == 0)
                {
                    listener.errorOnUDM(request, Translator.getText(1356, "<app_name>", Params.APP_NAME));
                    isOk = false;
                }
            }
            if (isOk) {
                m_listener = listener;
                m_request = request;
                // Only types 15 and 16 reach the network; any other request type passes through
                // here unsent.
                if (request.getType() == 15 &&
                   ((RemoteLocsImportRequest)m_request).m_numTypesToImport > 0)
                {
                    m_isBusy = true;
                    // The timeout argument is 10 when no wait screen is shown and
                    // WaitScreenInactivityTimeout (50) when one is.
                    m_app.getNetworkManager().sendRequest((RemoteLocsImportRequest)m_request, this, (!showWaitScrn)? 10 : WaitScreenInactivityTimeout);
                    sent = true;
                }
                else if (request.getType() == 16)
                {
                    m_isBusy = true;
                    m_app.getNetworkManager().sendRequest((RemoteAddressRequest)m_request, this,  (!showWaitScrn)? 10 : WaitScreenInactivityTimeout);
                    sent = true;
                }
            }
            // Rejected or unsupported requests get no network callback, so the queue is advanced
            // here; otherwise m_isBusy would stay true and queued requests would wait
            // indefinitely.
            if (!sent)
                sendNextRemoteLocationsImportRequest();
        }
    }

    /**
     * Called from processRequest while the queue lock is held; the Boolean wrapper lets the flag
     * sit in the Object[] entry.
     */
    private void saveRequestForLater(Request request, IUDMListener listener, boolean showWaitScrn)
    {
        Object[] obj = new Object[3];
        obj[0] = request;
        obj[1] = listener;
        obj[2] = new Boolean (showWaitScrn);
        RemoteLocationsRequestSavedVector.addElement(obj);
    }

    /**
     * Releases the handler and replays the oldest queued entry, if any. The busy flag is cleared
     * and the head removed in one synchronized block. A concurrent processRequest therefore either
     * queues before the drain or finds the handler free.
     */
    private void sendNextRemoteLocationsImportRequest()
    {
        Object[] obj = null;
        synchronized(RemoteLocationsRequestSavedVector)
        {
            m_isBusy = false;
            if (RemoteLocationsRequestSavedVector != null && !RemoteLocationsRequestSavedVector.isEmpty())
            {
                obj = (Object[])RemoteLocationsRequestSavedVector.elementAt(0);
                RemoteLocationsRequestSavedVector.removeElementAt(0);
            }
        }

        if (obj != null)
        {
            // Queued import requests get the current SMS last index on the server written into
            // slot 0 before replay, since that value may have changed while they waited.
            if (((Request)obj[0]).getType() == 15)
                ((RemoteLocsImportRequest)obj[0]).m_lastIndexes[0] = LocationSMS.s_smsLastIndexOnServer;
            // Replay goes through processRequest, so the request is validated again and may itself
            // be queued if another caller took the handler first.
            processRequest((Request)obj[0], (IUDMListener)obj[1], ((Boolean)obj[2]).booleanValue());
        }
    }

    // IResponseListener implementation
    @Override
    public void errorReceived(Request request, byte code, String message)
    {
        // Maps a network error code to a user message, reports it through the stored listener and
        // advances the queue. For type-16 requests, codes -98, -96, -95 and -97 get dedicated
        // translated texts and any other code goes through NetworkUtils.getMessage. For type-15
        // requests every code goes through NetworkUtils.getMessage, and other request types leave
        // msg null.
        String msg = null;
 
        if ( request.getType() == 16)
        {
            switch (code)
            {
                case -98:
                    switch(request.getType())
                    {
                        case 15:
                            msg = Translator.getText(366, "<app_name>", Params.APP_NAME);
                            break;
                        case 16:
                            msg = Translator.getText(482, "<app_name>", Params.APP_NAME);
                            break;
                    default:
                        break;
            }
                    break;
                case -96:
                    msg = Translator.getText(378);
                    break;
                case -95:
                    switch(request.getType())
                    {
                        case 15:
                            msg = Translator.getText(1788, "<app_name>", Params.APP_NAME);
                            break;
                        case 16:
                            msg = Translator.getText(1356, "<app_name>", Params.APP_NAME);
                            break;
                    default:
                        break;
            }
                    break;
                case -97:
                    msg = Translator.getText(1169, "<app_name>", Params.APP_NAME);
                    break;
                default:
                    msg = NetworkUtils.getMessage(code, message);
                    break;
            }
        }
        else if (request.getType() == 15) {
            msg = NetworkUtils.getMessage(code, message);
        }



        m_request = null;

        m_listener.errorOnUDM(request, msg);
        m_request = null;
        // The queue advances only after the listener has been told of the error.
        sendNextRemoteLocationsImportRequest();
    }

    /**
     * No action on cancellation; neither m_request nor the busy flag is touched here.
     */
    @Override
    public void requestCancelled(Request request, boolean resend) {}

    /**
     * Dispatches by response type: 24 is a location-import response and 25 an address-update
     * response, while any other type only frees the handler. Returns true in every case.
     */
    @Override
    public boolean responseReceived(Request request, byte type, byte[] chunk)
    {
        switch(type)
        {
            case 24:
                parseRemoteLocsImportResponse(chunk);
                break;
            case 25:{
                RemoteAddressRequest remonteAddressRequest = (RemoteAddressRequest)request;
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
                try
                {

                    // The payload is a signed byte count of server IDs for new addresses, that
                    // many longs, then an int last index on the server. Example: a count of 2
                    // fills m_newAddsIds with two longs. A count of zero or less leaves
                    // m_newAddsIds unchanged. Read failures are swallowed, so the listener is
                    // still told of success with whatever fields were filled.
                    int numNewAddrs = dis.readByte();
                    if (numNewAddrs > 0) {
                        remonteAddressRequest.m_newAddsIds = new long[numNewAddrs];
                        for(int i = 0; i < numNewAddrs; i++)
                            remonteAddressRequest.m_newAddsIds[i] = dis.readLong();
                    }
                    remonteAddressRequest.m_lastIndexOnServer = dis.readInt();
                }
                catch(Exception ex) {}
                m_listener.responseReceivedOnUDM(request);
            }
                break;
        }

        // Every response ends here, clearing the in-flight request and starting the next queued
        // one.
        m_request = null;
        sendNextRemoteLocationsImportRequest();
        return true;
    }
    /**
     * No per-response cleanup; completion work happens in responseReceived.
     */
    @Override
    public void endOfResponse(Request request) {}
}
