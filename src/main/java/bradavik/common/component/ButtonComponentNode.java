/*
 * Holds a button's settings and fills them from a binary stream. The shared component header comes
 * first, unless the caller has already read it. Then comes a byte count of tagged optional button
 * fields, and last an int count of string key/value pairs. ContainerNode builds it for child types
 * 3 and 9 by copying a header it has already read and calling read(dis, false). The stream
 * constructor instead reads the whole record itself.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ButtonComponentNode extends ComponentNode {
	
	///////////////////////////
	/// Variables fileds
	///////////////////////////	
	// types
	public static final byte[] ACTION_ARRAY = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40};
	/**
	 * Lines up with ACTION_ARRAY by index: entry i names action code i, so the default m_action of
	 * 0 maps to "none" and code 40 to "urlReportInApp". Both arrays hold 41 entries.
	 */
	public static final String[] ACTION_VALS_ARRAY = {"none","fullImageScrn","url","drive","walk","map","search","email","newDetailsScreen","call","findNearBy"
		                                      ,"save","share","switch","help","about","exit","driveToNearest","walkToNearest","showOnMap","callExternal",
		                                      "generalSubmit","back","routePlan","delete","edit","trafficAlt","clientExternal","upgradePackage","urlNoConfirm","urlInApp",
		                                      "getGeneralList","dummy1","dummy2","dummy3","dummy4","dummy5","dummy6","dummy7","urlInAppNoConfirm", "urlReportInApp"};
	public static String BUTTON_ACTION_KEY = "action";
	public static String BUTTON_ACTION_PARAMS_KEY = "actionParams";
	public static String BUTTON_TEXT_KEY = "txt";
	public static String BUTTON_IS_MENU_KEY = "isMenuItem";
	public static String BUTTON_IS_CENTER_KEY = "isCenterItem";
	public static String BUTTON_ROWS_ATTR_KEY = "rows";
	public static String BUTTON_LOADING_TEXT =  "loadingText";
	public static String BUTTON_NO_RESULTS =  "noResults";
	
	public static boolean IS_MENU_ITEM_DEFAULT_VAL = false;
	public static boolean IS_CENTER_ITEM_DEFAULT_VAL = false;
	
	// Fields data, the data is initialized with the default values
	public byte m_action = 0; // the default is none
	public int m_imageSource = 2;
	public String m_buttonText = null;
	public String m_imageFilePath = null;
	public String  m_actionParams = null;
	public boolean m_isMenuItem = IS_MENU_ITEM_DEFAULT_VAL;
	public int m_layout = 8;
	public byte m_rows = 1; //Represents the number of rows this button needs to occupy because of its
	                        //text content.
	public String m_loadingText = null;
	public String m_noResults = null;
	public String m_buttonAudit = null;
	
	public boolean m_isCenterItem = IS_CENTER_ITEM_DEFAULT_VAL;
	/**
	 * Stays null unless the trailing section of the stream lists at least one pair. A repeated key
	 * keeps its last value.
	 */
	public Hashtable m_newScreenInfoHash = null;
	
	public ButtonComponentNode ()
	{
		super();
		m_componentType = 3;
		m_isFocusable = true;
	}
	
   
    /**
     * Reads the full record, header included, through the overriding read(dis). Unlike the
     * no-argument constructor, it keeps the m_componentType read from the header instead of
     * setting 3.
     */
    public ButtonComponentNode (DataInputStream dis) throws IOException {
		super();
		read(dis);
		m_isFocusable = true;
	}

	///////////////////////
	// method section
	///////////////////////
	public void read(DataInputStream dis) throws IOException {
		read(dis, true);
	}

	public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
		
		// read base component
		if (readBaseComponentFields)
		{
			super.read(dis);
		}
		
		// read button component changed fields
		int i;
		byte currentType; 
		// The count is a signed byte, so a value above 127 reads as negative and no tagged fields
		// are read. Fields with no tag in the stream keep their defaults, and a repeated tag
		// overwrites the earlier value.
		int numOfFieldsToRead = dis.readByte();
		for (i = 0 ; i < numOfFieldsToRead ; i++)
		{
			currentType = dis.readByte();
			switch (currentType)
			{
			case 2:
				m_action = dis.readByte();
				break;
			case 3:
				m_imageSource = dis.readInt();
				break;
			case 4:
				m_buttonText = dis.readUTF();
				break;
			case 5:
				m_imageFilePath = dis.readUTF();
				break;
			case 6:
				m_actionParams = dis.readUTF();
				break;
			case 7:
				m_isMenuItem = dis.readBoolean();
				break;
			case 8:
				m_isCenterItem = dis.readBoolean();
				break;
			case 9:
				m_layout = dis.readInt();
				break;
			case 10:
				m_rows = dis.readByte();
				break;
			case 11:
				m_loadingText = dis.readUTF();
				break;
			case 12:
				m_noResults = dis.readUTF();
				break;
			case 13:
				m_buttonAudit = dis.readUTF();
				break;
			// An unknown tag aborts the read, because the code cannot tell how many bytes its
			// value takes.
			default:
				throw new IOException("Illegal field type of the component node: "+currentType+".");
			}
		}
		
		// This pair count is read even when no tagged fields came before it. A count of zero or
		// less leaves m_newScreenInfoHash as it was, while a positive count replaces it with a new
		// table.
		int numberOfNewScreenParams = dis.readInt();
		if (numberOfNewScreenParams > 0)
		{
			m_newScreenInfoHash = new Hashtable();
			String currentKey;
			String currentVal;
			for (i=0; i<numberOfNewScreenParams; i++)
			{
				currentKey = dis.readUTF();
				currentVal = dis.readUTF();
				m_newScreenInfoHash.put(currentKey, currentVal);
			}
		}
	} // end of method
}
