/*
 * Shares by e-mail, opening a mailto URI with the configured recipient and the parent's subject
 * and message, optionally followed by a navigation log block. init URL-encodes the recipient,
 * subject and message once, so execute joins them into the URI unchanged. The log block is encoded
 * in execute, since it carries the current time.
 */
package widgets;

import bradavik.common.util.Logger;
import bradavik.common.util.TextUtil;

import inca.app.storage.AppSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class EmailWidget extends ShareWidget
{
	protected String m_email;
	
	private String m_appnedNavLog;
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
	 */
	public boolean init(Object app, Hashtable properties)
	{
		boolean result = true;
		if (super.init(app, properties))
		{
			m_email = (String) properties.get("EMAIL");
			if (m_email != null)
			{
				m_email = TextUtil.encodeURL(m_email);
			}
			// Kept as a string; execute adds the log only when it equals "true", ignoring case.
			m_appnedNavLog = (String)  properties.get("APPEND_NAV_LOG");
			// These inherited fields are encoded after super.init has set them; running init a
			// second time would encode them twice.
			m_subject = TextUtil.encodeURL(m_subject);
			m_message = TextUtil.encodeURL(m_message);
		}
		else 
		{
			result = false;
		}
		
		return result;
	}

	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#execute()
	 */
	public boolean execute()
	{
		String navMessage = null;
	
		
		if (m_appnedNavLog != null && m_appnedNavLog.equalsIgnoreCase("true"))
		{
			Calendar calendar = Calendar.getInstance();
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			// Calendar months count from zero, so one is added. Month and day are appended without
			// padding, so month 3 is written as 3, not 03.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			StringBuffer navLog = new StringBuffer();
			String handset  = m_app.m_sysServices.getHandsetType();		
			navLog.append("\nDate: ");
			navLog.append(date.toString());
			navLog.append("\nDevice: ");
			navLog.append(handset);
			navLog.append("\nUser Name: ");
			navLog.append(AppSettings.s_userName);
			navLog.append("\nApplication Version: ");
			navLog.append(AppSettings.V_appVersion);
			navLog.append("\nLog Path:\t/data2/testenv/env3/var/log/client_logs/");
			navLog.append(year);
			navLog.append('-');
			navLog.append(month);
			navLog.append('-');
			navLog.append(day);
			navLog.append('/');
			// The file name is decoded as UTF from the logger's stored bytes; when there are none,
			// a fixed notice text ends the line.
			if (Logger.s_fileNameBytes != null) 
			{
				String logFileName = new String(TextUtil.getComplexUtf(Logger.s_fileNameBytes, 0, Logger.s_fileNameBytes.length, false));
				navLog.append(logFileName);
			}
			else 
			{
				navLog.append("NO PATH(No HTTP Logger)");
			}
			navLog.append('\n');
			
			navMessage = navLog.toString(); 
		}
		
		StringBuffer uriText = new StringBuffer();
		
		uriText.append("mailto:");
		// A null recipient leaves the address part of the URI empty.
		uriText.append(m_email != null ? m_email : "");
		uriText.append("?subject=");
		uriText.append(m_subject);
		uriText.append("&body=");
		uriText.append(m_message);
		
		if (navMessage != null)
		{
			// The encoded log goes directly after the message, inside the body parameter.
			uriText.append(TextUtil.encodeURL(navMessage));
		}
		
		String finalText = uriText.toString();
		 
		m_app.m_sysServices.makeEMAILConnection(finalText, "");
		
		return false;
	}

	
}
