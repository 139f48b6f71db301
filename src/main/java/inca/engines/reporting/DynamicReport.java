package inca.engines.reporting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class DynamicReport
{
  /** holds the last ID so that we know uniqueness in this invocation */
  static long s_lastUniqueId = System.currentTimeMillis();
  /**
   * When set, every report built afterwards gets a zero allowed delay, so it is due as soon as it
   * is queued.
   */
  public static boolean s_ForceSendReportImmidiately = false;

  boolean m_persistent;
  int m_type;
  int m_size;
  int m_version;
  long m_uniqueId;

  /* Hashtable param_index -> param_value */
  // int can't be key of hashtable, so we always convert to Integer
  Hashtable m_params;

  // This is the maximum delay that is allowed when reporting, in millis.
  int m_allowedDelay;

  private long m_expirationTime = 0; // (0) means no expiration
  /**
   * Stays -1 until ReportingEngine.addReport stamps the current time.
   */
  long m_reportingTime = -1;
  int m_sendFailures;

  public DynamicReport(int type, int version)
  {
    // Default: not persistent, allowed delay of 10 minutes (600000 ms), no expiration.
    construct(type, version, false, 10 * 60 * 1000, 0);
  }

  public DynamicReport(int type, int version, boolean persistent,
      int allowedDelay, long expirationTime)
  {
    construct(type, version, persistent, allowedDelay, expirationTime);
  }

  public void addReportParam(int key, String val)
  {
    m_params.put(new Integer(key), val);
    // m_size is an estimate of the report's size and only ever grows. Re-adding an existing key
    // replaces its value but still adds to the size.
    m_size += calcParamSize(key, val);
  }

  private int calcParamSize(int key, String val)
  {
    // fixed overhead per parameter plus the encoded length of the value
    int size = 6;
    try
    {
      // Six bytes per parameter plus the UTF-8 length. For example, "abc" counts 6 + 3 = 9 bytes.
      size += val.getBytes("UTF-8").length;
    }
    catch (Exception e)
    {
      size += val.length() * 2;
    }
    return size;
  }
  
  public Object getReportParam(Integer key) {
    return m_params.get(key);    
  }

  boolean hasExpiration()
  {
    return m_expirationTime != 0;
  }

  boolean expired()
  {
    // Expires at or after m_expirationTime. A value of 0 never expires.
    return m_expirationTime != 0 && m_expirationTime <= System.currentTimeMillis();
  }

  public String toString()
  {
    StringBuffer output = new StringBuffer();
    output.append("Dynamic Report TYPE=");
    output.append(m_type);
    output.append(" ID=");
    output.append(m_uniqueId);
    Enumeration keys = m_params.keys();
    output.append(" [");
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      Object value = m_params.get(key);
      output.append(key);
      output.append("=");
      output.append(value);
      output.append(",");
    }
    output.append("]");
    return output.toString();
  }

  /* Server side format */
  // WE MUST FOLLOW THE FORMAT OF THE SERVER (IF THIS CHANGES ALSO SERVER
  // NEEDS TO CHANGE)
  public boolean writeNetworkBytes(DataOutputStream dos) throws IOException
  {
    dos.writeInt(m_type);
    dos.writeInt(m_version);
    dos.writeLong(m_reportingTime);
    // On the wire the ID is a UTF string and the reporting time comes before it. In the store
    // format the ID is a long.
    dos.writeUTF(String.valueOf(m_uniqueId));
    writeParams(dos);
    return true;
  }

  private void writeParams(DataOutputStream dos) throws IOException
  {
    // Output params :
    dos.writeInt(m_params.size()); // count
    // Hashtable order is unspecified, so parameters go out in no fixed order. Readers must match
    // each value by its key, not by position.
    Enumeration keysEnumeration = m_params.keys();
    while (keysEnumeration.hasMoreElements())
    {
      Integer currentKey = (Integer) keysEnumeration.nextElement();
      // The cast holds because addReportParam only stores String values. writeUTF fails for values
      // over 65535 encoded bytes.
      String currentValue = (String) m_params.get(currentKey);
      // Write key :
      dos.writeInt(currentKey.intValue());
      // Write value :
      dos.writeUTF(currentValue);
    }
  }

  /* RMS format (differs from server and even incompatible) */
  void writeStoreBytes(DataOutputStream dos) throws IOException
  {
    dos.writeInt(m_type);
    dos.writeInt(m_version);
    dos.writeLong(m_uniqueId);
    dos.writeInt(m_allowedDelay);
    dos.writeLong(m_expirationTime);
    dos.writeLong(m_reportingTime);
    dos.writeInt(m_sendFailures);
    writeParams(dos);
  }

  void readStoreBytes(DataInputStream dis) throws IOException
  {
    // Anything read back from the store is treated as persistent.
    m_persistent = true;
    m_type = dis.readInt();
    m_version = dis.readInt();
    // Fields must be read in the same order writeStoreBytes writes them. This overwrites the fresh
    // ID given by construct.
    m_uniqueId = dis.readLong();
    m_allowedDelay = dis.readInt();
    m_expirationTime = dis.readLong();
    m_reportingTime = dis.readLong();
    m_sendFailures = dis.readInt();
    int numParams = dis.readInt();
    for (int i = 0; i < numParams; i++)
    {
      int key = dis.readInt();
      String value = dis.readUTF();
      // Goes through addReportParam so that m_size is rebuilt from the base 8 bytes.
      addReportParam(key, value);
    }
  }

  private void construct(int type, int version, boolean persistent,
      int allowedDelay, long expirationTime)
  {
    m_uniqueId = s_lastUniqueId++;
    m_type = type;
    m_version = version;
    m_persistent = persistent;
    m_allowedDelay = s_ForceSendReportImmidiately? 0 : allowedDelay;
    m_expirationTime = expirationTime;
    // Base size of 8 bytes before any parameters are added.
    m_size = 8;// type + version

    m_params = new Hashtable();
  }
}
