/*
 * Adds context to search audit reports and queues them with the reporting engine. sendAuditRequest
 * stamps the device time and the map centre, taken as the midpoint of the bounding box edges,
 * before handing the report off. updateRequestParams copies a location's coordinates and whichever
 * optional entries its parameter table holds, with newlines flattened to spaces.
 * auditRequestSendChcek keeps a per-location bitmask in that same table so each action is reported
 * once.
 */
package inca.app.handlers;

import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;

import inca.app.Polaris;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Hashtable;

public class SearchAuditHandler {

	static SearchAuditHandler s_instance;
	
	Polaris m_app = Polaris.getInstance();
	
	private SearchAuditHandler() {
		
	}
	
	/**
	 * Creates the single instance on first call; synchronized keeps concurrent first calls from
	 * building two.
	 */
	public static synchronized SearchAuditHandler getInstance(){ 
		if(s_instance == null){
			s_instance = new SearchAuditHandler();
		}
		return s_instance;
	}

	public void sendAuditRequest(DynamicReport report){
		// With no app instance the report is still queued, just without device time or map centre.
		if (m_app != null) {
			report.addReportParam(519, "" + m_app.m_sysServices.getDeviceTime()); // add device time
			GeomUtils.BoundingBox mapBBox = m_app.getMapBoundingBox(true); // add latitude and longitude of center of map
			if (mapBBox != null) {
				// Midpoint of the box edges, e.g. left 10 and right 20 give 15.
				report.addReportParam(501, "" + ( mapBBox.m_left + mapBBox.m_right) / 2);
				report.addReportParam(500, "" + ( mapBBox.m_bottom + mapBBox.m_top) / 2); 
			}
		}
		ReportingEngine.getInstance().addReport(report);
	}
	
	/**
	 * Returns true when a report should go out: always for a null location, false for actions
	 * above 31, whose bit would not fit in an int, and otherwise true only on the first call for
	 * that action and location.
	 */
	public boolean auditRequestSendChcek(Location item, int action){
		if (item == null) {
			return true;
		}
		
		boolean res = false;
		int mask = 0;
		
		if (action > 31) {
			return false;
		}
		
		Hashtable locHash = item.m_locationParamsHash;
		// For example action 3 gives the mask 8.
		int actionMask = 1 << action;
		if ( locHash.containsKey("auditMask")){
			// The mask is stored as decimal text; a non-numeric value makes parseInt throw.
			mask = Integer.parseInt((String)locHash.get("auditMask"));
		}
		
		// report each action only once per location
   		if ((mask & actionMask) == 0){
   			// Writing the bit back into the location's table makes later calls for the same action
   			// return false; mask "8" then action 0 stores "9".
   			mask |= actionMask;
   			locHash.put("auditMask", "" + mask);
   			res = true;
   		}
		return res;
	}
	
	public void addParamToRepoet(DynamicReport report, int key, String val){
		// val must be non-null.
		report.addReportParam(key, val.replace('\n', ' '));
	}
	
	@SuppressWarnings("unchecked")
	public void updateRequestParams(Location loc,DynamicReport report){
		if (loc == null) {
			return;
		}
		
		Hashtable locHash = loc.m_locationParamsHash;
		
		// Keys absent from the table add no parameter.
		addParamToRepoet(report, 506, "" + loc.m_latitude); // add search latitude 
		addParamToRepoet(report, 507, "" + loc.m_leftLon); // add search longitude 
		if (locHash.containsKey("CC")){
			addParamToRepoet(report, 508, (String)locHash.get("CC"));
		}
		if (locHash.containsKey("C")){
			addParamToRepoet(report, 509, (String)locHash.get("C"));
		}
		if (locHash.containsKey("S")){
			addParamToRepoet(report, 510, (String)locHash.get("S"));
		}
		if (locHash.containsKey("H")){
			addParamToRepoet(report, 511, (String)locHash.get("H"));
		}
		if (locHash.containsKey("PC")){
			addParamToRepoet(report, 512, (String)locHash.get("PC"));
		}
		if (locHash.containsKey("PID")){
			addParamToRepoet(report, 513, (String)locHash.get("PID"));
		}
		if (locHash.containsKey("FN")){
			addParamToRepoet(report, 514, (String)locHash.get("FN"));
		}
		if (locHash.containsKey("AA")){
			addParamToRepoet(report, 516, (String)locHash.get("AA"));
		}
		if (locHash.containsKey("SLSSD")){
			addParamToRepoet(report, 515, (String)locHash.get("SLSSD"));
		}
		if (locHash.containsKey("FD")){
			addParamToRepoet(report, 517, (String)locHash.get("FD"));
		}
		if (locHash.containsKey("SLSDIST")){
			addParamToRepoet(report, 520, (String)locHash.get("SLSDIST"));
		}
		if (locHash.containsKey("CID")){
			addParamToRepoet(report, 521, (String)locHash.get("CID"));
		}
		
	}
}
