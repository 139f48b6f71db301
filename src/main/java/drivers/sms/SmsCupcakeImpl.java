/*
 * ISmsAdapterImpl built on android.telephony.gsm SmsManager and SmsMessage, which SmsAdapter picks
 * for SDK 3 and lower.
 */
package drivers.sms;

import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

public class SmsCupcakeImpl implements ISmsAdapterImpl {

    private SmsManager mSmsManager;

    SmsCupcakeImpl() {
        Log.i("SmsCupcakeImpl", "constructor");
        mSmsManager = SmsManager.getDefault();
    }

    @Override
    public RawSmsMessage createMessageFromPdu(byte[] rawPdu) {
        // Only body, user data and originating address are carried over from the decoded message.
        SmsMessage smsMessage = SmsMessage.createFromPdu(rawPdu);
        return new RawSmsMessage(smsMessage.getMessageBody(), 
                                 smsMessage.getUserData(),
                                 smsMessage.getOriginatingAddress());
    }
    
    @Override
    public void sendTextMessage(String destAddress, String text) {
        // A null service centre and null sent and delivery intents: the default SMSC is used and
        // no status comes back.
        mSmsManager.sendTextMessage(destAddress, null, text, null, null);
    }
}
