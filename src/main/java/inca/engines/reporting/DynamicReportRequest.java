/*
 * Batches dynamic reports into one network request that runs off the UI thread: the engine fills
 * m_reports, then writeBytes emits the current time, the report count and each report in server
 * format.
 */
package inca.engines.reporting;

import bradavik.common.app.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class DynamicReportRequest extends Request
{
  /**
   * Filled directly by the reporting engine, up to its byte budget, before the request is handed
   * to the network layer.
   */
  Vector m_reports; // Vector<DynamicReport>

  public DynamicReportRequest()
  {
    // We don't run the request from edt thread to not interfere with UI responce.
    m_runNetworkRequestFromEDT = false;
    m_reports = new Vector();
  }

  public byte getType()
  {
    return 0x17;
  }

  public byte getVersion()
  {
    return 4;
  }

  public boolean writeBytes(DataOutputStream dos) throws IOException
  {
    // The batch send time comes first; each report then adds its own reporting time through
    // writeNetworkBytes, so both times reach the server.
    dos.writeLong(System.currentTimeMillis());
      int numberOfReports = m_reports.size();
      dos.writeInt(numberOfReports);
      for (int i = 0; i < numberOfReports; i++)
      {
        DynamicReport report = (DynamicReport) m_reports.elementAt(i);
        report.writeNetworkBytes(dos);
      }
    return true;
  }

  public String toString()
  {
    StringBuffer output = new StringBuffer();
    output.append(getClass().getName());
    output.append('\n');
    output.append("Number of reports: ");
    int numberOfReports = m_reports.size();
    output.append(numberOfReports);
    output.append('\n');
    for (int i = 0; i < numberOfReports; i++)
    {
      Object report = m_reports.elementAt(i);
      output.append(report.toString());
      output.append('\n');
    }
    return output.toString();
  }
}
