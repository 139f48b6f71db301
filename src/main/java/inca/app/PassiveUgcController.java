/*
 * Builds passive usage reports from cell, WiFi, GPS and navigation data: exceute gets a
 * millisecond budget and, based on roaming state, navigation mode and the sample timestamps it
 * keeps across calls, runs a cell/WiFi sample or a route sample. Samples become DynamicReport
 * objects with numbered parameters that are queued on the ReportingEngine, and the time spent is
 * returned so the caller can track its budget.
 */
package inca.app;

import bradavik.common.lc.LCResult;

import com.welrevia.dev.infra.cell.CellData;
import com.welrevia.dev.infra.gps.GPSPacket;

import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

public class PassiveUgcController {

    /**
     * Set to construction time so the first cell and route samples wait a full interval; the
     * roaming check time starts at 0, so the first exceute call refreshes the roaming state at
     * once.
     */
    public long m_lastCellSampleTime = 0;
    public long m_lastRouteDataSampleTime = 0;
    public long m_lastRoamingStateCheckTime = 0;
    private boolean m_isRoaming = false;
    /**
     * Cell id and exact coordinates of the last cell report; a new cell report is skipped only
     * when all three are unchanged.
     */
    private String m_lastReportedCellId = "";
    private int m_lastReportedLat = 0;
    private int m_lastReportedLon = 0;
    private Polaris m_app;

    public PassiveUgcController(Polaris app) {
        
        long time = System.currentTimeMillis();
        m_lastCellSampleTime = time;
        m_lastRouteDataSampleTime = time;
        m_app = app;
    }

    /**
     * Returns the milliseconds spent, which exceute subtracts from its remaining budget when
     * navigating.
     */
    private int addCellSample(boolean isInRoute) {
        
        long startTime = System.currentTimeMillis();
        DynamicReport report = null;
        CellData cd = m_app.getAppServices().getCellData();
        // Requires a valid cell id plus either the current or the home country and network codes.
        boolean isNetInfoValid = cd.isValid(cd.m_cellId) && (cd.isValid(cd.m_mcc) && cd.isValid(cd.m_mnc)
                || cd.isValid(cd.m_homeMcc) && cd.isValid(cd.m_homeMnc));

        GPSPacket pck = m_app.m_posEngine.getValidGpsPacket(30000, true);
        // Without a packet nothing is reported; only the elapsed time is returned.
        if (pck != null) {
            // Moving while on the same cell still produces a report, because the coordinates must
            // also match exactly.
            boolean cellPairSame = cd.m_cellId != null && cd.m_cellId.equals(m_lastReportedCellId)
                    && pck.m_lat == m_lastReportedLat && pck.m_lon == m_lastReportedLon;
            int timeToReport = isInRoute ? AppSettings.s_cellIdRouteReportInterval
                    : AppSettings.s_cellIdMapReportInterval;
            // Bit 0 of the mask enables cell reports, bit 1 enables WiFi reports and bit 2 enables
            // route samples.
            boolean reportCell = (AppSettings.s_passiveUgcMask & 1) == 1;
            if (isNetInfoValid && !cellPairSame && reportCell && cd.isValid(cd.m_cellId)
                    && pck.m_status == 1) {
                m_lastReportedCellId = cd.m_cellId;
                m_lastReportedLat = pck.m_lat;
                m_lastReportedLon = pck.m_lon;
                report = new DynamicReport(5, 1, false, timeToReport, 0L);
                // Each field is added only if valid, so a report may lack some keys.
                if (cd.isValid(cd.m_cellSignalStrength)) {
                    report.addReportParam(8, cd.m_cellSignalStrength);
                }

                if (cd.isValid(cd.m_cellId)) {
                    report.addReportParam(2, cd.m_cellId);
                }

                if (cd.isValid(cd.m_lac)) {
                    report.addReportParam(1, cd.m_lac);
                }

                if (cd.isValid(cd.m_mcc)) {
                    report.addReportParam(3, cd.m_mcc);
                }

                if (cd.isValid(cd.m_mnc)) {
                    report.addReportParam(4, cd.m_mnc);
                }

                if (cd.isValid(cd.m_ucid)) {
                    report.addReportParam(7, cd.m_ucid);
                }

                if (cd.isValid(cd.m_homeMcc)) {
                    report.addReportParam(5, cd.m_homeMcc);
                }

                if (cd.isValid(cd.m_homeMnc)) {
                    report.addReportParam(6, cd.m_homeMnc);
                }
            }
            boolean reportWiFi = (AppSettings.s_passiveUgcMask & 2) == 2;
            if (reportWiFi && cd.isValid(cd.m_wifiMAC) && pck.m_status == 1) {
                // WiFi data joins the cell report when one was built; otherwise it starts its own
                // report with the same settings.
                if (report == null) {
                    report = new DynamicReport(5, 1, false, timeToReport, 0L);
                }
                report.addReportParam(9, cd.m_wifiMAC);
                if (cd.isValid(cd.m_wifiSignalStrength)) {
                    report.addReportParam(11, cd.m_wifiSignalStrength);
                }

                if (cd.isValid(cd.m_wifiSSID)) {
                    report.addReportParam(10, cd.m_wifiSSID);
                }
            }
            // GPS fields are appended once, and only when at least one cell or WiFi parameter was
            // added.
            if (report != null) {
                addGpsParams(report, pck);
                ReportingEngine.getInstance().addReport(report);
            }
        }
        return (int) (System.currentTimeMillis() - startTime);
    }

    private void addGpsParams(DynamicReport report, GPSPacket pck) {
        report.addReportParam(12, String.valueOf(pck.m_lat));
        report.addReportParam(13, String.valueOf(pck.m_lon));
        report.addReportParam(17, String.valueOf(pck.m_HDOP));
        report.addReportParam(16, String.valueOf(pck.m_posAccuracy));
    }

    /**
     * Needs the last location result from navigation and a GPS packet with status 1; otherwise the
     * sample is skipped without notice.
     */
    private void addRouteSample() {
        LCResult lcr = m_app.m_navEngine.m_lastLCResult;
        GPSPacket pck = m_app.m_posEngine.getValidGpsPacket(30000, true);
        if (lcr != null && pck != null && pck.m_status == 1) {
            DynamicReport report = new DynamicReport(4,
                    1, false, AppSettings.s_routeReportInterval, 0L);
            // velocity is in cm/s, converted to km/h
            report.addReportParam(14, String.valueOf(lcr.m_velocity * 36 / 100));
            report.addReportParam(15, String.valueOf(lcr.m_heading));
            report.addReportParam(20, String.valueOf(lcr.m_linkID));
            report.addReportParam(21, String.valueOf(lcr.m_distanceOnLink));
            report.addReportParam(15, String.valueOf(lcr.m_heading));
            report.addReportParam(1001, String.valueOf(pck.m_creationTime));
            report.addReportParam(1000, "Incar");
            addGpsParams(report, pck);
            ReportingEngine.getInstance().addReport(report);
        }
    }

    /**
     * Budgets under 50 ms do no work and report 0 ms spent.
     */
    public int exceute(int timeLimit) {
        if (timeLimit < 50) {
            return 0;
        } else {
            long startTime = System.currentTimeMillis();
            // refresh the roaming state periodically
            if (startTime - m_lastRoamingStateCheckTime > 900000L) {
                m_isRoaming = m_app.m_sysServices.isNetworkRoaming();
                m_lastRoamingStateCheckTime = startTime;
            }
            // While roaming, nothing is sampled unless the roaming setting allows it.
            if (!m_isRoaming || AppSettings.s_passiveUgcReportWhileRoaming) {
                // In-car navigation uses the route intervals; pedestrian, demo or non-navigating
                // states fall through to the map cell interval.
                if (m_app.m_navEngine.isNavigating() && !m_app.m_navEngine.isPedestrian()
                        && !m_app.m_posEngine.demoMode()) {
                    if (startTime - m_lastCellSampleTime > AppSettings.s_cellIdRouteSampleInterval) {
                        timeLimit -= addCellSample(true);
                        m_lastCellSampleTime = startTime;
                    }
                    boolean bcast = (AppSettings.s_passiveUgcMask & 4) == 4;
                    // Example: with a 120 ms budget and a cell sample that takes 80 ms, 40 ms
                    // remain, so the route sample waits for a later call even if its interval has
                    // passed.
                    if (timeLimit > 50 && bcast
                            && startTime - m_lastRouteDataSampleTime > AppSettings.s_routeSampleInterval) {
                        addRouteSample();
                        m_lastRouteDataSampleTime = startTime;
                    }
                } else if (startTime - m_lastCellSampleTime > AppSettings.s_cellIdMapSampleInterval) {
                    addCellSample(false);
                    m_lastCellSampleTime = startTime;
                }
            }
            return (int) (System.currentTimeMillis() - startTime);
        }
    }
}
