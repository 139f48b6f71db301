/*
 * Queues reports, keeps persistent ones in a record store and sends pending reports in
 * size-limited batches. Callers add reports at any time through addReport, while exceute, given a
 * time budget, loads stored reports once, saves persistent reports when marked dirty, sends
 * batches that are due, then closes the store. Network outcomes return through the listener
 * methods, which drop delivered or repeatedly failing persistent reports and mark the store for
 * saving. init must run before exceute does any work.
 */
package inca.engines.reporting;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.network.NetworkManager;

import com.welrevia.dev.infra.app.IStore;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ReportingEngine implements IResponseListener
{
  private static ReportingEngine s_instance = null;
  
  /**
   * Lazily creates the single instance without locking; init must still be called before exceute
   * does anything.
   */
  public static ReportingEngine getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new ReportingEngine();
    }

    return s_instance;
  }
  
  private IStoreManager m_storeManager = null;

  private ReportingEngine()
  {
    m_reportsToSend = new Vector();
    m_reportsToSendTemp = new Vector();
    m_persistentReports = new Hashtable();
  }

  public void init(IStoreManager storeManager)
  {
    m_storeManager = storeManager;
    // Moving to STATE_NEW enables exceute and schedules the one-time load of stored reports.
    m_state = STATE_NEW;
  }

  /**
   * Reports added but not yet batched; swapped with m_reportsToSendTemp when a send is due, so new
   * adds land in an empty vector while the old one is drained.
   */
  private Vector m_reportsToSend = null;
  private Vector m_reportsToSendTemp = null;
  /**
   * Keyed and valued by the report itself; DynamicReport does not override equals or hashCode, so
   * entries match by identity.
   */
  private Hashtable m_persistentReports = null;
  private boolean m_needSave = false;
  /**
   * Byte budget per request, measured with the m_size estimates of reports; reaching it also
   * triggers a send.
   */
  private int m_maxRequestSize = 1024;
  private int m_sizeOfPendingReports = 0;
  /**
   * Earliest reportingTime plus allowedDelay among queued reports; Long.MAX_VALUE means nothing is
   * due.
   */
  private long m_timeToSendRequest = Long.MAX_VALUE;

  public void addReport(DynamicReport report)
  {
    // This timestamp sets the deadline: a default report added at time t has a 600000 ms delay, so
    // it is due at t + 600000.
    report.m_reportingTime = System.currentTimeMillis();
    if (report.m_persistent)
    {
      synchronized (m_persistentReports)
      {
        m_persistentReports.put(report, report);
        m_needSave = true;
      }
    }
    addReportToSendQueue(report);
  }

  private void addReportToSendQueue(DynamicReport report)
  {
    synchronized (m_reportsToSend)
    {
      m_reportsToSend.addElement(report);
      long sendTime = report.m_reportingTime + report.m_allowedDelay;
      // Keeps only the earliest deadline: queuing reports due at 5000 and then 3000 leaves
      // m_timeToSendRequest at 3000.
      if (sendTime < m_timeToSendRequest)
      {
        m_timeToSendRequest = sendTime;
      }
      m_sizeOfPendingReports += report.m_size;
    }
  }

  private static final byte STATE_UNINITIALIZED = 0;
  private static final byte STATE_NEW = 1;
  private static final byte STATE_LOADED = 2;

  /**
   * Minimum budget in milliseconds; each task runs only while more than this remains.
   */
  private static final int RESERVED_EXECUTE_TIME = 50;

  private byte m_state = STATE_UNINITIALIZED;
  
  public int exceute(int timeLimit)
  {
    int timeUsed = 0;
    // Before init, or with a budget under 50 ms, nothing runs and 0 is returned.
    if (m_state != STATE_UNINITIALIZED && timeLimit >= RESERVED_EXECUTE_TIME)
    {
      long startTime = System.currentTimeMillis();

      //
      // LOAD PERSISTENT REPORTS TO MEMORY - only once when enough time is available
      //
      if (m_state == STATE_NEW && timeLimit > RESERVED_EXECUTE_TIME)
      {
        // State moves to LOADED even when no store exists, so the load never repeats.
        timeLimit -= loadPersistentReportsTask();
        m_state = STATE_LOADED;
      }

      //
      // SAVE THE PERSISTENT REPORTS TO STORE
      //
      if (timeLimit > RESERVED_EXECUTE_TIME)
      {
        timeLimit -= savePersistentReportsTask();
      }

      //
      // SEND REPORTS TO SERVER
      //
      if (timeLimit > RESERVED_EXECUTE_TIME)
      {
        timeLimit -= sendReportsTask();
      }

      //
      // CLOSE STORE
      //
      closeStore();

      timeUsed = (int) (System.currentTimeMillis() - startTime);
    }

    return timeUsed;
  }

  private int sendReportsTask()
  {
    long startTime = System.currentTimeMillis();

    int maxRequestSize = m_maxRequestSize;
    // Sends when estimated pending bytes reach the budget or the earliest deadline has passed;
    // otherwise queued reports wait for a later call.
    if (m_sizeOfPendingReports >= maxRequestSize
        || m_timeToSendRequest <= startTime)
    {
      // get all the data and reset the report vector
      synchronized (m_reportsToSend)
      {
        // swap
        Vector temp = m_reportsToSendTemp;
        m_reportsToSendTemp = m_reportsToSend;
        m_reportsToSend = temp;
        m_sizeOfPendingReports = 0;
        m_timeToSendRequest = Long.MAX_VALUE;
      }

      int len = m_reportsToSendTemp.size();
      int index = 0;
      while (index < len)
      {
        // set the data in the request
        DynamicReportRequest request = new DynamicReportRequest();
        int requestSize = 0;
        while (requestSize < maxRequestSize && index < len)
        {
          DynamicReport report = (DynamicReport) (m_reportsToSendTemp
              .elementAt(index));
          // Expired reports are never sent; a persistent one stays in m_persistentReports and is
          // only left out when stored reports are next loaded.
          if (report.expired())
          {
            index++;
            continue;
          }

          int reportSize = report.m_size;
          // The first report always goes in, so an oversized report gets its own request; with a
          // 1024 budget, reports of 600 and 500 go out separately since 1100 >= 1024.
          if (requestSize != 0 && requestSize + reportSize >= maxRequestSize)
          {
            break;
          }
          else
          {
            request.m_reports.addElement(report);
            requestSize += reportSize;
            index++;
          }
        }

        // send the request to the server only if it contains report/s to be
        // sent
        if (requestSize > 0)
        {
          // The engine is the listener, so the outcome returns through responseReceived,
          // errorReceived or requestCancelled.
          NetworkManager.getInstance().sendRequest(request, this, 10);
        }
      }

      // remove all
      m_reportsToSendTemp.removeAllElements();
    }

    return (int) (System.currentTimeMillis() - startTime);
  }

  private int loadPersistentReportsTask()
  {
    int timeUsed = 0;
    // Opens without creating, so a first run with no store loads nothing.
    IStore store = getStore(false);
    if (store != null)
    {
      long startTime = System.currentTimeMillis();
      // All persistent reports live together in record 1, written by savePersistentReportsTask.
      byte[] reportsData = store.getRecord(1);
      if (reportsData != null)
      {
        try
        {
          DataInputStream dis = new DataInputStream(
              new ByteArrayInputStream(reportsData));
          // Only version 0 is understood; data in any other version is ignored and nothing is
          // loaded.
          int version = dis.readInt();
  
          // version 0
          if (version == 0)
          {
            int numOfReports = dis.readInt();
            if (numOfReports > 0)
            {
              for (int reportIndex = 1; reportIndex <= numOfReports; reportIndex++)
              {
                // Placeholder type and version are overwritten by readStoreBytes, which also marks
                // the report persistent and rebuilds m_size from its parameters.
                DynamicReport report = new DynamicReport(-1, -1);
                report.readStoreBytes(dis);
                if (!report.expired())
                {
                  synchronized (m_persistentReports)
                  {
                    m_persistentReports.put(report, report);
                  }
                  // Re-queued with its stored reportingTime, so a report already past its deadline
                  // is sent at the next send check.
                  addReportToSendQueue(report);
                }
              }
            }
          }
        }
        catch (IOException e)
        {
          // unreadable data: keep whatever was loaded so far
        }
      }
      
      timeUsed = (int) (System.currentTimeMillis() - startTime);
    }
    return timeUsed;
  }

  /*
   * FORMAT: int version (0), int report_count, [reports]
   */
  private int savePersistentReportsTask()
  {
    int timeUsed = 0;
    if (!m_needSave)
    {
      return 0;
    }
    long startTime = System.currentTimeMillis();
    Hashtable persistentReports = this.m_persistentReports;
    Vector reportsToSave;
    synchronized (persistentReports)
    {
      // The snapshot is taken under the lock; clearing m_needSave here means any change made while
      // the bytes are written triggers another save.
      reportsToSave = new Vector(this.m_persistentReports.size());
      Enumeration e = this.m_persistentReports.keys();
      while (e.hasMoreElements())
      {
        reportsToSave.addElement(e.nextElement());
      }
      m_needSave = false;
    }

    // Write to RMS:
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    ByteArrayOutputStream reportStream = new ByteArrayOutputStream(1024);
    DataOutputStream reportDataStream = new DataOutputStream(reportStream);
    int len = reportsToSave.size();
    try
    {
      // Version header read back by loadPersistentReportsTask.
      dos.writeInt(0);
      
      dos.writeInt(len);
      for (int reportIndex = 0; reportIndex < len; reportIndex++)
      {
        DynamicReport report = (DynamicReport) reportsToSave.elementAt(reportIndex);
        // Each report is written into its own reset buffer first, so a report that fails to
        // serialize adds no partial bytes to the record.
        reportStream.reset();
        try
        {
          report.writeStoreBytes(reportDataStream);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          continue;
        }
        byte[] reportData = reportStream.toByteArray();
        dos.write(reportData);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
      
    byte[] data = baos.toByteArray();
    IStore store = getStore(true);
    // The first save creates record 1; later saves overwrite it.
    if (store.getNumRecords() < 1)
    {
      store.addRecord(data, 0, data.length);
    }
    else
    {
      store.setRecord(1, data, 0, data.length);
    }

    timeUsed = (int) (System.currentTimeMillis() - startTime);
    return timeUsed;
  }
  
  private IStore m_store = null;
  /**
   * Caches the open store until closeStore; each exceute call ends by closing it, so the store is
   * reopened on every call that needs it.
   */
  private IStore getStore(boolean createIfNecessary)
  {
    if (m_store == null)
    {
      m_store = m_storeManager.openRecordStore("reports", createIfNecessary);
    }
    return m_store;
  }
  
  private void closeStore()
  {
    if (m_store != null)
    {
      m_store.forceCloseRecordStore();
      m_store = null;
    }
  }

  //
  // SERVER RESPONSES
  //

  private void requestEnded(Request request, boolean success)
  {
    Vector reports = ((DynamicReportRequest) request).m_reports;
    
    Vector reportsToDelete = new Vector();
    boolean reportsToUpdate = false;
    Enumeration e = reports.elements();
    while (e.hasMoreElements())
    {
      DynamicReport report = (DynamicReport)e.nextElement();
      // Only persistent reports need bookkeeping; non-persistent ones are already out of the queue
      // after the attempt.
      if (report.m_persistent)
      {
        if (success)
        {
          reportsToDelete.addElement(report);
        }
        else
        {
          // Reports with an expiration are kept until they expire; others are dropped on the third
          // failure: counts 1 and 2 keep the report and trigger a save, 3 deletes it.
          if (!report.hasExpiration())
          {
            if (++report.m_sendFailures == 3)
            {
              reportsToDelete.addElement(report);
            }
            else
            {
              reportsToUpdate = true;
            }
          }
        }
      }
    }

    // A save is needed even with nothing to delete, since increased failure counts are part of the
    // stored data.
    if (reportsToUpdate || reportsToDelete.size() > 0)
    {
      // delete responce reports from persistent reports
      // and mark the store for saving the updated failure counts
      e = reportsToDelete.elements();
      synchronized (m_persistentReports)
      {
        while (e.hasMoreElements())
        {
          m_persistentReports.remove(e.nextElement());
        }
        m_needSave = true;
      }
    }
  }

  public void requestCancelled(Request request, boolean after10Retries)
  {
    // A cancellation after ten retries is not counted as a failure and leaves persistent reports
    // untouched.
    if (!after10Retries)
    {
      requestEnded(request, false);
    }
  }

  public void errorReceived(Request request, byte errorCode, String internalErrorDescription)
  {
    requestEnded(request, false);
  }

  public boolean responseReceived(Request request, byte responseType, byte[] responseData)
  {
    boolean ret = false;
    // Only response type 0x24 counts as delivered; any other type leaves reports in place and
    // returns false.
    if (responseType == 0x24)
    {
      ret = true;
      requestEnded(request, true);
    }
    return ret;
  }
  
  public void endOfResponse(Request request)
  {
  }
}
