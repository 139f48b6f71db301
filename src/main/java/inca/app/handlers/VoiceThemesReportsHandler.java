/*
 * Builds one voice-theme event report per sendReport call and queues it on the ReportingEngine
 * singleton. Each value is stored as a string under a fixed numeric key.
 */
package inca.app.handlers;

import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

public class VoiceThemesReportsHandler {
	
	
	private static int KEY_VOICE_THEME_ID  = 1;
	private static int KEY_ACTION_ORIGIN = 2;
	private static int KEY_ACTION  = 3;
	private static int KEY_ERROR_TYPE  = 4;
	
	
	
	public static VoiceThemesReportsHandler INSTANCE = null;
	
	/**
	 * Creates the single instance on first call; the private constructor makes this the only way
	 * to obtain one.
	 */
	public static VoiceThemesReportsHandler getInstance(){
		if(INSTANCE==null){
			INSTANCE = new VoiceThemesReportsHandler();
		}
		return INSTANCE;
	}
	
	private VoiceThemesReportsHandler(){
		
	}
	
	public void sendReport(String voiceId,int action ,int actionOrigin){
		sendReport(voiceId, action, actionOrigin, -1);
	}
	

	/**
	 * The timeout comes from AppSettings; the other constructor arguments are fixed for every
	 * report.
	 */
	public void sendReport(String voiceId,int action ,int actionOrigin,int errorType){
		DynamicReport rec = new DynamicReport(10,
				 0,
				 true,
				 AppSettings.V_voiceThemesReportsTimeout,
	                 0L);
		rec.addReportParam(KEY_VOICE_THEME_ID, voiceId);
		rec.addReportParam(KEY_ACTION, String.valueOf(action));
		rec.addReportParam(KEY_ACTION_ORIGIN, String.valueOf(actionOrigin));
		
		// -1 means no error type, so sendReport("v", 3, 2) adds only keys 1, 3 and 2, while
		// passing errorType 5 also adds key 4 with "5".
		if(errorType != -1){
			rec.addReportParam(KEY_ERROR_TYPE, String.valueOf(errorType));
		}
		
		ReportingEngine.getInstance().addReport(rec);
	}
}
