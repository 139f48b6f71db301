package inca.app.handlers;

import bradavik.common.util.TMStringTokenizer;

import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Vector;

/**
 * Handles all the work around incidents' audits
 *
 */
public class IncidentsAuditHandler {
    
    // The class instance (used as singleton)
    private static IncidentsAuditHandler INSTANCE = null;
    
    //------------------------------------------------------
    // Construction
    //------------------------------------------------------

    /**
     * Constructor of IncidentsAuditHandler (kept private for singleton pattern)
     */

    private IncidentsAuditHandler() {
    }

    /**
     * static accessor to the singleton instance
     *
     * @return the singleton instance
     */
    public static IncidentsAuditHandler getInstance()
    {
        // The instance is created on the first call and the same one is returned afterwards. This
        // class keeps no state of its own.
        if (INSTANCE == null) {
            INSTANCE = new IncidentsAuditHandler();
        }
        return INSTANCE;
    }

    /**
     * Returns all the incident ids that are in newDisabledIncidentsIds
     * but not in oldDisabledIncidentIds.
     *
     * @param oldDisabledIncidentIds - the old incidentIds, space separated.
     * @param newDisabledIncidentsIds - the new incidentIds.
     * @return String - all the incident ids that are in newDisabledIncidentsIds
     * but not in oldDisabledIncidentIds (comma separated) or null if such ids does not exist.
     */
    private String getTheDifference(String oldDisabledIncidentIds, Vector newDisabledIncidentsIds)
    {
        // Stays null when there is nothing new, including when the new list is empty, so callers
        // can test for null alone.
        String differentIncidentIds = null;
        
        // With an empty new list the old string is never tokenized.
        if(newDisabledIncidentsIds.size() != 0)
        {
            // Old ids are split on single spaces. New ids arrive as a Vector and the result is
            // comma joined, so the two formats differ.
            TMStringTokenizer tokenizer = new TMStringTokenizer(oldDisabledIncidentIds, String.valueOf(' '), false);
            
            //split the previous space separated set of disabled incidentIds into an array
            String[] oldDisabled = new String[tokenizer.countTokens()];
            int i;
            for(i=0; i<oldDisabled.length; i++)
                oldDisabled[i] = tokenizer.nextToken().trim();
            
            //extract all the new incidentIds that are not in the old (previous) set of disabled incident ids
            StringBuffer difference = new StringBuffer();	
            for(i=0; i<newDisabledIncidentsIds.size(); i++)
            {
                boolean found = false;
                for(int j=0; j<oldDisabled.length; j++)
                {
                    // The Vector element's own equals() is used against a String, so elements must
                    // be Strings. An Integer 45 would never match "45".
                    if(newDisabledIncidentsIds.elementAt(i).equals(oldDisabled[j]))
                    {
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    // A comma goes only between ids. For old "45 78" and new [45, 89, 90] the
                    // result is "89,90". A new id that is absent from the old set and listed twice
                    // is appended twice.
                    if(difference.length() > 0)
                        difference.append(",");
                    
                    difference.append(newDisabledIncidentsIds.elementAt(i));
                }
            }
            if(difference.length() != 0)
                differentIncidentIds = difference.toString();
        }
        return differentIncidentIds;
    }
    
    /**
     * Sends the incidents disabled report only if the new disabled incident ids
     * contain ids that are not in the old disabled incident ids
     *
     * @param oldDisabledIncidentIds - the old incidentIds.
     * @param newDisabledIncidentsIds - the new incidentIds.
     */
    public void sendIncidentsDisabledReportIfNeeded(String oldDisabledIncidentIds, Vector newDisabledIncidentsIds)
    {
        String disabledIncidentsIds = getTheDifference(oldDisabledIncidentIds, newDisabledIncidentsIds);
        // The report is sent only when at least one newly disabled id exists.
        if(disabledIncidentsIds != null)
            sendIncidentsDisabledReport(disabledIncidentsIds);
    }

    /**
     * Sends the incidents disabled report
     *
     * @param disabledIncidentIds - The incident types that were disabled by the user.
     * The disabled types are added as a commas separated string
     * ex: "45,78,89"
     */
    public void sendIncidentsDisabledReport(String disabledIncidentIds)
    {
        // All reports in this class are built with (7, 1). Only the parameter key set to "1" or to
        // the id list tells them apart.
        DynamicReport report = new DynamicReport(7, 1);
        report.addReportParam(3, disabledIncidentIds);
        report.addReportParam(5000, AppSettings.V_ugcCurrentRoadIncidentsProvider);
        ReportingEngine.getInstance().addReport(report);
    }
    
    /**
     * Sends the safety car disabled report
     */
    public void sendSafetyCarDisabledReport()
    {
        DynamicReport report = new DynamicReport(7, 1);
        report.addReportParam(2, "1");
        report.addReportParam(5000, AppSettings.V_ugcCurrentRoadIncidentsProvider);
        ReportingEngine.getInstance().addReport(report);
    }
    
    /**
     * Sends the road incidents settings accessed report
     */
    public void sendRoadIncidentsSettingsAccessReport()
    {
        DynamicReport report = new DynamicReport(7, 1);
        report.addReportParam(1, "1");
        report.addReportParam(5000, AppSettings.V_ugcCurrentRoadIncidentsProvider);
        ReportingEngine.getInstance().addReport(report);
    }
    
    /**
     * Sends the UGC container dismissed report
     */
    public void sendUgcContainerDismissedReport()
    {
        DynamicReport report = new DynamicReport(7, 1);
        report.addReportParam(0, "1");
        // Unlike the other reports, this one carries the general UGC provider, not the road
        // incidents provider.
        report.addReportParam(5000, AppSettings.V_ugcCurrentProvider);
        ReportingEngine.getInstance().addReport(report);
    }
}
