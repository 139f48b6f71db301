package com.lanvino.navigator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.welrevia.dev.infra.app.Message;

import drivers.AndroidMessageConnection;
import drivers.sms.RawSmsMessage;
import drivers.sms.SmsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A receiver for SMS messages. Incoming messages are saved to the phone's SMS inbox and
 * forwarded to the MessageConnection registered for the message's port.
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * A map from port -> MessageConnection, to allow us to forward incoming messages to the
     * MessageConnection that expects them.
     * We store only weak references to the connections in order to avoid preventing them from
     * being reclaimed by the GC.
     */
    private static SparseArray<WeakReference<AndroidMessageConnection>> sMessageConnectionMap
            = new SparseArray<WeakReference<AndroidMessageConnection>>();
    
    /** A map from port -> list of Messages, used for messages that arrive when there's no
     * connection waiting for them on the given port. The pending messages will be delivered
     * as soon as the correct connection to that port is added.
     */
    private static SparseArray<ArrayList<Message>> sPendingMessages 
            = new SparseArray<ArrayList<Message>>();

    /** 
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SmsReceiver", "onReceive - Got SMS!");
        
        try {
            doOnReceive(context, intent);
        } catch (Exception e) {
            Log.e("SmsReceiver", e.toString() + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Add a connection for receiving text message. 
     * If there is a list of pending messages for this port, the
     * connection will be notified about these messages.
     * @param connection
     */
    public static synchronized void addMessageConnection(AndroidMessageConnection connection) {
        int port = connection.getPort();
        
        // In case there was already a connection for this port, keep that connection
        // and don't overwrite. 
        WeakReference<AndroidMessageConnection> existing = sMessageConnectionMap.get(port);
        if (existing != null && existing.get() != null) {
            return;
        }
        
        sMessageConnectionMap.append(port, new WeakReference<AndroidMessageConnection>(connection));
        
        // Notify pending messages, if any.
        ArrayList<Message> pendingMessages = sPendingMessages.get(port);
        if (pendingMessages != null) {
            Message[] messages = new Message[pendingMessages.size()];
            messages = pendingMessages.toArray(messages);
            connection.notifyTextMessageReceived(messages);
            sPendingMessages.remove(port);
        }
    }
    
    private void doOnReceive(Context context, Intent intent) {
        Message[] messages = null;
        
        // Get messages and add to inbox:
        if (intent != null && intent.getExtras() != null) {
            messages = extractMessagesAndSaveToInbox(context, intent);
        } else {
            return;
        }

        String address = intent.getDataString();
        
        // Get the port number:
        int port = extractPort(address);
        
        // Get the connection registered for this port, or queue for it, under the lock that
        // addMessageConnection holds.
        synchronized (SmsReceiver.class) {
            WeakReference<AndroidMessageConnection> connectionReference = sMessageConnectionMap.get(port);
            if (connectionReference != null && connectionReference.get() != null) {
                if (!isActivityInForeground()) {
                    // Only show notification if we're not in the foreground.
                    sendNotification(context, messages[0]);
                }
                
                AndroidMessageConnection targetConnection = connectionReference.get(); 
                
                // Deliver the messages to the connection:
                targetConnection.notifyTextMessageReceived(messages);
            } else {
                for (Message pending : messages) {
                    addPendingMessage(port, pending);
                }
                sendNotification(context, messages[0]);
            }
        }
    }

    private void saveMessageToInbox(Context context, String address, String bodyText) {
        try {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", bodyText);
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        } catch (Exception e) {
            Log.e("SmsReceiver", e.toString() + " " + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Add a pending message for a port.
     */
    private void addPendingMessage(int port, Message message) {
        ArrayList<Message> messageList = sPendingMessages.get(port, null);
        if (messageList == null) {
            messageList = new ArrayList<Message>();
            sPendingMessages.put(port, messageList);
        }
        
        messageList.add(message);
    }
    
    /**
     * Get the port specified in an sms address.
     * @param address sms://<number>:<port>
     * @return port, or -1 if the port is missing
     */
    public static int extractPort(String address) {
        int port = -1;
        
        if (address != null) {
            int colon = address.lastIndexOf(":");
            if (colon != -1 && colon + 1 < address.length()) {
                // There's a ':' in the address.
                String portString = address.substring(colon + 1);
                
                try {
                    port = Integer.parseInt(portString); 
                } catch (NumberFormatException e) {
                    Log.e("SmsReceiver", "Failed to extract port number from address: " 
                            + address + ". Assuming default port");
                }
            }
        }
        
        return port;
    }

    /**
     * Send a notification to the user.
     * @param context
     * @param message
     */
    private void sendNotification(Context context, Message message) {
        // Get the notification title
        String title = message.getAddress();
        if (title.startsWith("sms://")) {
            title = title.substring("sms://".length());
        }
        
        Notification n = new Notification();
        n.icon = R.drawable.icon;
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE; 
        n.defaults = Notification.DEFAULT_ALL;
        
        // Ticker text (flies by)
        n.tickerText = title + " wants to share his location with you!";
        
        String notificationTitle = title + "'s Location";
        String notificationDescription = "Click to view in " + context.getString(R.string.app_name);
        
        // Construct the intent for viewing the notification:
        Intent start = new Intent(context, AndroidActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(context, 0, start,
                PendingIntent.FLAG_ONE_SHOT);
        
        n.setLatestEventInfo(context, notificationTitle, 
                notificationDescription, intent);

        Log.d("SmsReceiver", "Sending notification!");
        
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(0, n);
    }
    
    /**
     * Check if the activity is in foreground.
     * @return true if in foreground, false otherwise
     */
    private boolean isActivityInForeground() {
        AndroidActivity activity = (AndroidActivity) AndroidActivity.getActivity();
        
        // There's no activity yet, so it cannot be in the foreground.
        if (activity == null) {
            return false;
        }
        
        return activity.isForegroundActivity();
    }    
    
    /**
     * Take the text PDUs from the intent and save them to the phone's SMS inbox. If a PDU
     * has no message body, its user data is decoded to a String with the default charset. 
     * @param intent The intent to extract the messages from.
     * @return the messages that were added, or null.
     */
    private Message[] extractMessagesAndSaveToInbox(Context context, Intent intent) {
        Message[] messages;
        Object[] pdusAsObjects 
                = (Object[])intent.getSerializableExtra("pdus");
        
        if (pdusAsObjects == null || pdusAsObjects.length == 0) {
            return null;
        }
        
        int no = pdusAsObjects.length;
        messages = new Message[no];
        int i = 0;
        
        Log.d("SmsReceiver", "Received " + no + " messages");
        
        for (i = 0; i < no; i++) {
            try {
                RawSmsMessage message = SmsAdapter.getInstance().createMessageFromPdu(
                        (byte[])pdusAsObjects[i]);
                
                String address = message.originatingAddress;
                
                if (!address.startsWith("sms://")) {
                    address = "sms://" + address;
                } 
                
                String bodyText = message.messageBody;
                if (bodyText == null || bodyText.length() == 0) {
                    bodyText = new String(message.userData);
                }
                
                Log.d("SmsReceiver", "Message: '" + bodyText + "'");
                
                // Create the message, save it to the inbox:
                messages[i] = new Message(bodyText, address);
                saveMessageToInbox(context, message.originatingAddress, bodyText);
            } catch (Exception e) {
                // Something went wrong, skip.
                Log.d("SmsReceiver", e.toString() + Log.getStackTraceString(e));
            }
        }
        
        return messages;
    }
}
