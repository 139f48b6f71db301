/*
 * Builds a settings report for the speed-limit feature and queues it with the reporting engine,
 * one report per call.
 */
package inca.app.handlers;

import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

public class SpeedLimitReportsHandler {
    public static SpeedLimitReportsHandler INSTANCE;
    
    private SpeedLimitReportsHandler() {
    }

    public static SpeedLimitReportsHandler getInstance() {
        // INSTANCE is public and stays null until the first call here.
        if (INSTANCE==null) {
            INSTANCE = new SpeedLimitReportsHandler();
        }
        return INSTANCE;
    }

    public void sendSpeedLimitEnabledReport(boolean enabled) {
        // Both reports use identical constructor arguments and differ only in the parameter key: 1
        // for the on/off flag, 2 for the tolerance.
        DynamicReport r = new DynamicReport(14, 0, true, 600000, 0L);
        String enabledStr = enabled ? "yes" : "no";
        r.addReportParam(1, enabledStr);
        ReportingEngine.getInstance().addReport(r);
    }

    public void sendSpeedLimitToleranceReport(int speedLimitTolerance) {
        DynamicReport r = new DynamicReport(14, 0, true, 600000, 0L);
        r.addReportParam(2, String.valueOf(speedLimitTolerance));
        ReportingEngine.getInstance().addReport(r);
    }
}
