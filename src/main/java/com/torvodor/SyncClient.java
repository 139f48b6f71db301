package com.torvodor;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the module's records on the device. It syncs with no server: fetchPermissions has no
 * server to ask and returns null, so the caller falls back to its local permission data.
 */
final class SyncClient {
  private static final byte[] KEY = "torvodor".getBytes();
  private final Context context;

  public SyncClient(Context context) {
    this.context = context;
  }

  /**
   * @return the permissions from the server, or null when they can't be fetched
   */
  public final PermissionData fetchPermissions(String id, String versionTag) {
    return null;
  }

  /**
   * XORs the buffer in place with a fixed repeating key; applying it twice restores the data.
   */
  public static void xorWithKey(byte[] buffer) {
    for (int i = 0; i < buffer.length; i++) buffer[i] ^= KEY[i % KEY.length];
  }

  /**
   * Writes the record's XML to recordName.xml in the private "data" directory.
   */
  public final void saveAndSync(String recordName, String xml) throws Exception {
    FileOutputStream output = new FileOutputStream(new File(context.getDir("data", 0), recordName + ".xml"));
    try {
      output.write(xml.getBytes("UTF-8"));
    } finally {
      output.close();
    }
  }
}
