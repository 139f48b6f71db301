/*
 * Per-platform SMS operations: decode a received PDU, send plain text.
 */
package drivers.sms;

public interface ISmsAdapterImpl {
    RawSmsMessage createMessageFromPdu(byte[] rawPdu);
    void sendTextMessage(String destAddress, String text);
}
