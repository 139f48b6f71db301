package drivers;

import android.telephony.SmsManager;
import android.util.Log;

import com.welrevia.dev.infra.app.IMessageConnection;
import com.welrevia.dev.infra.app.Message;
import com.lanvino.navigator.SmsReceiver;

import drivers.sms.SmsAdapter;
import drivers.textsms.AndroidTextSms15;
import drivers.textsms.AndroidTextSms16;
import drivers.textsms.AndroidTextSms21;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

 /**
 * A class to allow the easy receive of mobile terminated text messages
 * by wrapping the functionality of Android textSMS*  
 * into that required by the "IMessageConnection" interface.
 */
public class AndroidMessageConnection implements IMessageConnection {

  /**
   * Holds at most 10 unread messages.
   */
  private ArrayBlockingQueue<Message> mReceivedMessageQueue = new ArrayBlockingQueue<Message>(10);
  private int mPort = -1;
  private SmsAdapter mSmsAdapter = SmsAdapter.getInstance();

  /**
   * @return the port number of this connection, or -1 if no port is associated.
   */
  public int getPort() {
    return mPort;
  }

  public void notifyTextMessageReceived(Message[] aMessages) {
    Log.d("AndroidMessageConnection", "notifyTextMessageReceived. Got " + 
      (aMessages != null ? aMessages.length : 0) + " messages");
    if (aMessages != null) {
      for (int n = 0, len = aMessages.length; n < len; ++n) {
        try {
          // add() throws when the queue is full; the exception is logged and that message is
          // dropped.
          mReceivedMessageQueue.add(aMessages[n]);
        }
        catch (Exception e) {
          Log.d("AndroidMessageConnection", e.toString()+ ' ' + Log.getStackTraceString(e));
        }
      }
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.welrevia.dev.infra.app.IMessageConnection#close()
   */
  public void close() throws IOException {
    // a no-op
  }

  /* (non-Javadoc)
   * @see com.welrevia.dev.infra.app.IMessageConnection#open(java.lang.String)
   */
  public void open(String aUri) throws IOException {
    if (aUri == null) {
      throw new IllegalArgumentException("address is null");
    }
    
    // lets use the port version of the string
    mPort = SmsReceiver.extractPort(aUri);
    Log.i("AndroidMessageConnection", "New connection opened on port: " + mPort);
  }

  /* (non-Javadoc)
   * @see com.welrevia.dev.infra.app.IMessageConnection#receive()
   */
  public Message receive() throws Exception {
    Log.d("AndroidMessageConnection", "receive");
    
    // add this to the list of expecting message connections
    SmsReceiver.addMessageConnection(this);
    
    // Wait for message; returns immediately if already one on queue.
    return mReceivedMessageQueue.take();
  }

  /* (non-Javadoc)
   * @see com.welrevia.dev.infra.app.IMessageConnection#sendTextMessage(java.lang.String, java.lang.String)
   */
  public void sendTextMessage(String aAddress, String aText) throws Exception {
    if (aAddress == null) {
      throw new IllegalArgumentException("address is null");
    }
    
    if (aText == null) {
      throw new IllegalArgumentException("text is null");
    }
    
    
    // do we also have a port ?  If present, it follows the second ':'
    
    int addressStartIndex = aAddress.indexOf(':');
    int portStartIndex = -1;
    if (addressStartIndex >= 0) {
      portStartIndex = aAddress.indexOf(':', addressStartIndex + 1);
    }
    short port = 0;
    
    String address = null;
    
    if (portStartIndex >= 0) {
      try {
        // A non-numeric port, or one above 32767, leaves port at 0, so the message goes to the
        // standard port.
        port = Short.valueOf(aAddress.substring(portStartIndex + 1));
      }
      catch (NumberFormatException nfx) {
      }
      
      address  = aAddress.substring(0, portStartIndex);
    }
    else address = aAddress;
    // the number alone, without the "sms://" of the connection's address
    if (address.startsWith("sms://")) {
      address = address.substring("sms://".length());
    }
    

    // send the message ...
    Log.d("AndroidMessageConnection", "sendTextMessage address=" + address + ", port=" + port);
    if (port == 0) {
      // Send to standard port         
      mSmsAdapter.sendTextMessage(address, aText);
    }
    else {
      // Send to port. Try the most specific first.    
      boolean isSent = false;        
      
      // Any Throwable, Errors included, counts as not sent, so the next sender is tried.
      try {
        isSent = AndroidTextSms21.sendTextSms(address, aText, port);
      }
      catch (Throwable th) {
      }
      
      if (!isSent) {
        try {
          isSent = AndroidTextSms16.sendTextSms(address, aText, port);
        }
        catch (Throwable th) {
        }
        
      }

      if (!isSent) {
        try {
          isSent = AndroidTextSms15.sendTextSms(address, aText, port);
        }
        catch (Throwable th) {
        }
      }
      
      // the public data message to the port
      if (!isSent) {
        try {
          SmsManager.getDefault().sendDataMessage(address, null, port, aText.getBytes(), null, null);
          isSent = true;
        }
        catch (Throwable th) {
        }
      }

      // fall back to the SmsAdapter, ignoring the requested port
      if (!isSent) {
         mSmsAdapter.sendTextMessage(address, aText);        
      }
    }    
  }

}
