/*
 * Converts remote-API messages between a pipe-separated KEY=value string and an array whose slot i
 * holds the value for m_keysString[i].
 */
package bradavik.common.app;

import com.welrevia.dev.infra.app.IRemoteAPIListener;

public abstract class ARemoteAPI {

	public static final String m_keysString[] =
	{
		"VERSION","APP_ID","ACTION","LAT","LON","STATE","COUNTRY",
		"CITY","STREET","HOUSE_NO","ZIP_CODE","TEL","DESCRIPTION",
		"APP_STARTED_BY_SENDER","SINGLE_LINE_SEARCH","NAVIGATION_MODE",
		"SAVED_ADDRESS"
	};
	public IRemoteAPIListener m_Listener = null;

	//parses "KEY=value|KEY=value|..." into values indexed like m_keysString
	public static String[] parseRead(String sMessage)
	{
		String aValues[];
		if (sMessage==null)
		{
			aValues = null;
		}
		else
		{
			aValues = new String[m_keysString.length];
			int l = sMessage.length();
			int nIndex = 0;
			int k;
			while (nIndex<l)
			{
				// Each segment runs to the next '|' or to the end of the string. The first key
				// that prefixes the segment claims it, and the value skips one separator
				// character. Example: "LAT=32|LON=34|" fills slots 3 and 4, while a bare "LAT"
				// leaves slot 3 null.
				k = sMessage.indexOf('|',nIndex);
				if (k==-1) k=l;
				String temp = sMessage.substring(nIndex,k);
				for (int i=0 ; i<m_keysString.length ; i++)
				{
					if (temp.startsWith(m_keysString[i]))
					{
						if (temp.length()>m_keysString[i].length())
							aValues[i] = temp.substring(m_keysString[i].length()+1);
						break;
					}
				}
				nIndex = k+1;
			}
		}
		return aValues;
	}

	public static String parseWrite(String aValues[])
	{
		StringBuffer temp = new StringBuffer();
		for (int i=0 ; i<aValues.length ; i++)
		{
			// Null and empty values are dropped, and every pair ends in '|', which parseRead
			// accepts.
			if (aValues[i]!=null && aValues[i].length()>0)
			{
				temp.append(m_keysString[i]).append('=').append(aValues[i]).append('|');
			}
		}
		return temp.toString();
	}
}
