package inca.app.handlers;

import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.TMStringTokenizer;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.TMCommand;

import inca.app.gui.shared.misc.GenericExtendedCommand;
import inca.app.interfaces.IExternalHandler;
import inca.app.resources.IncaResourceManager;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Hashtable;

/**
 * This class has utility static functions for handling Audit related actions.
 *
 */
public class LocationAuditHandler
{
	
	/**
	 * Provider-specific field i is sent under key 1000 + i. The fixed keys used in this class run
	 * from 0 to 13, so this start must stay above them.
	 */
	public static int KEY_PROVIDER_SPECIFIC_VALUES_START = 1000;
	
	/**
	 * Value sent for a listed provider field that has no entry in the location's hash.
	 */
	public static String NO_DATA = "N/A";
	
	/**
	 * The ID of the last event for which the general audit report was sent.
	 * If same event is called again, we won't send another general audit report.
	 */
	private static int m_lastAuditEvtId = -1;
	
	/**
	 * Add an impression server audit when a parent result is addressed
	 * in search screen. 
	 */
	public static void addSearchScreenImpressionAudit(Location loc)
	{
		// Impressions and clicks are gated by the same per-location flag.
		if (loc.isSearchScreenImpressionsAndClickAuditEnabled())
		{
			// Send the impression audit to the server:
			addGeneralAuditReport(loc, 15);
		}
	}
	
	/**
	 * Add a click server audit when a parent result is clicked
	 * in search screen.
	 */
	public static void addSearchScreenItemClickAudit(Location loc)
	{
		if (loc.isSearchScreenImpressionsAndClickAuditEnabled())
		{
			// Send the click audit to the server:
			addGeneralAuditReport(loc, 14);
		}
	}

	/**
	 * Add an audit report belonging to a Location, without an associated action event.
	 * @param loc - location associated to an audit event.
	 * @param immidiateFloeType - flow type associated to this audit event.
	 */
	public static void addGeneralAuditReport(Location loc, int immidiateFloeType)
	{
		// With no event the action stays -1, so the report carries no action key (5).
		addGeneralAuditReport(loc, null, immidiateFloeType);
	}
	
	/**
	 * Add an audit report belonging to a Location, for a UI interaction.
	 * @param loc Location for which to add the report
	 * @param immidiateFloeType Flow type
	 * @param evt Action event for the UI interaction resulting also in the report (can be null)
	 */
	public static void addGeneralAuditReport(Location loc, ActionEvent evt, int immidiateFloeType)
	{
		// Without this customization flag, no general audit report is sent at all.
		if (IncaResourceManager.getInstance().getCustomization().isTrue("ENABLE_EXTENSIVE_AUDIT"))
		{
			int action = -1; // init with "invalid" value
			Command cmd = null;
			if (evt != null)
			{
				int auditEvtId = evt.getAuditId();
				// Only the most recent event id is remembered. A repeat that comes after a
				// different event is reported again.
				if (auditEvtId == m_lastAuditEvtId)
				{	// This event was already reported, don't report it again.
					Logger.debug("LocationAuditHandler.addGeneralAuditReport - event was called twice! commandId=" +
							evt.getCommand().getId());
					return;
				}
				// The id is recorded before the action check, so a suppressed command also blocks
				// its own immediate repeat.
				m_lastAuditEvtId = auditEvtId; // record the last event ID to not allow send it again
				cmd = evt.getCommand();
				// Convert between command ID to audit action ID
				action = convertActionId(cmd.getId());
				// A negative result, currently only for command 1002, drops the whole report.
				// Unmapped command ids pass through as the action.
				if (action < 0) // Invalid value, means that no audit report should be sent
					return; //** NOTE: exiting the function here! **
			}
			
			// Construct a timed audit report
			DynamicReport report = new DynamicReport(
					15, // Master report type
					1, // Report sub type
					true, // Is timed
					600000, // Timeout (ms) = 10mins
					0L); // Don't use an external timer
			
			if (cmd != null && cmd instanceof TMCommand)
			{
				TMCommand tmCommand = (TMCommand)cmd;
				String auditParams = tmCommand.getAuditParam(); 
				if (auditParams != null)
					report.addReportParam(9, auditParams);
			}
			
			// Special case (external command): 
			// Log the external handler's audit param as an additional audit param.
			if (action == 27)
			{
				String params = (String)((GenericExtendedCommand)evt.getCommand()).m_genericParamsObject;
				// Params have the form "className;args", split at the first ';', so args may hold
				// further ';'. Without a ';', substring throws here, outside the try block.
				String className = params.substring(0, params.indexOf(";"));
				String externalCommandParams = params.substring(params.indexOf(";") + 1);
				String externalCommandAuditParam = null;

				IExternalHandler handler;
				try {
					// The named class needs a public no-argument constructor. Any failure is
					// printed, and the report is still sent without key 8.
					handler = (IExternalHandler)Class.forName(className).newInstance();
					externalCommandAuditParam = handler.getExternalCommandAuditParam(externalCommandParams, loc);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (externalCommandAuditParam != null)
					report.addReportParam(8, externalCommandAuditParam);
			}
			addGeneralAuditReport(loc, action, immidiateFloeType, report);
		}
	}
	
	/**
	 * Add an audit report belonging to a Location, for the given action.
	 * @param loc Location for which to add the report
	 * @param action Action type for which the audit is reported
	 * @param immidiateFloeType Flow type
	 */
	public static void addGeneralAuditReport(Location loc, int action, int immidiateFloeType)
	{
		if (IncaResourceManager.getInstance().getCustomization().isTrue("ENABLE_EXTENSIVE_AUDIT"))
		{
			// Construct a timed audit report
			DynamicReport report = new DynamicReport(
					15, // Master report type
					1, // Report sub type
					true, // Is timed
					600000, // Timeout (ms) = 10mins
					0L); // Don't use an external timer
			
			// action 100051 gets an additional audit param
			if(action == 100051)
			{
				// Command 100051 is converted to action 1000100 in convertActionId, so this branch
				// fires only when a caller passes 100051 directly.
				report.addReportParam(8, "2");
			}
			
			addGeneralAuditReport(loc, action, immidiateFloeType, report);
		}
	}
	
	/**
	 * Add an audit report belonging to a Location. All other audit functions
	 * eventually call this one.
	 * 
	 * @param loc - the location associated to the audit event
	 * @param action - the audit action, not added if negative
	 * @param immidiateFloeType
	 * @param report - the mandatory additional data fields
	 */
	private static void addGeneralAuditReport(Location loc, int action, int immidiateFloeType, DynamicReport report)
	{
		// With a null location, only the action and flow type keys are sent.
		if (loc != null)
		{
			boolean enableAuditLocationIdentifier = IncaResourceManager.getInstance().getCustomization().isTrue("ENABLE_AUDIT_LOCATION_IDENTIFIER");
			
			// Optional audit parameters
			if (enableAuditLocationIdentifier)
			{
				// Coordinates are sent only when the location identifier customization is on.
				// Provider id, type and category below are sent regardless.
				report.addReportParam(
						0,
						"" + loc.m_latitude);
				report.addReportParam(
						1,
						"" + loc.m_longitude);
				// Location name:
				String name = loc.getNameForAudit();
				if (name != null)
					report.addReportParam(2, name);
				String poiID = loc.getPoiId();
				if (poiID != null)
					report.addReportParam(11, poiID);
			}
			String providerID = loc.getProviderId();
			if (providerID != null)
				report.addReportParam(7, providerID);
			
			// Location type by representation type
			byte repType = loc.getRepType();
			// Representation types map out of order: 60 to "1", 62 to "3", 64 to "2". Any other
			// type adds no key 6.
			switch (repType)
			{
			case 60:
				report.addReportParam(6,
						"1");
				break;
			case 62:
				report.addReportParam(6,
						"3");
				break;
			case 64:
				report.addReportParam(6,
						"2");
				break;
			}
			
			String flowType = loc.getAuditFlowType();
			if (flowType != null)
				report.addReportParam(3, flowType);
			String poiCatId = loc.getPoiCategoryId();
			if (poiCatId != null)
				report.addReportParam(4, poiCatId);
			// Optional: add report URL parameter:
			if (immidiateFloeType == 17)
			{
				// The report URL is added only for flow type 17.
				String reportUrl = loc.getReportUrl();
				if (reportUrl != null)
					report.addReportParam(13, reportUrl);
			}
			
			// Additional provider-specific audit parameters:
			addProviderSpecificAttributes(report,
		            "RTS", // Field for report-to-server information
		            loc.m_locationParamsHash);
			
			byte adType = loc.getAdType();
			// An ad type of -1 means none and is not reported.
			if (adType != -1)
				report.addReportParam(
						12,
						String.valueOf(adType));
		}
		
		// Send request with all optional audit data.
		if (action >= 0)
			report.addReportParam(5, "" + action);
		
		// Flow type is always sent, even without a location or an action.
		report.addReportParam(10, "" + immidiateFloeType);
		
		ReportingEngine.getInstance().addReport(report);
	}
	
    /**
     * The function will write the provider specific attributes as separate
     * parameters in the report.
     * 
     * @param reportRequest
     * @param attributesFieldKey
     * @param reportToServerParams
     */
    public static void addProviderSpecificAttributes(DynamicReport reportRequest,
            String attributesFieldKey, Hashtable reportToServerParams)
    {
        // The hash must not be null. Its "RTS" entry and the listed field values must be Strings,
        // or the casts throw.
        String reportToServerFieldsList = (String)(reportToServerParams.get(attributesFieldKey));
        String[] reportToServerFields = null;
        if (reportToServerFieldsList != null && reportToServerFieldsList.length() > 0)
        {
            // Parse provider-specific report-fields:
            TMStringTokenizer tokenizer = new TMStringTokenizer(reportToServerFieldsList, ",", false);
            reportToServerFields = new String[tokenizer.countTokens()];
            for (int i = 0; i < reportToServerFields.length; i++)
                reportToServerFields[i] = tokenizer.nextToken().trim();
        }
        if (reportToServerFields != null)
        {
            for (int i = 0; i < reportToServerFields.length; i++)
            {
                // With "RTS" = "a, b", a = "x" and b absent, key 1000 gets "a=x" and key 1001 gets
                // "b=N/A". Names are trimmed after splitting on commas.
                int key = KEY_PROVIDER_SPECIFIC_VALUES_START + i;
                String reportFieldValue = 
                	(String)reportToServerParams.get(reportToServerFields[i]);
                String value = reportToServerFields[i] + "=" +
            		(reportFieldValue == null ? NO_DATA : reportFieldValue);
                
                reportRequest.addReportParam(key, value);
                
            }
        }
    }
    
    /**
     * Translate from the commandID (seen in the UI) to the action ID which
     * should appear in the Audit report.
     * Note:
     * * -1 is returned for command IDs for which we do NOT want to record
     * an action.
     * @param commandAction
     * @return the appropriate Audit action corresponding the given command ID,
     * or the command ID itself if there is no mapping.
     */
    private static int convertActionId(int commandAction)
    {
    	// Only 1002 maps to -1 (no report). 100051 maps to 1000100, and every unlisted id is
    	// returned unchanged.
    	int autidAction;
    	switch (commandAction) {
		case 1002:
			autidAction = -1;
			break;
		case 100004:
			autidAction = 14;
			break;
		case 100005:
			autidAction = 13;
			break;
		case 100006:
			autidAction = 4;
			break;
		case 100007:
			autidAction = 3;
			break;
		case 100008:
			autidAction = 11;
			break;
		case 100009:
			autidAction = 15;
			break;
		case 100010:
			autidAction = 12;
			break;
		case 100011:
			autidAction = 5;
			break;
		case 100012:
			autidAction = 23;
			break;
		case 100014:
			autidAction = 25;
			break;
		case 100015:
			autidAction = 22;
			break;
		case 100016:
			autidAction = 16;
			break;
		case 100017:
			autidAction = 9;
			break;
		case 100018:
			autidAction = 7;
			break;
		case 100035:
			autidAction = 26;
			break;
		case 100039:
			autidAction = 28;
			break;
		case 100047:
			autidAction = 2;
			break;
		case 100048:
			autidAction = 29;
			break;
		case 100051:
			autidAction = 1000100;
			break;

		default:
			autidAction = commandAction;
		}
    	
    	return autidAction;
    }
}
