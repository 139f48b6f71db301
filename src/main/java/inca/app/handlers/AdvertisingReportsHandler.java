/*
 * Builds DynamicReport records for user interactions with advertised locations and queues them on
 * the ReportingEngine singleton. Each public send path first filters locations through
 * checkReportNeeded, which looks at advertising flags, creation time and the location's reporting
 * period. It then fills generic, POI and provider-specific ("RTS") attributes. Map impressions are
 * also rate-limited per POI id, using a table of last report times in seconds shared across calls.
 * The allowed delay of each report depends on whether the action is a view-type action.
 */
package inca.app.handlers;

import bradavik.common.location.Location;

import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdvertisingReportsHandler
{

	/**
	 * Parameter keys 1–10 shared by every report; addGenericAttributes and both
	 * addPOIDataAttributes overloads write into these slots.
	 */
	private static int KEY_PROVIDER_ID = 1;
	private static int KEY_AD_TYPE = 2;
	private static int KEY_DATE_AND_TIME = 3;
	private static int KEY_PROJECT_NAME = 4;
	private static int KEY_VERSION_NUMBER = 5;
	private static int KEY_USER_ACTION_TYPE = 6;
	private static int KEY_USER_LAT = 7;
	private static int KEY_USER_LONG = 8;
	private static int KEY_POI_CHAIN_NAME = 9;
	private static int KEY_POI_ID = 10;
	
	/**
	 * Stored under KEY_USER_ACTION_TYPE and matched in getAllowedReportDelay to choose the report
	 * delay.
	 */
	public static String AD_ACTION_IMPRESSION = "AD_IMPRESSION";
	public static String AD_ACTION_MAIN_VIEW = "AD_MAIN_VIEW";
	public static String AD_ACTION_CATEGORY_SCREEN = "AD_CATEGORY_SCREEN";
	public static String AD_ACTION_LANDINGPAGE = "AD_LANDINGPAGE";
	public static String AD_ACTION_DESTINATION = "AD_DESTINATION";
	public static String AD_ACTION_SELECTED = "AD_SELECTED";
	public static String AD_ACTION_STOREINFO = "AD_STOREINFO";
	public static String AD_ACTION_MAP = "AD_MAP";
	public static String AD_ACTION_ROUTE_NAV = "AD_ROUTE_NAV";
	public static String AD_ACTION_ROUTE_PED = "AD_ROUTE_PED";
	public static String AD_ACTION_ARRIVAL = "AD_ARRIVAL";
	public static String AD_ACTION_COUPONCODE = "AD_COUPONCODE";
	public static String AD_ACTION_USERSAVE = "AD_USERSAVE";
	public static String AD_ACTION_USERSHARE = "AD_USERSHARE";
	public static String AD_ACTION_PHONECALL = "AD_PHONECALL";
	public static String AD_ACTION_WEBURL = "AD_WEBURL";
	public static String AD_ACTION_WAPURL = "AD_WAPURL";
	public static String AD_ACTION_SENDEMAIL = "AD_SENDEMAIL";
	public static String AD_ACTION_SMS = "AD_SMS";

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	public static AdvertisingReportsHandler INSTANCE = null;

	/**
	 * POI id to the time in seconds of its last impression report; null until the first eligible
	 * impression.
	 */
	private Hashtable poiOnMapImpressions;
	
	private AdvertisingReportsHandler()
	{
	}
	
	public static AdvertisingReportsHandler getInstance() 
	{
		if (INSTANCE == null) {
			INSTANCE = new AdvertisingReportsHandler();
		}
		return INSTANCE;
	}
	
	/**
	 * Skips checkReportNeeded, so the report is always queued. Ad type is fixed to "4", null
	 * provider or store names become NO_DATA, and no coordinates or POI id are added.
	 */
	public void sendNearbyWidgetReport(String providerId, String storeName, 
			Hashtable properties, String AD_ACTION, String specificPropsKey)
	{
		long currentTime = System.currentTimeMillis();
		DynamicReport report = new DynamicReport(6, 0, true, 
				getAllowedReportDelay(AD_ACTION), 0);
		
		report.addReportParam(KEY_PROVIDER_ID, providerId == null ? LocationAuditHandler.NO_DATA : providerId);
		report.addReportParam(KEY_AD_TYPE, String.valueOf(4));
		report.addReportParam(KEY_DATE_AND_TIME, String.valueOf(currentTime));
		report.addReportParam(KEY_PROJECT_NAME, AppSettings.s_projectName);
		report.addReportParam(KEY_VERSION_NUMBER, AppSettings.V_appVersion);
		report.addReportParam(KEY_USER_ACTION_TYPE, AD_ACTION);
		report.addReportParam(KEY_POI_CHAIN_NAME, storeName == null ? LocationAuditHandler.NO_DATA : storeName);
		
		LocationAuditHandler.addProviderSpecificAttributes(report, specificPropsKey, properties);
		ReportingEngine.getInstance().addReport(report);
	}

	/* sends an impression action if the poi was not reported as displayed on map
	 * within the last 120 seconds
	 */
	public boolean sendPOIOnMapImpressionAdvertiseReportIfRequired(Location reportedLoc)
	{
		long currentTime = System.currentTimeMillis();
		// Requires both general eligibility and ad type 3.
		if (checkReportNeeded(reportedLoc, currentTime) && reportedLoc.getAdType() == 3)
		{
			if (poiOnMapImpressions == null)
			{
				// initialize impressions recorded hashtable at first call
				poiOnMapImpressions = new Hashtable();
			}
			// Clearing the whole table at 1000 entries lets any POI be reported again before its
			// 120 seconds pass.
			if (poiOnMapImpressions.size() >= 1000)
			{
				// make some space for the new POIs which must be counted
				poiOnMapImpressions.clear();
			}
			
			int crtTimeSeconds = (int)(currentTime / 1000);
			String poiId = (String)reportedLoc.m_locationParamsHash.get("PID");
			if (poiId == null)
			{
				// A location without a PID cannot be tracked, so no impression is sent.
				return false;
			}
			Integer lastImpressionTimeSeconds = (Integer)poiOnMapImpressions.get(poiId);
			
			// Example: last report at 1000 s. At 1100 s the gap is 100, so nothing is sent; at
			// 1120 s the gap is 120, so a report goes out and 1120 is stored.
			if (lastImpressionTimeSeconds == null || (crtTimeSeconds - lastImpressionTimeSeconds.intValue()) >= 120)
			{
				poiOnMapImpressions.put(poiId, new Integer(crtTimeSeconds));
				sendAdvertiseReport(reportedLoc, currentTime, AD_ACTION_IMPRESSION);
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean sendPOIOnMapClickThroughAdvertiseReportIfRequired(Location reportedLoc, String action)
	{
		// Click-throughs apply only to ad type 3 and have no per-POI time limit.
		if (reportedLoc.getAdType() != 3)
		{
			return false;
		}
		return sendAdvertiseReportIfRequired(reportedLoc, action);
	}
	
	public synchronized boolean sendAdvertiseReportIfRequired(Location reportedLoc, String action)
	{
		long currentTime = System.currentTimeMillis();
		if (checkReportNeeded(reportedLoc, currentTime))
		{
			sendAdvertiseReport(reportedLoc, currentTime, action);
			return true;
		}
		
		return false;
	}
	
	/**
	 * A single element takes the single-location path, so the report carries that location's own
	 * PID. Otherwise all eligible locations share one report: provider, ad type and coordinates
	 * come from the first eligible one, plus joined name and id lists. An empty vector yields no
	 * eligible locations and returns false.
	 */
	public synchronized boolean sendAdvertiseReportIfRequired(Vector reportedLocations, String action)	{
		if (reportedLocations.size() == 1)
		{
			return sendAdvertiseReportIfRequired((Location)reportedLocations.elementAt(0), action);
		} else {
			long currentTime = System.currentTimeMillis();
			Vector advertisedLocations = getAdvertisedLocations(reportedLocations, action, 
					currentTime);
			if (advertisedLocations.size() != 0) {
				Location firstReportLocation = (Location)advertisedLocations.elementAt(0);
				DynamicReport report = new DynamicReport(6, 0, true,
						getAllowedReportDelay(action), 0);
				addGenericAttributes(report, firstReportLocation, action, currentTime);
				addPOIDataAttributes(report, advertisedLocations);
				LocationAuditHandler.addProviderSpecificAttributes(report, "RTS", firstReportLocation.m_locationParamsHash);
				ReportingEngine.getInstance().addReport(report);
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized boolean sendAdvertiseReportIfRequired(Location[] reportedLocations, String action) {
		if (reportedLocations == null || reportedLocations.length == 0) {
			return false;
		} else {
			// Copied into a Vector so arrays reuse the multi-location path.
			Vector locations = new Vector(reportedLocations.length);
			for (int i = 0, limit = reportedLocations.length; i < limit; i++) {
				locations.addElement(reportedLocations[i]);
			}
			return sendAdvertiseReportIfRequired(locations, action);
		}
		
	}

	private void sendAdvertiseReport(Location reportedLoc, long currentTime, String action)
	{
		DynamicReport report = new DynamicReport(6, 0, true, getAllowedReportDelay(action), 0);
		addGenericAttributes(report, reportedLoc, action, currentTime);
		addPOIDataAttributes(report, reportedLoc);
		LocationAuditHandler.addProviderSpecificAttributes(report, "RTS", reportedLoc.m_locationParamsHash);
		ReportingEngine.getInstance().addReport(report);	
	}
	
	/**
	 * View-type actions (impression, main view, category screen, landing page, destination, store
	 * info, selected) get the impression/click-through timeout; every other action gets the action
	 * timeout.
	 */
	private int getAllowedReportDelay(String action)
	{
		return (action.equals(AD_ACTION_IMPRESSION)
				|| action.equals(AD_ACTION_CATEGORY_SCREEN)
				|| action.equals(AD_ACTION_LANDINGPAGE)
				|| action.equals(AD_ACTION_MAIN_VIEW)
				|| action.equals(AD_ACTION_DESTINATION)
				|| action.equals(AD_ACTION_STOREINFO)
				|| action.equals(AD_ACTION_SELECTED))
				? AppSettings.V_advertiseImpressionClickThroughReportTimeout
				: AppSettings.V_advertiseActionReportTimeout;
	}
	
	private Vector getAdvertisedLocations(Vector reportedLocations, String action, long currentTime) 
	{
		Vector advertisedLocations = new Vector();
		for (int i = 0, limit = reportedLocations.size(); i < limit; i++)
		{
			Location location = (Location)reportedLocations.elementAt(i);
			if (checkReportNeeded(location, currentTime))
			{
				advertisedLocations.addElement(location);
			}
		}
		return advertisedLocations;
	}
	
	/**
	 * A null location, one that is not advertised, or one with reporting disabled is rejected. A
	 * creation time of -1 skips the period check. A period of 0 rejects, -1 means no expiry, and
	 * other values are hours. Example: a period of 2 gives 7,200,000 ms, so a location created 3
	 * hours ago (10,800,000 ms) is rejected.
	 */
	private boolean checkReportNeeded(Location reportedLoc, long currentTime) {
		if (reportedLoc != null && (reportedLoc.isAdvertised() 
				&& !reportedLoc.isAdvertiseReportingDisabled()))
		{
			long creationTime = reportedLoc.getCreateTime();
			if (creationTime != -1)
			{
				long actionsReportPeriod = reportedLoc.getActionsReportingPeriod();
				if (actionsReportPeriod == 0) // = thats means do not report actions to server
				{
					return false;
				}
				if (actionsReportPeriod != -1)
				{
					actionsReportPeriod = actionsReportPeriod * 3600000;  // convert hours to miliseconds
					long diff = currentTime - creationTime;
					if (actionsReportPeriod < diff)
					{
						return false;
					}
				}
			}
			return true;
		}
		
		return false;
	}
	
	private void addGenericAttributes(DynamicReport reportRequest, Location reportedLoc,
			String action, long currentTime) 
	{
		reportRequest.addReportParam(KEY_PROVIDER_ID, reportedLoc.getProviderId());
		// Ad type is taken as the raw "ADT" string from the location parameters.
		reportRequest.addReportParam(KEY_AD_TYPE,(String) reportedLoc.m_locationParamsHash.get("ADT"));
		reportRequest.addReportParam(KEY_DATE_AND_TIME, String.valueOf(currentTime));

		reportRequest.addReportParam(KEY_PROJECT_NAME, AppSettings.s_projectName);
		reportRequest.addReportParam(KEY_VERSION_NUMBER, AppSettings.V_appVersion);
		reportRequest.addReportParam(KEY_USER_ACTION_TYPE, action);
		// The location's own coordinates fill the user latitude/longitude keys.
		reportRequest.addReportParam(KEY_USER_LAT, String.valueOf(reportedLoc.m_latitude));
		reportRequest.addReportParam(KEY_USER_LONG, String.valueOf(reportedLoc.m_longitude));
	}

	private void addPOIDataAttributes(DynamicReport reportRequest, Location reportedLoc)
	{
		// Missing chain name or PID is reported as NO_DATA.
		String chainName = reportedLoc.getBrandedPoiName();
		reportRequest.addReportParam(KEY_POI_CHAIN_NAME, chainName == null ? LocationAuditHandler.NO_DATA : chainName);
		String poiID = (String)reportedLoc.m_locationParamsHash.get("PID");
		reportRequest.addReportParam(KEY_POI_ID, poiID == null ? LocationAuditHandler.NO_DATA : poiID);
	}

	/**
	 * Chain names are deduplicated through Hashtable keys, so their order follows the enumeration
	 * rather than the input. Ids keep input order and duplicates. Example: A/P1, A/P2 and B with
	 * no PID give ids "P1,P2" and names "A" and "B" in either order.
	 */
	private void addPOIDataAttributes(DynamicReport reportRequest, Vector reportedLocations)
	{
		Hashtable poiChains = new Hashtable();
		StringBuffer poiChainIds = new StringBuffer();
		for (int i = 0, limit = reportedLocations.size(); i < limit; i++)
		{
			Location location = (Location)reportedLocations.elementAt(i);
			
			String chainName = location.getBrandedPoiName();
			if (chainName != null)
			{
				poiChains.put(chainName, "");
			}
			String poiID = (String)location.m_locationParamsHash.get("PID");
			if (poiID != null)
			{
				poiChainIds.append((String)location.m_locationParamsHash.get("PID"));
				poiChainIds.append(",");
			}
		}
		// remove last comma from poi ids list
		int poiChainIdsLength = poiChainIds.length();
		// Trims the trailing comma; if no id was appended, NO_DATA is used instead.
		if (poiChainIdsLength > 0)
		{
			poiChainIds.deleteCharAt(poiChainIdsLength - 1);
		} else {
			poiChainIds.append(LocationAuditHandler.NO_DATA);
		}
		// create poi chain names list
		StringBuffer poiChainNames = new StringBuffer();
		for (Enumeration poiChainsEnum = poiChains.keys();
				poiChainsEnum.hasMoreElements();)
		{
			poiChainNames.append((String)poiChainsEnum.nextElement());
			poiChainNames.append(",");
		}
		// remove last comma from poi chain names list
		int poiChainNamesLength = poiChainNames.length();
		if (poiChainNamesLength > 0)
		{
			poiChainNames.deleteCharAt(poiChainNamesLength - 1);
		} else {
			poiChainNames.append(LocationAuditHandler.NO_DATA);
		}
		
		// add chain names and ids to report
		reportRequest.addReportParam(KEY_POI_CHAIN_NAME, poiChainNames.toString());
		reportRequest.addReportParam(KEY_POI_ID, poiChainIds.toString());
	}

}
