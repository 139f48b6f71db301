/*
 * Reads a resource file of UI themes from a data stream and pushes each configured theme's
 * properties into TMUIManager. readResource calls openResFile, which resets earlier state and
 * reads a short entry count, then a type byte and UTF id per entry. Only theme entries are
 * accepted. Each theme becomes a table of SuperStyle entries plus its raw style bytes kept as a
 * stream. readResource then looks up every name in ConstLookAndFeel.THEMES and hands the table to
 * TMUIManager, which is null for a theme the file lacks.
 */
package inca.app.resources;

import bradavik.common.AppConstants;
import bradavik.common.app.AResource;

import com.welrevia.dev.infra.app.IStoreManager;
import com.welrevia.dalranor.ConstLookAndFeel;
import com.welrevia.dalranor.SuperStyle;
import com.welrevia.dalranor.TMUIManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LWUITResource extends AResource
{
	/**
	 * The stream being read; openResFile and loadTheme read from this field, not a parameter, so
	 * openResFile sets it before any read.
	 */
	protected DataInputStream m_input;
	/**
	 * Maps a theme id to its theme Hashtable, while m_resourceTypes holds each id's type byte.
	 */
	protected Hashtable m_resources = new Hashtable();
	private Hashtable m_resourceTypes;

	protected LWUITResource(IStoreManager storeManager)
	{
		super(storeManager);
		m_resName  = "dalranor";
		m_fileName = "/welrevia.res";
		m_resources = new Hashtable();
		m_resourceTypes = new Hashtable();
	}

	public InputStream getFile(String fileName)
	{
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName,fileName);
	}
	/**
	 * Resets the resource.
	 */
	public void clear()
	{
		m_resourceTypes.clear();
		m_resources.clear();
		setDataInputstream(null);
	}
	/**
	 * Sets the input stream that this resources was created for.
	 */
	public void setDataInputstream(DataInputStream is)
	{
		m_input = is;

	}

	protected void readResource(DataInputStream in) throws IOException
	{
		AppConstants.time("-read dalranor res ",true);
		openResFile(in);
		AppConstants.time("open welrevia.res",true);
		
		for(int i = 0; i < ConstLookAndFeel.THEMES.length; i++ )
		{
			Hashtable t= getTheme(ConstLookAndFeel.THEMES[i]);
			TMUIManager.getInstance().setThemeProps(t);        
		}
		AppConstants.time("+read dalranor res ",false);
	}
	
	private boolean openResFile(DataInputStream stream) throws IOException
    {
    	// Drops themes from any earlier read, so a reload does not mix old and new entries.
    	clear();
        setDataInputstream(stream);
          int resourceCount=m_input.readShort();
        Object obj = null;
        byte t = 0;
        String id = null;
      
        for(int iter = 0 ; iter < resourceCount ; iter++)
        {
            t=m_input.readByte();
            id=m_input.readUTF();

            // Any type other than -14, the theme marker, aborts the whole read with an
            // IOException.
            switch(t)
            {
            	case -14://RES_THEME:
                // t is -14 whenever this line runs, so loadTheme always receives true.
                obj = loadTheme(id, t == -14);
                break;
            default:
                throw new IOException("Corrupt theme file unrecognized magic number: " + Integer.toHexString(t & 0xff));
            }
            // A later entry with the same id replaces the earlier one.
            setResource(id, (byte)-14/*RES_THEME*/, obj);
            
        }
        return true;
    }
	
	private void setResource(String id, byte type, Object value) 
	{
      
        if(value == null)
        {
            m_resources.remove(id);
            m_resourceTypes.remove(id);
        }
        else
        {
            m_resources.put(id, value);
            m_resourceTypes.put(id, new Byte(type));
        }
    }
	
	public Hashtable getTheme(String id)
	{
		
		return (Hashtable)m_resources.get(id);
	}
	
	private  Hashtable loadTheme(String id, boolean newerVersion) throws IOException
	{
		// Per theme: an int style count, then for each style a UTF key and the SuperStyle's own id
		// data, then an int byte length and that many raw style bytes.
		int styleIds = m_input.readInt();
		Hashtable theme = new Hashtable(styleIds);
		for(int i = 0 ; i < styleIds ; i++)
		{
			String key = m_input.readUTF();
			SuperStyle  entry =createSuperStyle(key);
			entry.readStyleId(m_input);
			theme.put(key, entry);

		}  
           //keep the raw styles data in the theme as a stream under "dataInputStream"
		 
		int stylesSize = m_input.readInt();
		byte []m_data = new byte[stylesSize];
		// readFully throws EOFException if the stream ends before stylesSize bytes, which fails
		// the whole read.
		m_input.readFully(m_data);

       DataInputStream stream = new DataInputStream(new ByteArrayInputStream(m_data));
      // A style key equal to "dataInputStream" would be overwritten by this entry.
      theme.put("dataInputStream", stream);

		return theme;
	}

	/**
	 * Every style key is turned into a style here, and a subclass may override this to supply its
	 * own SuperStyle type.
	 */
	protected SuperStyle createSuperStyle(String key) 
	{
		return new SuperStyle(key);
	}
	
}
