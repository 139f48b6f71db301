package drivers.sms;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * ISmsAdapterImpl built on android.telephony SmsManager and SmsMessage, which SmsAdapter picks
 * above SDK 3.
 */
public class SmsDonutImpl implements ISmsAdapterImpl {

    private SmsManager mSmsManager;

    public SmsDonutImpl() {
        Log.i("SmsDonutImpl", "constructor");
        mSmsManager = SmsManager.getDefault();
    }

    @Override
    public RawSmsMessage createMessageFromPdu(byte[] rawPdu) {
        // createFromPdu decodes the PDU. Only body, user data and originating address are copied
        // into RawSmsMessage.
        SmsMessage smsMessage = SmsMessage.createFromPdu(rawPdu);
        return new RawSmsMessage(smsMessage.getMessageBody(), 
                                 smsMessage.getUserData(),
                                 smsMessage.getOriginatingAddress());
    }

    @Override
    public void sendTextMessage(String destAddress, String text) {
        // Null SMSC and null intents: the default service centre is used, and no send or delivery
        // result is reported.
        mSmsManager.sendTextMessage(destAddress, null, text, null, null);
    }
}
