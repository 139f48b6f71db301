/*
 * Base for records that serialize themselves as flat XML strings. Subclasses build text with tag,
 * closeTag and the element overloads, and read fields back with getElementValue and its typed
 * wrappers. saveAsync takes an XML snapshot on the caller's thread and hands it to a new
 * SyncClient on a background thread.
 */
package com.torvodor;

import android.content.Context;
import android.util.Log;

/**
 * Base for records written as simple XML and handed to SyncClient on a background thread.
 */
abstract class PersistentRecord {
  private final String recordName;
  private SyncClient store;
  private String xmlSnapshot;

  protected PersistentRecord(String identifier) {
    recordName = identifier;
  }
  
  protected abstract String toXml();
  
  protected static String tag(String id) {
    return "<" + id + ">";
  }
  
  protected static String closeTag(String id) {
    return "</" + id + ">";
  }
  
  protected static String element(String id, String value) {
    return tag(id) + value + closeTag(id);
  }
  
  protected static String element(String id, int value) {
    return tag(id) + value + closeTag(id);
  }
  
  protected static String element(String id, long value) {
    return tag(id) + value + closeTag(id);
  }
  
  protected static String element(String id, float value) {
    // Infinite values are written as 0.0; NaN is written unchanged.
    if (Float.isInfinite(value)) value = 0.0f;
    return tag(id) + value + closeTag(id);
  }
  
  protected static String element(String id, double value) {
    if (Double.isInfinite(value)) value = 0.0;
    return tag(id) + value + closeTag(id);
  }
  
  protected static String element(String id, boolean value) {
    // Written as "1" or "0", matching getBooleanElement, which treats anything but "1" as false.
    return tag(id) + (value ? "1" : "0") + closeTag(id);
  }

  protected static String getElementValue(String xml, String id) {
    String result = "";
    String startTag = tag(id);
    String endTag = closeTag(id);
    // Only the first occurrence of the tag is used, with the end tag searched from there; a
    // missing tag or end tag returns "".
    int start = xml.indexOf(startTag, 0);
    if (start != -1) {
      int end = xml.indexOf(endTag, start);
      if (end != -1) {            
        result = xml.substring(start + startTag.length(), end);
      }
    }
    return result;
  }
  
  protected static int getIntElement(String xml, String id) {
    int result = 0;
    // Missing or non-numeric text yields 0.
    try { result = Integer.parseInt(getElementValue(xml, id)); } catch (Exception e) { }
    return result;
  }
  
  protected static boolean getBooleanElement(String xml, String id) {
    return getElementValue(xml, id).equals("1");
  }
  
  public final void saveAsync(Context context) {
    final SyncClient client = new SyncClient(context);
    store = client;
    // The XML is built before the thread starts, so field changes after this call do not reach the
    // saved copy.
    final String snapshot = toXml();
    xmlSnapshot = snapshot;
    (new Thread(new Runnable() {
      @Override
      public final void run() {
        // xmlSnapshot is cleared only on success; a failure is logged and the snapshot stays.
        try { client.saveAndSync(recordName, snapshot); xmlSnapshot = null; } catch (Exception e) { Log.e("PersistentRecord", "saveAndSync failed for " + recordName, e); }
      }
    })).start();    
  }
}
