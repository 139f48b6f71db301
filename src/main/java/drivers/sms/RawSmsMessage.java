/*
 * Fields copied from a decoded SMS: body text, raw user-data bytes and sender address. All are
 * public and mutable.
 */
package drivers.sms;

public class RawSmsMessage {

    public String messageBody;
    public byte[] userData;
    public String originatingAddress;
    
    public RawSmsMessage(String messageBody, byte[] userData, String originatingAddress) {
        this.messageBody = messageBody;
        this.userData = userData;
        this.originatingAddress = originatingAddress;
    }
}
