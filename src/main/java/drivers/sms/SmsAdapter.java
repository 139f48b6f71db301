/*
 * Singleton that picks an SMS implementation by SDK level when first created and passes PDU
 * decoding and text sending to it.
 */
package drivers.sms;

import android.util.Log;

import com.welrevia.android.AbstractMIDLetActivity;

public class SmsAdapter {

    private ISmsAdapterImpl mImpl;
    private static SmsAdapter sInstance;
    
    private SmsAdapter() {
        int sdkVersion = AbstractMIDLetActivity.getSdkVersion();
        Log.d("SmsAdapter", "Creating implementation for SDK v" + sdkVersion);
        // SDK 3 and lower get SmsCupcakeImpl, built on the android.telephony.gsm classes; anything
        // higher gets SmsDonutImpl.
        mImpl = (sdkVersion <= 3) ? new SmsCupcakeImpl() : new SmsDonutImpl();
    }
    
    public static SmsAdapter getInstance() {
       // The implementation is chosen once per process; later calls reuse the same instance.
       if (sInstance == null) {
           sInstance = new SmsAdapter();
       }
       return sInstance;
    };
    
    public RawSmsMessage createMessageFromPdu(byte[] rawPdu) {
        return mImpl.createMessageFromPdu(rawPdu);
    }

    public void sendTextMessage(String destAddress, String text) {
        mImpl.sendTextMessage(destAddress, text);
    }
}
