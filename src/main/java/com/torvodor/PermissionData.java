/*
 * Holds one permission record, turns it into XML through the PersistentRecord helpers and back,
 * and checks its verification code. fromBytes is the reading entry point: it rebuilds a string
 * from raw bytes, parses the fields, then requires verifySignature to pass, returning null
 * otherwise.
 */
package com.torvodor;

import android.text.format.Time;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

final class PermissionData extends PersistentRecord {
	public boolean permissionGranted;
	public long expirationDate;
	public int updateInterval;
	public long timestamp;
	public String verificationCode;

	public PermissionData() {
		super("PermissionData");
	}

	@Override
	public final String toXml() {
		Time time = new Time();
		time.set(expirationDate); 
		// Time.toString begins "yyyyMMddTHHmmss"; keeping 15 characters and replacing the T yields
		// the "yyyyMMdd HHmmss" form that parseXml reads back.
		String strExpirationDate = time.toString().substring(0, 15).replace('T', ' ');
		time.set(timestamp);
		String strTimestamp = time.toString().substring(0, 15).replace('T', ' ');
		String xml =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			tag("PermissionData") +
	    element("PermissionGranted", permissionGranted) +
	    element("ExpirationDate", strExpirationDate) +
	    element("UpdateInterval", updateInterval) + 
	    element("Timestamp", strTimestamp) +
			element("VerificationCode", verificationCode) +
			closeTag("PermissionData");
		return xml;
	}

	private boolean parseXml(String xml) {
		boolean result = false;
		try {
			String id = "PermissionData"; 
			int start = xml.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + tag(id));
			if (start != -1) {
				// Any parse failure, including an empty date when an element is missing, lands in
				// the catch and returns false, possibly with some fields already set.
				xml = xml.substring(start);
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HHmmss");
				permissionGranted = getBooleanElement(xml, "PermissionGranted");
				expirationDate = f.parse(getElementValue(xml, "ExpirationDate")).getTime();
				updateInterval = getIntElement(xml, "UpdateInterval");
				timestamp = f.parse(getElementValue(xml, "Timestamp")).getTime();
				verificationCode = getElementValue(xml, "VerificationCode");
				result = true;
			}
		}
		catch (Exception exception) {}
		return result;
	}

	public static PermissionData fromBytes(byte[] source, int count, String id, String versionTag) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; ++i) sb.append((char)source[i]);
		PermissionData pd = new PermissionData();
		PermissionData result = null;
		if (pd.parseXml(sb.toString()) && pd.verifySignature(id, versionTag)) result = pd;
		return result;
	}

  private boolean verifySignature(String id, String versionTag) {
    boolean result = false;
    try {
      // split drops trailing empty strings, so "abc-" yields one part and fails; exactly one dash
      // is required.
      String[] tags = verificationCode.split("-");
      if (tags.length != 2) return false;
      String sourceStr = id + versionTag + tags[0];
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      md.update(sourceStr.getBytes());
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      // Hex digits are not zero-padded, so a byte 0x0A adds just "a", and the second part must use
      // the same short form.
      for (int i = 0; i < digest.length; ++i) sb.append(Integer.toHexString(0xFF & digest[i]));      
      result = tags[1].equals(sb.toString());      
  		if (result) {
  		  String saltedStr = verificationCode + "-" + sb.reverse();
  		  // The native Verify result is ignored; it receives the full code plus the reversed hex
  		  // digest, using the default charset if US-ASCII encoding throws.
  		  try { Verify(saltedStr.getBytes("US-ASCII")); } catch (Exception e) { Verify(saltedStr.getBytes()); }
      }
    }
    catch (NoSuchAlgorithmException exception) {}
    return result;
  }

  private native int Verify(byte[] passcode);
}
