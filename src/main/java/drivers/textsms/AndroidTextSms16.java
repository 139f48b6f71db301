/*
 * Same flow as the gsm variant, but on android.telephony SmsManager. AndroidTextSmsBase builds the
 * raw submit PDU, and reflection calls the four-argument sendRawPdu with a null SMSC and no
 * intents. The result is false for null input or any reflection or invocation error, and true when
 * the call returns.
 */
package drivers.textsms;

import android.telephony.SmsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidTextSms16 {

	
	public static boolean sendTextSms(String destNum, String text, int destPort) {
		if (destNum == null || text == null)
			return false;
		byte[] sms = AndroidTextSmsBase.getSubmitPduRaw(destNum, text, destPort);
		return sendTextSms16(sms);
	}
	
	private static boolean sendTextSms16(byte[] sms) {
		SmsManager ssm = SmsManager.getDefault();
	    try {
	        // The type list must exactly match the declared signature, or getDeclaredMethod throws
	        // NoSuchMethodException and false is returned.
	        Class PendingClass = Class.forName("android.app.PendingIntent");
	        Class[] types = new Class[] {
	                byte[].class,  byte[].class, 
	                PendingClass, PendingClass 
	        };
	        
	        Object[] args = new Object[] {
	        		null,  sms,
	        		null, null
	        };
	        
	        // sendRawPdu(smsc, pdu, sentIntent, deliveryIntent)
	        // sendRawPdu(null,  byte[], 	null, 	null)
	    	Method send = ssm.getClass().getDeclaredMethod("sendRawPdu", types);
	    	 send.setAccessible(true);
	        // Both intents are null, so true means only that the call returned, not that the
	        // message was sent or delivered.
	        send.invoke(ssm, args);
	        
	        return true;
	    }
	    catch(ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch(SecurityException e) {
	        e.printStackTrace();
	    }
	    catch(NoSuchMethodException e) {
	        e.printStackTrace();
	    }
	    catch(IllegalArgumentException e) {
	        e.printStackTrace();
	    }
	    catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } 
	    catch (InvocationTargetException e) {
	        e.printStackTrace();
	    }
	    return false;
	}
}
