/*
 * Sends text to a destination port through android.telephony SmsManager's sendRawPdu, reached by
 * reflection. This variant matches a five-parameter signature whose last argument is a boolean
 * priority flag. The PDU comes from AndroidTextSmsBase. Null input or any lookup or invocation
 * failure returns false.
 */
package drivers.textsms;

import android.telephony.SmsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidTextSms21 {
	
	public static boolean sendTextSms(String destNum, String text, int destPort) {
		if (destNum == null || text == null)
			return false;
		byte[] sms = AndroidTextSmsBase.getSubmitPduRaw(destNum, text, destPort);
		return sendTextSms21(sms);
	}

	private static boolean sendTextSms21(byte[] sms) {
		SmsManager ssm = SmsManager.getDefault();
	    try {
	        Class PendingClass = Class.forName("android.app.PendingIntent");
	        // boolean.class, the primitive type, is needed here. Boolean.class would fail the
	        // signature match with NoSuchMethodException.
	        Class[] types = new Class[] {
	                byte[].class,  byte[].class, 
	                PendingClass, PendingClass, boolean.class 
	        };
	        
	        Object[] args = new Object[] {
	        		null,  sms,
	        		null, null, false
	        };
	        
	        // sendRawPdu(smsc, pdu, sentIntent, deliveryIntent, isPriority)
	        // sendRawPdu(null,  byte[], 	null, 	null, 		  false)
	    	Method send = ssm.getClass().getDeclaredMethod("sendRawPdu", types);
	    	 send.setAccessible(true);
	        // Failures inside the method come back as InvocationTargetException, and the caller
	        // gets false.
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
