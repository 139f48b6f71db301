/*
 * Holds the list of GUI languages read from a binary stream and tracks the current one, exposing
 * its codes, names, direction and voice. readResource builds m_langList. setCurrGuiLang then picks
 * an entry by GUI language code, falls back to the customization's FIRST_LANGUAGE, and copies the
 * server language codes into Params. Getters that check m_currLang give false, null or "" before a
 * language is chosen. The voice setters and name getters use it directly and need a selection
 * first.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Params;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Languages extends AResource
{
	public LanguageRecord m_currLang;
	public LanguageRecord [] m_langList;

	protected Languages(IStoreManager storeManager)
	{
		super(storeManager);
		m_resName  = "languages";
		m_fileName = "/languages.bin";
	}

	public boolean isUiRTL()
	{
		// True only when a language is selected and its record has m_guiLTR false.
		return ((m_currLang == null || m_currLang.m_guiLTR) ? false : true);
	}

	public String getGuiLangCode()
	{
		return (m_currLang == null ? null : m_currLang.m_guiLangCode);
	}
	public String getWritingLangCode(int langIndex)
	{
		// Returns "" for an index at or beyond the three codes that LanguageRecord.read stores.
		return (m_currLang == null || langIndex >= m_currLang.m_writingLangCodes.length ?
				"" :
				m_currLang.m_writingLangCodes[langIndex]);

	}
	public String getCurrVoice()
	{
		return (m_currLang == null ? "" : m_currLang.m_currVoice);
	}


	public void setCurrGuiLang(String langCode)
	{
		// If neither code matches, m_currLang keeps its previous value, which may still be null.
		if( !setGuiLang(langCode))
		{
			//language not found, use default language.
			IncaResourceManager irm = IncaResourceManager.getInstance();
			if(irm != null)
			{
				Customization c = irm.getCustomization();
				if(c != null)
				{
					setGuiLang(c.getCustomizationField("FIRST_LANGUAGE"));
				}
			}
		}
	}

	private boolean setGuiLang(String langCode)
	{
		for(int i = 0; i < m_langList.length; i++)
		{
			// The first record whose GUI code matches wins; langCode must not be null, since
			// equals is called on it.
			if(langCode.equals(m_langList[i].m_guiLangCode))
			{
				m_currLang = m_langList[i];
				// Selecting a language also updates the global server language codes in Params.
				Params.m_firstServerLangCode  = m_currLang.m_firstServerLangCode;
				Params.m_secondServerLangCode = m_currLang.m_secondServerLangCode;
				return true;
			}
		}
		return false;
	}
	public void setCurrVoice(String voice)
	{
		// null resets to the record's first voice, or to null when the record has no voices.
		if(voice == null)
		{
			setDefaultVoice();
		}
		else
		{
			m_currLang.m_currVoice = voice;
		}
	}

	public void setDefaultVoice()
	{
		m_currLang.setDefaultVoice();
	}
	public String getGuiLangName()
	{
		return m_currLang.m_guiLangName;
	}
	public String getWritingLangName(int langIndex)
	{
		return (langIndex < m_currLang.m_writingLangNames.length ? m_currLang.m_writingLangNames[langIndex] : null);
	}

	public InputStream getFile(String fileName)
	{
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName,fileName);
	}

    protected void readResource(DataInputStream in) throws IOException
    {
		// The count is a signed byte, so at most 127 languages can be described.
		byte numOfKeys = in.readByte();
		m_langList = new LanguageRecord[numOfKeys];
		for(int i = 0; i < numOfKeys; i++)
		{
			m_langList[i] = new LanguageRecord();
			m_langList[i].read(in);
		}
	}

	public static class LanguageRecord
	{
		public String m_firstServerLangCode;
		public String m_guiCurrLangName;
		public String m_guiLangCode;
		public String m_guiLangName;
		public boolean m_guiLTR = false;
		public String m_secondServerLangCode;
		public String [] m_writingLangCodes;
		public String [] m_writingLangNames;

		public String m_currVoice = null;
		public String [] m_voices = null;
		public String [] m_descriptions = null;

	    /**
	     * Record layout: GUI code, GUI name, a direction flag string, current-language name, three
	     * writing-language code/name pairs, two server codes, then a byte voice count and that
	     * many voice strings.
	     */
	    protected void read(DataInputStream in) throws IOException
	    {
			m_writingLangCodes = new String[3];
			m_writingLangNames = new String[3];
			m_guiLangCode	= in.readUTF();
			m_guiLangName	= in.readUTF();
			// Only the text "true", in any letter case, sets the flag; any other text leaves it
			// false.
			if(in.readUTF().equalsIgnoreCase("true"))
			{
				m_guiLTR = true;
			}
			m_guiCurrLangName 	= in.readUTF();
			m_writingLangCodes[0] = in.readUTF();
			m_writingLangNames[0] = in.readUTF();
			m_writingLangCodes[1] = in.readUTF();
			m_writingLangNames[1] = in.readUTF();
			m_writingLangCodes[2] = in.readUTF();
			m_writingLangNames[2] = in.readUTF();
			m_firstServerLangCode = in.readUTF();
			m_secondServerLangCode = in.readUTF();

			byte numOfVoices = in.readByte();
			// With a zero or negative count m_voices stays null, so setDefaultVoice leaves no
			// voice selected.
			if(numOfVoices > 0 )
			{
				m_voices = new String[numOfVoices];
				m_descriptions = new String[numOfVoices];
				for(int j=0; j< numOfVoices;j++)
				{
					m_voices[j] = in.readUTF();
				}
				System.out.println();
			}
		}

		protected void setDefaultVoice()
		{
			if(m_voices != null)
			{
				m_currVoice  = m_voices[0];
			}
			else
			{
				m_currVoice  =null;
			}
		}
	}
}
