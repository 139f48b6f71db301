/*
 * Decides whether the module may keep running, using a permission record cached in the app's
 * private "data" directory and a fresh one fetched through SyncClient. checkPermission first loads
 * and judges the cached record. It then fetches a new record and caches any reply. It accepts that
 * reply if it is valid, or a recent cached record when no reply came. Cached records pass through
 * SyncClient.xorWithKey on write and on read, and must verify against the id and a version tag
 * built from the native GetVersion.
 */
package com.torvodor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class PermissionChecker {
  /**
   * Null until the first checkPermission call; after it, always "Lib-" followed by the GetVersion
   * result.
   */
  private String versionTag;
  private final Context context;
  private final SyncClient store;
  private native int GetVersion();

  // --------------------------------------------------------------------------------------------------------------------------
  // Public Interface
  // --------------------------------------------------------------------------------------------------------------------------

  /**
   * Creates a new permission checker.
   * 
   * @param context the activity context
   */
  public PermissionChecker(Context context) {
    store = new SyncClient(context);
    this.context = context;
  }

  /**
   * Checks whether the module is allowed to continue running.
   * 
   * @param id the client-specific identification string
   * @return 'true' if permission is granted, 'false' otherwise
   */
  public final boolean checkPermission(String id) {
    boolean result = false;
    PermissionData localData = loadPermission(id);
    // A cached record that exists but fails isValid ends the check without contacting the server;
    // a missing or unreadable cache falls through.
    if (localData != null && !isValid(localData)) return false;    
    versionTag = "Lib-" + GetVersion();
    PermissionData serverData = store.fetchPermissions(id, versionTag);
    // Any reply replaces the cache before it is judged, so an invalid reply will also stop the
    // next check at the load step.
    if (serverData != null) savePermission(serverData);
    if (serverData != null) { if (isValid(serverData)) { result = true; } } 
    else if (localData != null && localData.timestamp >= System.currentTimeMillis() - 604800000L) result = true;
    return result;
  }

  /**
   * Gets the version tag built on the last permission check.
   */
  public final String getVersionTag() {
    return versionTag;
  }

  // --------------------------------------------------------------------------------------------------------------------------
  // Implementation
  // --------------------------------------------------------------------------------------------------------------------------

  private boolean savePermission(PermissionData data) {
    boolean result = false;
    try {
      File path = context.getDir("data", 0);
      File file = new File(path, "PermissionData.dat");
      file.createNewFile();
      byte[] buffer = data.toXml().getBytes();
      SyncClient.xorWithKey(buffer);
      FileOutputStream output = new FileOutputStream(file);
      output.write(buffer);
      output.close();
      result = true;
    }
    catch (Exception exception) {}
    return result;
  }

  private PermissionData loadPermission(String id) {
    PermissionData result = null;
    try {
      File path = context.getDir("data", 0);
      File file = new File(path, "PermissionData.dat");
      if (file.exists()) {
        byte[] buffer = new byte[(int)file.length()];
        FileInputStream input = new FileInputStream(file);
        // Parsing uses the count returned by this single read; an I/O error, a failed parse or a
        // failed signature leaves the result null.
        int count = input.read(buffer);
        input.close();
        SyncClient.xorWithKey(buffer);
        versionTag = "Lib-" + GetVersion();
        result = PermissionData.fromBytes(buffer, count, id, versionTag);
      }
    }
    catch (Exception exception) {}
    return result;
  }

  /**
   * Returns false only for a record that is not granted or whose expiration date has passed; every
   * other path returns true, recording timestamps on the way.
   */
  private boolean isValid(PermissionData data) {
    boolean result = true;
    if (!data.permissionGranted) return false;
    if (data.expirationDate > 0) {
      long now = System.currentTimeMillis();
      if (data.expirationDate < now) return false;
      long diff = data.expirationDate - now;
      // Within seven days of expiry, a notification time is saved at most every four days while
      // three or more days remain, and daily below that. For example, 2 days left and a save 30 h
      // ago gives 30 h > 24 h, so now is saved and the method returns before the update-interval
      // step.
      if (diff < 604800000L) {
        long last = loadTimestamp("NotificationTime.dat");
        if (diff >= 259200000L && now - last > 345600000L ||
            diff < 259200000L && now - last > 86400000L) 
        {
          saveTimestamp("NotificationTime.dat", now);
          return true;
        }
      }
    }
    if (data.updateInterval > 0) {
      long now = System.currentTimeMillis();
      // updateInterval counts days; a stored time of 0 from a missing file always passes this
      // test.
      if (now - loadTimestamp("UpdateRequestTime.dat") > data.updateInterval * 86400000L) {
        saveTimestamp("UpdateRequestTime.dat", now);
      }
    }
    return result;
  }

  private boolean saveTimestamp(String name, long value) {
    boolean result = false;
    try {
      File path = context.getDir("data", 0);
      File file = new File(path, name);
      file.createNewFile();
      // ObjectOutputStream writes a stream header before the long, so only an ObjectInputStream,
      // as in loadTimestamp, can read these files back.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      out.writeLong(value);
      out.close();
      result = true;
    }
    catch (Exception exception) {}
    return result;
  }

  private long loadTimestamp(String name) {
    long result = 0;
    try {
      File path = context.getDir("data", 0);
      File file = new File(path, name);
      if (file.exists()) {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        long value = in.readLong();
        in.close();
        result = value;
      }
    }
    catch (Exception exception) {}
    return result;
  }
}
