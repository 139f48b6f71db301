package drivers.textsms;

import android.telephony.SmsMessage;

/**
 * Builds the raw PDU the senders pass to sendRawPdu.
 */
public class AndroidTextSmsBase {

	/**
	 * @return a GSM SMS-SUBMIT PDU carrying the text's bytes to the given application port,
	 *         without a service centre address and without a status report request
	 */
	public static byte[] getSubmitPduRaw(String destNum, String text, int destPort) {
		return SmsMessage.getSubmitPdu(null, destNum, (short)destPort, text.getBytes(), false).encodedMessage;
	}
}
