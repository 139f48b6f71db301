/*
 * Menu command whose action depends on its id and on a parameter object whose expected type
 * differs per id: a phone number, an email address, a text field and language pair, or a URL
 * string. It forwards details requests to the location details screen, places calls, opens email,
 * switches the writing language or opens URLs. For call, email and web actions it also sends an
 * advertising report for its location. The event is consumed after any handled id; unknown ids,
 * and a details request made on the details screen itself, leave it unconsumed.
 */
package inca.app.gui.shared.misc;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.controls.TMTextField;

import inca.app.Polaris;
import inca.app.handlers.AdvertisingReportsHandler;

public class GenericExtendedCommand extends TMCommand
{
	public Object m_genericParamsObject = null;
	public boolean m_internalActionHandling = true;
	private Polaris m_app;
	/**
	 * Location used for advertising reports. For ids 100049 to 100051, its parameter table also
	 * resolves URLs that start with '@'.
	 */
	public Location m_cmdLocation;
	
	
	public GenericExtendedCommand(Polaris app,String command, Image icon, int id,Location location,Object genericParamsObject,boolean internalActionHandling)
	{
		super(command, icon, id);
		m_app = app;
		m_internalActionHandling = internalActionHandling;
		m_cmdLocation = location;
		m_genericParamsObject = genericParamsObject;
	}
	
	public GenericExtendedCommand(Polaris app,String commandName,
			Image icon, int id, boolean internalActionHandling)
	{
		
		this(app,commandName,icon,id,null,null,internalActionHandling);
	}

	/**
	 * Defaults internal action handling to true.
	 */
	public GenericExtendedCommand(Polaris app,String command,
			Image icon, int id,Location location,Object genericParamsObject) {
		this(app,command,icon,id,location,genericParamsObject,true);
	}


	public void actionPerformed(ActionEvent evt)
	{
		int cmdId = evt.getCommand().getId();
		
		switch(cmdId)
		{

			case 8:
			{
				// don't handle the details command if we are already in the location details screen
				if (ScreenManager.current().getScreenID() != 540)
				{
					AScreen locDetailsScreen = m_app.getScreen(540);
					locDetailsScreen.actionPerformed(evt);
				}
				else
				{
					return;
				}
				
				break;
			}
			
			case 100017:
				// A parameter that is not a string is ignored, but the event is still consumed.
				if(m_genericParamsObject instanceof String)
				{
						String phoneNumber = (String)m_genericParamsObject;
						m_app.m_sysServices.makePhoneCall(phoneNumber,Translator.getText(300));
						//send advertise report
						AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_PHONECALL);
				}
			
				break;
				
			case 100018:
			{
				// The parameter must be a String; any other type throws ClassCastException.
				String email = (String)m_genericParamsObject;
				m_app.m_sysServices.makeEMAILConnection(email,Translator.getText(1358));
				//send advertise report
				AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_SENDEMAIL);
				break;
			}
			case 100019:
			{
				// Expects a two-element array holding the text field and then the language name.
				// The dialog is disposed after the change.
				Object[] txtFieldStringPair = (Object[])m_genericParamsObject;
				TMTextField txtField = (TMTextField)txtFieldStringPair[0];
				String languageName = (String)txtFieldStringPair[1];
				m_app.changeWritingLanguage(txtField, languageName);
				ScreenManager.disposeDialog();
			}
				
			break;			
			case (100047):	
			case (100048):	
			{
				String url = (String)m_genericParamsObject;
				// The final argument is true only for id 100048.
				m_app.makeURLConnection(url,Translator.getText(1713),cmdId==100048);
				//send advertise report
				AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_WEBURL);
				break;
			}
			case (100049):
			case (100050):	
			{
				// Reads the parameters from the event's command, which must be a
				// GenericExtendedCommand. The format is "title;url", split at the first ';'.
				// Because sep must be above 0, a leading ';' is not split and the whole string
				// becomes the URL.
				String params = (String)((GenericExtendedCommand)evt.getCommand()).m_genericParamsObject;
				String title = "";
				String useMoreInfo = "";
				String useAudit = "";
				String url =  params;
				int sep = params.indexOf(';');
				if (sep > 0)
				{
					title = params.substring(0, sep);
					url = params.substring(sep+1);
				}
				if (m_cmdLocation !=	null  && m_cmdLocation.m_locationParamsHash != null)
				{
					
					// A URL of the form "@key" is replaced by the location's parameter value under
					// that key; for example, "Menu;@site" gives the title Menu and the value
					// stored under site. A missing key yields null. This happens only when the
					// location and its table exist.
					if (url != null && url.length() > 0 && url.indexOf('@') == 0)
					{
						url = (String)m_cmdLocation.m_locationParamsHash.get(url.substring(1));
					}					
				}
				
				m_app.makeInAppURLConnection(url, title, Translator.getText(1713), cmdId==100050, m_cmdLocation, useMoreInfo,useAudit);
				//send advertise report
				AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_WEBURL);
				break;
			}
			case 100051:
			{
				String params = (String)((GenericExtendedCommand)evt.getCommand()).m_genericParamsObject;
				String title = "";
				String useMoreInfo = "";
				String useAudit = "";
				String url =  params;
				// The format is "title;url;moreInfo;audit", split at each next ';'. "T;U;M;A"
				// gives title T, url U, moreInfo M and audit A, while "T;U" leaves moreInfo and
				// audit empty. Unlike 100049, a leading ';' is split and gives an empty title.
				int sep = params.indexOf(';');
				if (sep > -1)
				{
					title = params.substring(0, sep);
					url = params.substring(sep+1);
					
					//try for MoreInfo
					params = url;
					sep = params.indexOf(';');
					if (sep > -1)
					{
						url = params.substring(0, sep);
						params = params.substring(sep+1);
						//try for audit
						sep = params.indexOf(';');
						if (sep > -1)
						{
							useMoreInfo = params.substring(0, sep);
							useAudit = params.substring(sep+1);
						}			
						else
						{
							useMoreInfo = params;
						}						
					}					
				}
				if (m_cmdLocation !=	null  && m_cmdLocation.m_locationParamsHash != null)
				{					
					if (url != null && url.length() > 0 && url.indexOf('@') == 0)
					{
						url = (String)m_cmdLocation.m_locationParamsHash.get(url.substring(1));
					}					
				}
				
				m_app.makeInAppURLConnection(url, title, Translator.getText(1713), cmdId==100050, m_cmdLocation, useMoreInfo,useAudit);
				//send advertise report
				AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_WEBURL);
				break;
			}
			// Unlisted ids return without consuming the event, leaving it to other listeners.
			default: return;
		}
		evt.consume();
	}
}
