package inca.app.handlers;

import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

/**
 * Builds a single user-action report for a category search click and hands it to the reporting
 * engine.
 */
public class UserActionAuditHandler {
	/**
	 * Add audit report for categories search
	 * @param groupId the categories group ID that is searched
	 */
	public static void addSearchCategoryClickAuditReport(String groupId) {
		//add a user action report
		DynamicReport report = new DynamicReport(17, 0, true, 0, 0L);
		//set the "action" param
		report.addReportParam(1,
				String.valueOf(1));
		//set the param "what was clicked"
		report.addReportParam(2,
				String.valueOf(1));
		//set the param "clicked category"
		report.addReportParam(101, groupId);
		//send the report
        ReportingEngine.getInstance().addReport(report);
	}
}
