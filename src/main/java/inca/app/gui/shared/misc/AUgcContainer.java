/*
 * Base for popup containers that report incidents to a provider and then close. Subclasses fill
 * m_reportedIncidents with tables that hold a TYPE string. sendReport maps a flat index to one of
 * those types and a side, sends the request through the navigation engine and shows a short
 * confirmation dialog. Any unconsumed action cancels the timeout alarm and closes the popup.
 */
package inca.app.gui.shared.misc;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;

public abstract class AUgcContainer extends Container implements IAlarmWaiter, ActionListener
{
	/**
	 * Read once when the class loads, using the provider that is current at that moment.
	 */
	static protected String PROVIDER = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("CAMERA_REPORT_PROVIDER", AppSettings.V_ugcCurrentProvider);
	protected Polaris m_app;
	protected AScreen m_owner;
	/**
	 * Each table needs a TYPE entry that parses as an int, and each offers two report indexes, one
	 * per side.
	 */
	protected Hashtable[] m_reportedIncidents;
	protected IncaAlarm m_timeouteAlarm;
	public boolean m_isUgcOpen = false;
	
	public void actionPerformed(ActionEvent evt) 
	{
		if(!evt.isConsumed())
		{
			evt.consume();
			//Cancel the alarm
			IncaTimer.cancelAlarm(m_timeouteAlarm);
			closeUgcContainer();
		}
	}
	
	/**
	 * Removes whatever popup the current screen holds and marks the container closed; the alarm is
	 * not touched here.
	 */
	public void closeUgcContainer()
	{		
		ScreenManager.current().removePopup();
		m_isUgcOpen = false;
	}
	
	protected String getProviderSuffix()
	{
		return "_" + AppSettings.V_ugcCurrentProvider;
	}
	
	static protected Image getProviderImage()
	{
		return ResourceFiles.getImage(IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("ROAD_INCIDENTS_PROVIDER_REPORT_LOGO", AppSettings.V_ugcCurrentRoadIncidentsProvider), true, 0);
	}

	
	public void sendReport(int index)
	{
		// Each incident has two slots. Index 5 gives incident 5/2 = 2 and side 5 % 2 = 1. A
		// negative or too-large index does nothing.
		if(index < (m_reportedIncidents.length * 2) && index >= 0){
			int type = Integer.parseInt((String)m_reportedIncidents[index/2].get("TYPE"));
			int side = index % 2;
			// With the WIKANGO_DIFFERENT_PROTOCOL customization and provider 10, the request goes
			// through sendUgcRequest with a freshly read camera provider attribute. Otherwise the
			// dynamic request is sent and generic layer 1 of the tiling engine is invalidated.
			if(IncaResourceManager.getInstance().getCustomization().isTrue("WIKANGO_DIFFERENT_PROTOCOL") && Integer.parseInt(AppSettings.V_ugcCurrentProvider) == 10)
			{
				m_app.m_navEngine.sendUgcRequest(side, IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsString("CAMERA_REPORT_PROVIDER", AppSettings.V_ugcCurrentProvider), type);
			}
			else
			{
				m_app.m_navEngine.sendDynamicUgcRequest(side,AppSettings.V_ugcCurrentProvider, type);
				Polaris.m_app.getTilingEngine().invalidateGenericLayer(1);				
			}
			
			
			// The confirmation text depends on whether the provider is 140, and the dialog closes
			// after a timeout of 2000.
			String sendingText = Translator.getText(AppSettings.V_ugcCurrentProvider.equals(String.valueOf(140))?1425:1331);
			TMDialog sendReportDialog = new TMDialog(sendingText, null, null);					
			sendReportDialog.setTimeout(2000);
			sendReportDialog.show();		
		}
	}
}
