package bradavik.common.location;

import bradavik.common.app.IAppServices;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.sort.IComparable;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.TMStringTokenizer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.gps.GPSPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Location implements IComparable
{

	private static byte			s_sortMethod;
	protected static StringBuffer s_workBuffer = new StringBuffer(50);
	protected static IAppServices m_pAppServices = null;
	// members	
	public byte m_type;
	//version number for the object
	public byte m_version;
	//lat and longitude of the location
	public int m_longitude;
	public int m_latitude;
	//X-Y mixels of the location
	public long m_xyMixels;
	//bounding "box" represent the viewport 
	public int m_topLat;
	public int m_bottomLat;
	public int m_leftLon;
	public int m_rightLon;
	public boolean m_isResolved;
	//A generic hash containing all location's fields
	public Hashtable                m_locationParamsHash;
	private boolean m_isPopulated = false;
	/**
	 * The hash is keyed by String, so this Object-typed constant still finds the "LURL" entry by
	 * equals().
	 */
	private static final Object	LOCATION_URL	= "LURL";
	/*
	 * The client id that the client store for identification of unique location.
	 * and also used as the location key when comparing locations.
	 */
	private String		            m_clientID;
	/*
	 * The key field is used for extracting common strings from the bytes of the locations.
	 * it basically keeps a table of unique keys. each time a key read from the bytes, 
	 * it's first checked in the table whether tare seen before/.
	 * that way only one String object is remains - saving heap space.
	 */
	private static Hashtable	s_keys = new Hashtable<String, String>();
	public static long 		s_nextClientID = 1;
	private int TWITTER_PROVIDER_ID = 50;
	
	//default avatar id used when the location has none
	private static final int[] DEFAULT_AVATAR = new int[] {0,0,0};
	
	/*
	 * constructors and CTOR utilities
	 */
	public Location ()
	{
		this (false);
	}
	
	/**
	 * Type 12 is set even when gps is null, and then the position stays at the reset() sentinels.
	 */
	public Location (GPSPacket gps)
	{
		this(false);
		this.m_type = 12;
		if (gps != null)
		{
			m_latitude = gps.m_lat;
			m_longitude = gps.m_lon;
		}
	}
	
	/**
	 * Goes through this(false), so this also consumes a client id.
	 */
	public Location (byte type)
	{
		this();
		m_type = type;		
	}
	
	/**
	 * A dummy location gets no client id and no RT field. A real one takes the next counter value,
	 * e.g. counter 7 gives CL "7" and leaves the counter at 8.
	 */
	public Location (boolean dummyLocation)
	{
		reset();
		if (dummyLocation == false)
		{
			m_clientID = "" + s_nextClientID;
			setRepType ((byte) -1);
			setClientID(m_clientID);
			++s_nextClientID;
		}
	}
	
	/**
	 * Stored locations keep their saved CL. Only those without one get a fresh id. Rewriting RT
	 * makes sure the field exists, as "-1" when it was absent.
	 */
	public Location (DataInputStream dis) throws IOException
	{
		reset();
		read(dis);
		m_clientID = getClientID();
		if ((m_clientID == null) || (m_clientID.length() == 0))
		{
			m_clientID = "" + s_nextClientID;
			setClientID(m_clientID);
			++s_nextClientID;
		}
		// Turns a missing RT into an explicit "-1" entry.
		setRepType (getRepType());
		
	}
	
	public static void setAppServices(IAppServices appServices)
	{
		m_pAppServices = appServices;
	}
	
	/**
	 * Copies the position and populated state only. The bounding box and other fields are left as
	 * they were.
	 */
	public void copyPosition (Location source)
	{
		m_xyMixels = source.m_xyMixels;
		m_latitude = source.m_latitude;
		m_longitude = source.m_longitude;
		setPopulated(source.m_isPopulated);
	}
	
	/*
	 * cloning utilities
	 */
	
	public Location cloneLoc ()
	{
		Location pNewLoc = new Location();
		return clone (pNewLoc);
	}

private Location clone (Location pOther)
{
	pOther.m_type = m_type;
	pOther.m_longitude = m_longitude;
	pOther.m_latitude = m_latitude;
	pOther.m_xyMixels = m_xyMixels;
	pOther.m_isPopulated = m_isPopulated;
	pOther.m_topLat = m_topLat;
	pOther.m_bottomLat = m_bottomLat;
	pOther.m_leftLon = m_leftLon;
	pOther.m_rightLon = m_rightLon;
	pOther.m_isResolved = m_isResolved;
	if (m_locationParamsHash != null)
	{
		pOther.m_locationParamsHash = new Hashtable<String, String>();
		for(Enumeration e = m_locationParamsHash.keys(); e.hasMoreElements() ;)
		{
			Object key = e.nextElement();
			// Get corresponding value
			Object val = m_locationParamsHash.get(key);
			pOther.m_locationParamsHash.put(key, val);
		}
	}
	// The new Location got its own client id from the counter, and copying the hash overwrote CL
	// with the source's id. This line puts the clone's own id back, so a clone never equals() its
	// source. Hash values are the same objects, not copies, including any Icon byte array.
	pOther.setClientID(pOther.m_clientID);
	return pOther;
}

	public String getProviderId()
	{
		return (String) m_locationParamsHash.get("PROVIDERID");
	}

	/*
	 * Make this location as bubble
	 * Setting it - false will remove the bubble mark.
	 */
	public void setBubbleLoc (boolean bBubble)
	{
		if (bBubble)
			m_locationParamsHash.put("_BBL", "1");
		else
		{
			m_locationParamsHash.remove("_BBL");
		}
	}
	
	//getters and setters
	public void setPopulated (boolean bIsPopulated)
	{
		m_isPopulated = bIsPopulated;
		if (bIsPopulated)
			m_locationParamsHash.put("PP", "1");
		else
			m_locationParamsHash.remove("PP");
	}

	/*
	 * returns true if location's position in mixels coordinates is valid
	 * 
	 */
	public boolean isPopulated ()
	{
		// Reads the PP field, not m_isPopulated. setPopulated() keeps the two in step, and read()
		// rebuilds the field from PP.
		return (m_locationParamsHash != null) && (m_locationParamsHash.get("PP") != null);
	}
	
	public boolean isBubbleLoc ()
	{
		return (m_locationParamsHash != null) && (m_locationParamsHash.get("_BBL") != null);
	}
	
	private void setBrandedPoiName (String val)
	{
		m_locationParamsHash.put("BPOI", val);
	}

	private void setBrandedPoiIcon (String val)
	{
		m_locationParamsHash.put("POI_ICON", val);
	}

	public String getBrandedPoiName ()
	{
		return (String) m_locationParamsHash.get("BPOI");
	}
	
	public void setFreshInRep (boolean freshInRep)
	{
		if (freshInRep)
			m_locationParamsHash.put("_FH", "1");
		else
			m_locationParamsHash.remove("_FH");
	}
	
	public boolean isFreshInRep()
	{
		return (m_locationParamsHash != null) && (m_locationParamsHash.get("_FH") != null);
	}

	public int getZoomLevel()
	{
		if (m_locationParamsHash != null)
		{
			String ZOOM = (String) m_locationParamsHash.get("ZL");
			if ((ZOOM != null) && (ZOOM.length() != 0))
				return Integer.parseInt(ZOOM);
		}
		return -1;
	}

	public void setZoomLevel(int zoom)
	{
		m_locationParamsHash.put("ZL", "" + zoom);
	}

	/*
	 * Returns the distance of the location, -1 if not known
	 */
	public int getDistance()
	{    
		String dist = (String)m_locationParamsHash.get("Dist");
		return (dist == null) ? -1 : Integer.parseInt(dist);
	}

	/*
	 * Getters for location fields
	 */

	/*
	 * returns the location name as should appear for the user in UI
	 */
	public String getName ()
	{
		String strRet = null;
		
		// Received locations (type 64) ignore a saved name. If every source is null they fall back
		// to translated text 1098. An empty string is returned as is, not replaced.
		final byte type = getRepType();
		// try to take the saved name
		if (type != 64)
			strRet = getSavedName ();
    
        // if it is empty, take the short description
		if ((strRet == null) || (strRet.length() == 0))
		{
			strRet = getShortDescription ();
		}
		
		// if not, take the single line POI name
		if ((strRet == null) || (strRet.length() == 0))
			strRet = getSingleLinePoiName ();
		
		// if not, take the POI display string
		if ((strRet == null) || (strRet.length() == 0))
			strRet = getPOIDisplayStr(true);
		
		// if not, take the full description
		if ((strRet == null) || (strRet.length() == 0))
			strRet = getFullDescription ();

		//if still empty and the type is 18, show custom description
		if ((strRet == null || strRet.length() == 0) && m_type == 18)
			strRet = (String) m_locationParamsHash.get("Des");
		
		if ((strRet == null) && (type == 64))
			strRet = Translator.getText(1098);
		
		if (strRet == null)
			strRet = "";
		return strRet;
	}

	/**
	 * Unlike getName(), the POI name comes first and the saved name is never used. This may return
	 * null.
	 */
	public String getNameForAudit()
	{
		String strRet = getSingleLinePoiName();

		if ((strRet == null) || (strRet.length() == 0))
		{
			strRet = getShortDescription ();
		}

		// if not, take the POI display string
		if ((strRet == null) || (strRet.length() == 0))
			strRet = getPOIDisplayStr(true);

		// if not, take the full description
		if ((strRet == null) || (strRet.length() == 0))
			strRet = getFullDescription ();

		if ((strRet == null || strRet.length() == 0)) {
			if (m_type == 18)
				strRet = (String) m_locationParamsHash.get("Des");
		}

		return strRet;
	}
	
	public String getCustomFirstLineBubbleText () {
		return (String) m_locationParamsHash.get("LB_FL");
	}
	
	public String getCustomSecondLineBubbleText () {
		return (String) m_locationParamsHash.get("LB_SL");
	}
	
	/**
	 * Defaults to one line when the field is missing or unparseable.
	 */
	public int getCustomFirstLineCountBubble () {
		int retVal = 1;
		String val = (String) m_locationParamsHash.get("LB_FLC");
		if (val != null && val.length() > 0)
		{
			try 
			{
				retVal = Integer.parseInt(val);
			}
			catch (Exception e) 
			{	
			}
		}
		return retVal;
	}
	
	public int getCustomSecondLineCountBubble () {
		int retVal = 1;
		String val = (String) m_locationParamsHash.get("LB_SLC");
		if (val != null && val.length() > 0)
		{
			try 
			{
				retVal = Integer.parseInt(val);
			}
			catch (Exception e) 
			{	
			}
		}
		return retVal;
	}
	
	/**
	 * Twitter locations return the actual address, all others the full description.
	 */
	public String getFullDescription ()
	{
		return isTwitterLocation() ?
				(String) m_locationParamsHash.get("AA") :
				(String) m_locationParamsHash.get("FD");
	}
	
	/**
	 * Provider id 50 counts as Twitter. A non-numeric PROVIDERID throws NumberFormatException.
	 */
	public boolean isTwitterLocation(){
		String valStr = (String) m_locationParamsHash.get("PROVIDERID");
		if (valStr != null){
			int val = Integer.parseInt(valStr);
			return (val == TWITTER_PROVIDER_ID);
		} else {
			return false;
		}
	}
	
	public int getNumberResultsInChain()
	{
		String strRet = (String) m_locationParamsHash.get("NOR");	
		return (strRet != null && strRet.length() > 0) ? Integer.valueOf(strRet).intValue() : 0;
	}
	
	public String getSingleLinePoiName()
	{
		return (String) m_locationParamsHash.get("N");
	}
	
	public String getPOIDisplayStr(boolean singleLine)
	{
		String strRet = null;
		if( ( getFacilityName()!=null) && (getFacilityName().length() > 0))
		{
			strRet = getFacilityName();
		}
		else
		{
			strRet = getDisplayText();
			if ((strRet == null) || (strRet.length() <=0))
			{
				strRet = getDescription();
				if ((strRet == null) || (strRet.length() <=0))
				{
					// our full desc is empty and we have a facility type. take it for display
					strRet = getFacilityType();
					if ((strRet == null) || (strRet.length() <=0))
					{
						strRet = "";
					}
				}
				
			}
		}
		return strRet;
	}
	
	public void setCountryCode(String countryCode)
	{
		m_locationParamsHash.put("CC", countryCode);
	}
	
	public String getCountryCode()
	{
		// Returns "" only when the hash is null. A missing CC field gives null.
		return (m_locationParamsHash == null) ? "" : (String) m_locationParamsHash.get("CC");
	}
	
	public void setSavedName(String name)
	{
		m_locationParamsHash.put("SN", name);
	}
	
	public void setTemplateName(String name)
	{
		m_locationParamsHash.put("xdt", name);
	}
	
	public void setDescription(String description)
	{
		m_locationParamsHash.put("FD", description);
	}
	
	public void setReportUrl(String reportUrl)
	{
		m_locationParamsHash.put("RPT_URL", reportUrl);
	}
	
	public String getReportUrl()
	{
		return (String) m_locationParamsHash.get("RPT_URL");
	}
	
	/**
	 * Get the full description string of that location.
	 */
	public String getDescription ()
	{
		return (String) m_locationParamsHash.get("FD");
	}
	
	public String getSearchDescription()
	{
		return (String) m_locationParamsHash.get("SLSSD");
	}
	
	public String getShortDescription ()
	{
		return (String) m_locationParamsHash.get("SD");
	}
	
	public void setShortDescription (String str)
	{
		m_locationParamsHash.put("SD", str);
	}
	
	public String getDisplayText ()
	{
		return (String) m_locationParamsHash.get("DT");
	}
	
	public String getSavedName ()
	{
		return (String) m_locationParamsHash.get("SN");		
	}
	
	public void setServerId (long nServerId)
	{
		m_locationParamsHash.put ("ID", nServerId + "");
	}
	
	/**
	 * A missing ID gives 0.
	 */
	public long getServerId ()
	{
		long nRet = 0;
		if (m_locationParamsHash != null)
		{
			String valStr = (String) m_locationParamsHash.get("ID");
			if (valStr != null)
				nRet = Long.parseLong(valStr);
		}
		return nRet;
	}
	
	public String getActualAddress ()
	{
		return (String) m_locationParamsHash.get("AA");
	}
	
	public String getFacilityName ()
	{
		return (String) m_locationParamsHash.get("FN");
	}
	
	public String getFacilityType ()
	{
		return (String) m_locationParamsHash.get("FT");
	}
	
	private void setClientID (String val)
	{
		m_locationParamsHash.put("CL", val);
	}
	
	/*
	 * returns true if the location is with advertising information
	 */
	public boolean isAdvertised ()
	{
		String val = (String) m_locationParamsHash.get("ADT");
		return (val != null);
	}
	
	/*
	 * returns the advertisement type of the location.
	 */
	public byte getAdType ()
	{
		byte retVal = -1;
		String strVal = (String) m_locationParamsHash.get("ADT");
		if (strVal != null)
		{
			try
			{
				retVal = Byte.parseByte(strVal);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return retVal;
	}
	
	/*
	 * returns true is the server should not get click back for this location
	 */
	public boolean isAdvertiseReportingDisabled ()
	{
		String val = (String) m_locationParamsHash.get("RD");
		return (val != null);
	}

	/*
	 * Get the string representing the Reporter's name in UGC Layers
	 */
	public String getUgcLocationAliasName()
	{
		String res = (String)(m_locationParamsHash.get("UAN"));
		if (res == null)
			res = Translator.getText(219);
		return res;
	}


	/*
	 * Get array of integers representing the Reporter's Avatar for UGC Layers
	 */
	public int[] getUgcReporterAvatarId()
	{
		// With no UAVA field or an unparseable one, the shared DEFAULT_AVATAR array is returned,
		// so callers must not modify the result.
		int[] res;
		String s = (String)(m_locationParamsHash.get("UAVA"));
		if (s == null)
			res = DEFAULT_AVATAR;
		else
		{
			//try and convert to int array
			try
			{
				TMStringTokenizer tok = new TMStringTokenizer(s, ",");
				res = new int[tok.countTokens()];
				for (int i = 0; i < res.length; i++)
					res[i] = Integer.parseInt(tok.nextToken());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				res = DEFAULT_AVATAR; //as fallback
			}
		}
		return res;
	}

	/*
	 * Get byte value representing the Reporter's Ranking for UGC Layers
	 */
	public byte getUgcReporterRanking()
	{
		String s = (String)(m_locationParamsHash.get("URNK"));
		return (s == null) ? -1 : Byte.parseByte(s);
	}

	/*
	 * Get byte value representing the Generic Layer Sub Type for UGC Layers
	 */
	public byte getUgcGenericLayerSubType()
	{
		String s = (String)(m_locationParamsHash.get("ST"));
		return (s == null) ? -1 : Byte.parseByte(s);
	}

	/*
	 * Get int value representing the Generic Layer ID for UGC Layers
	 */
	public int getUgcGenericLayerId()
	{
		String s = (String)(m_locationParamsHash.get("GLID"));
		return (s == null) ? -1 : Integer.parseInt(s);
	}

	/*
	 * Get long value representing the Absolute Report Time (milliseconds from January 1, 1970) for UGC Layers
	 */
	public long getAbsoluteReportTime()
	{
		String s = (String)(m_locationParamsHash.get("ART"));
		return (s == null) ? -1 : Long.parseLong(s);
	}

    /**
     * Get String representing style name for UGC Layers
     */
	public String getIconStyleName()
	{
		return (String)(m_locationParamsHash.get("ISN"));
	}

	public String getReporterName(){
		return (String)(m_locationParamsHash.get("RPTN"));
	}
	
	public String getIconImageUrl(){
		return (String)(m_locationParamsHash.get("ICN_URL"));
	}
	
	public String getLoadingImgForIconImageUrl(){
		return (String)(m_locationParamsHash.get("ICN_URL_LOADING"));
	}
	
        //Facebook
	public String getFaceBookPID(){
		return (String)(m_locationParamsHash.get("FB_PID"));
	}
        
        /**
         * A Facebook location with an icon URL counts as a check-in, and one without counts as a
         * place. The two are mutually exclusive.
         */
        public boolean isFaceBookCheckin(){
		return (getFaceBookPID() != null && getIconImageUrl() != null);
        }
        
        public boolean isFaceBookPlaces(){
            return (getFaceBookPID() != null && getIconImageUrl() == null);
        }
	
	private void setIsResolved ()
	{
		m_locationParamsHash.put("RS", ""+(m_isResolved ? '1' : '0'));
	}
	
	/**
	 * Only the exact string "1" counts as resolved. A missing field or hash gives false.
	 */
	private void getIsResolved ()
	{
		if (m_locationParamsHash != null)
		{
			String IS_RESOLVED_T = (String) m_locationParamsHash.get("RS");
			if (IS_RESOLVED_T != null)
			{
				m_isResolved = IS_RESOLVED_T.equals ("1") ? true : false;
				return;
			}
		}
		m_isResolved = false;
	}
	
	public void setRepType (byte repType)
	{
		m_locationParamsHash.put ("RT", ""+repType);
	}
	
	public void resetSavedName ()
	{
		m_locationParamsHash.remove("SN");
	}
	/**
	 * -1 clears the field. A later 83 does not replace an existing 80 or 81.
	 */
	public void setRepNavLocType (byte repNavLocType)
	{
		if (repNavLocType == -1)
			m_locationParamsHash.remove ("RNT");
		else
		{
			// a nav type of 80 or 81 is not overwritten by 83
			if (!((repNavLocType == 83) && 
				(getRepNavLocType() == 80 || getRepNavLocType() == 81)))
				m_locationParamsHash.put ("RNT", ""+repNavLocType);
		}
	}

	/**
	 * Add dynamic argument that represents the last time this location was actually used in the application. 
	 * The time value that we add will always be System.currentTimeMillis(). 
	 */
	public void setUsedDateNow()
	{
		m_locationParamsHash.put ("UD", String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * @return The time in millis that this location was used. in string format because that's how values are stored in the location.   
	 */
	public String getUsedDate()
	{
		return (String) m_locationParamsHash.get("UD");
	}
	
	public byte getRepType ()
	{
		String REP_T = (String) m_locationParamsHash.get ("RT");
		return REP_T == null ? -1 : Byte.parseByte(REP_T);
	}
	public byte getRepNavLocType ()
	{
		String REP_T = (String) m_locationParamsHash.get ("RNT");
		return REP_T == null ? -1 : Byte.parseByte(REP_T);
	}
	
	/**
	 * Set the phone number that a SMS can be sent to.
	 */
	public void setPhoneNumber(String phoneNumber)
	{
		m_locationParamsHash.put("PN", phoneNumber);
	}
	
	/**
	 * Retreive the phone number a SMS can be sent to.
	 */
	public String getPhoneNumber()
	{
		return (String)m_locationParamsHash.get("PN");
	}
	
	/**
	 * Set the phone number that a SMS was received from.
	 */
	public void setSenderPhoneNumber(String phoneNumber)
	{
		m_locationParamsHash.put("SPN", phoneNumber);
	}
	
	/**
	 * Retreive the phone number a SMS was sent from.
	 */
	public String getSenderPhoneNumber()
	{
		return (String)m_locationParamsHash.get("SPN");
	}
	
	/**
	 * Indicate that this SMS message have to be redisplayed.
	 */
	public void setSMSRedisplayNotification()
	{
		m_locationParamsHash.put("SMSN", "1");
	}
	
	public void resetSMSRedisplayNotification()
	{
		m_locationParamsHash.remove("SMSN");
	}
	
	public boolean needRedisplaySMSNotification()
	{
		String val = (String) m_locationParamsHash.get("SMSN");
		return(val != null);
	}
	
	public void setCatID(int nCatID)
	{
		m_locationParamsHash.put("CID", ""+nCatID);
	}
	
	/**
	 * A missing CID defaults to category 1.
	 */
	public int getCatID()
	{
		int nRet = 1;
		String CID = (String) m_locationParamsHash.get ("CID");
		nRet = CID == null ? 1 : Integer.parseInt(CID);
		return nRet;
	}
	
	public String getClientID()
	{
		return (String) m_locationParamsHash.get("CL");
	}

	
	/*
	 * Rendering support methods
	 */
	/*
	 * Gets an image to represent the location. The image can be specified in the location fields.
	 * if not and the type is known, hard-coded image is get.
	 * otherwise an element from AppServices is taken.
	 */
	public Image getIcon (boolean defaultFallback, byte imgContext)
	{
		Image retImg = null;
		// Contexts 1 and 4 use the pin-label images. Contexts 2 and 3 use map pins. The image
		// built from the Icon bytes is cached in m_dynamicImage on first use.
		boolean bApplyAtPinLabel = (imgContext == 1 || imgContext == 4);

		if (bApplyAtPinLabel)
		{
			
			if (m_dynamicImage != null)
			{
				retImg = m_dynamicImage;
			} else if (m_locationParamsHash.containsKey("Icon"))
			{	
				byte[] iconByteArray = (byte [])m_locationParamsHash.get("Icon");
				m_dynamicImage = Image.createImage(iconByteArray, 0, iconByteArray.length);
				retImg = m_dynamicImage;	
			}				
		}
		
		// highlighted bubble icon
		if ((retImg == null) && (imgContext == 2 || imgContext == 3))
		{
			if( isBubbleLoc() )
			{
				
				if(m_type == 21){
					retImg = getUgcIcon(imgContext);
				}
				else{
					retImg = Images.getImage("/i/location_pin/pin_highlight.png", true);
				}
			}
		}

		if (retImg == null && m_type == 22)
		{
			if (bApplyAtPinLabel) 
			{
				if (isFaceBookPlaces()){
					retImg = Images.getImage("/i/widgets/facebook/facebook_places_pin.png", true);
				}
				else
				{
					String iconFgImage = getIconImageUrl();
					if (iconFgImage != null)
					{
						ImageDownloader imgDownloader = ImageDownloader.getInstance();
						if (imgDownloader != null)
						{
							retImg = imgDownloader.getImage(0, iconFgImage);
						}
						if (retImg == null)				
						{
							if (isFaceBookCheckin()){
								retImg = Images.getImage("/i/avatar_pin/default_avatar_pin.png", true);
							}
							else{
								if (getLoadingImgForIconImageUrl() != null)
								{
									retImg = Images.getImage ("/ctemplate/" + getLoadingImgForIconImageUrl(), true);
								}
								if (retImg == null)
								{
									retImg = Images.getImage ("/ctemplate/icn_url_loading.png", true);
								}
							}
						}
					}
				}
				// Type 22 in a pin-label context always returns here, possibly null, so it never
				// reaches the branded or type fallbacks below.
				return retImg;
			}
			else
			{
				final byte repType = getRepType();
				if ((repType != 60) && (repType != 64))
				{
					// Type 22 outside pin-label contexts has a map pin only when it is a saved
					// (60) or received (64) rep type.
					return null;
				}
			}
		}
		
		byte brandedImageType = 0;
		byte brandedType = 0;

		if (retImg == null)
		{
			brandedImageType = getRepNavLocType();
			brandedType = getRepType();
			String brandedPoiImage = getBrandedPoiName();
			// In context 3 a nav type of 80 or 81 skips the branded image, so the destination or
			// location pin chosen below is used instead.
			if (brandedPoiImage != null && brandedType != 60 && brandedType != 64 &&
					(  !(imgContext == 3 && ((brandedImageType == 80) || (brandedImageType == 81))) ) )
			{
				if (imgContext == 2 || imgContext == 3)
				{
					// The branded name is a base name. For example "x" becomes "x_pin.png" on the
					// map and "x.png" on a label.
					brandedPoiImage += "_pin.png";
				}
				else
				{
					if( bApplyAtPinLabel )
					{
						brandedPoiImage += ".png";
					}
				}
			}

			// if there was no special poi name, check for old fashioned poi icon name field in the flow
			if( (brandedPoiImage == null) && bApplyAtPinLabel && (brandedPoiImage == null) )
			{
				if (m_type == 23)
					brandedPoiImage = "/i/widgets/findmycar/carloc_icon.png";
				else
					brandedPoiImage = (String) m_locationParamsHash.get("POI_ICON");
			}

			if (brandedPoiImage != null)
			{
				retImg =  ResourceFiles.getImage(brandedPoiImage, true, 0);
			}
		}
		
		if (retImg == null && ((imgContext == 2) || (imgContext == 3)))
		{
			switch (brandedImageType)
			{

				case 80:
					if (imgContext == 2)
						retImg = Images.getImage("/i/location_pin/pin_highlight.png", true);
					else
						retImg = Images.getImage("/i/location_pin/pin_destination.png", true);
					break;
					
				case 81:
					
					if (imgContext == 2)
						retImg = Images.getImage("/i/location_pin/pin_location.png", true);
					else
						retImg = Images.getImage("/i/location_pin/pin_location.png", true);
					break;					
			}
			
			if (retImg == null)
			{
				switch (brandedType)
				{
					case 60 :
						retImg = Images.getImage( "/i/location_pin/pin_saved.png", true);
						break;
					
					case 64 :
						retImg = Images.getImage( "/i/location_pin/pin_received.png", true);
						break;
				
					case 66:
						retImg = Images.getImage( "/i/location_pin/pin_location.png", true);
						break;
				}
			}
		}
		
		// fall back to an image by the location type
		if (retImg == null)
		{
			switch (m_type)
			{
				case 11:
					if (imgContext == 2 || imgContext == 3)
						retImg = Images.getImage("/i/location_pin/pin_location.png", true);
					break;
					
				case 15:
					// Needs setAppServices() to have been called first. m_pAppServices is static
					// and starts null.
					retImg = m_pAppServices.getPoiIcon(getCatID(), imgContext != 1, false);
					break;
					
				case 17:
					if (imgContext == 2 || imgContext == 3)
						retImg = Images.getImage("/i/location_pin/pin_location.png", true);
					break;
					
				case 21:
					retImg = getUgcIcon(imgContext);
					break;
					
				case 23:
					if (imgContext != 2 && imgContext != 3)
						retImg = Images.getImage("/i/widgets/findmycar/carloc_icon.png", false);
					break;
					
				default:
					if (!bApplyAtPinLabel && (imgContext == 2 || imgContext == 3))
						retImg = Images.getImage("/i/location_pin/pin_location.png", true);
					break;
			}
		}
		
		return retImg;
	}
	
	
	private Image m_dynamicImage = null;
	
	private Image getUgcIcon(byte imgContext)
	{
		Image ret = null;
		// Only contexts 1 and 4 use bubble or details sizes. Context 4 takes its icon from the
		// layer settings rather than from this location's fields.
		boolean sizeMap = imgContext != 1 && imgContext != 4; //map icon unless context 1 or 4
		final String s = imgContext == 4 ?
							m_pAppServices.getLayerSubtypeVar(getUgcGenericLayerId(), getUgcGenericLayerSubType(),"DETAILS_ICON") :
							(String)(m_locationParamsHash.get((sizeMap) ? "LMIC" : "LBIC")); //try the RMS image first used for either map or bubble)
		
		
		if (s != null)
			ret = ResourceFiles.getImage(s, true, 1);

		if (ret == null)
	        ret = Images.getImage(sizeMap ? "/i/location_pin/streetips_onmap_default_icon.png" :
	        						( imgContext == 4 ? "/i/location_pin/streetips_details_default_icon.png" : "/i/location_pin/streetips_bubble_default_icon.png")
	        					  , true);
		return ret;
	}
	
	public static void setSortMethod(byte method)
	{
		s_sortMethod = method;
	}
	
	/**
	 * Method 0 sorts by name, ignoring case. Method 1 sorts newest used first, by comparing the UD
	 * strings lexically. This matches numeric order only while both values have the same number of
	 * digits. Any other method treats all locations as equal.
	 */
	public int tmCompareTo (IComparable tmc)
	{
		int retVal = 0;
		Location loc = (Location)tmc;
		
		switch (s_sortMethod)
		{
		case 0:
			retVal = getName ().toLowerCase ().compareTo (loc.getName ().toLowerCase ());
			break;
		case 1:
			retVal = loc.getUsedDate().compareTo(getUsedDate());
			break;
		}
		return retVal;
	}

	/**
	 * Given a displayText filter and an array of field names, true if any field value contains the value.
	 * @param filterText - filter substring (not case sensitive)
	 * @param fieldsToCheck - array of the names of the fields to filter.
	 * @return true if any field value contains the value.
	 */
	public boolean containStringInFields(String filterText, String[] fieldsToCheck)
	{
		boolean retVal = false;

		if (m_locationParamsHash != null)
		{
			// Matching ignores case. An empty filter matches any field that is present, since
			// indexOf("") is 0.
			String filterLowerCase = filterText.toLowerCase();
			for(int i=0;i<fieldsToCheck.length;i++)
			{
				String value = (String)m_locationParamsHash.get(fieldsToCheck[i]);
				if( value != null )
				{
					String lowerCaseValue = value.toLowerCase();
					if(lowerCaseValue.indexOf(filterLowerCase) >= 0)
					{
						retVal = true;
						break;
					}
				}
			}
		}

		return retVal;
	}

	public void reset()
	{
		// Integer.MIN_VALUE marks an unset position. It lies outside the range isValid() accepts,
		// so a fresh location is invalid until a position is set.
		this.m_longitude = Integer.MIN_VALUE;
		this.m_latitude = Integer.MIN_VALUE;
		this.m_xyMixels  = Long.MIN_VALUE;
		
		this.m_topLat = Integer.MIN_VALUE;
		this.m_bottomLat = Integer.MIN_VALUE;
		this.m_leftLon = Integer.MIN_VALUE;
		this.m_rightLon = Integer.MIN_VALUE;
		this.m_isResolved = false;
		this.m_isPopulated = false;
		this.m_locationParamsHash = new Hashtable<String, String>();
	}
	
	public void setBoundingBox (GeomUtils.BoundingBox bb)
	{
		m_topLat = bb.m_top;
		m_bottomLat = bb.m_bottom;
		m_leftLon = bb.m_left;
		m_rightLon = bb.m_right;		
	}
	
	public boolean isValid()
	{
		// Bounds are inclusive, e.g. 90000000 passes and 90000001 fails.
		return ((m_latitude >= -90000000) && (m_latitude <= 90000000)
				&& (m_longitude >= -180000000) && (m_longitude <= 180000000));			
	}
	
	/**
	 * returns true if locations has same position
	 */
	public boolean positionEquals (Location otherLocation)
	{
		boolean retVal;
		
		if (otherLocation ==null)
		{
			retVal = false;
		}
		else
		{
			retVal = (otherLocation.m_latitude == m_latitude) && (otherLocation.m_longitude == m_longitude);
		}
		
		return retVal;
	}

	/**
	 * Equality is by client id (CL) only, not by position or content. Two locations without a CL
	 * are never equal, not even to themselves.
	 */
	public boolean equals (Object otherLocation)
	{
		boolean retVal;

		Location checkloc = (Location)otherLocation;
		if (checkloc ==null)
		{
			retVal = false;
		}
		else
		{
			String checkLocClientID = checkloc.getClientID();
			String thisClientID = getClientID();
			if (checkLocClientID == null || thisClientID == null) {
				retVal = false;
			}else {
				retVal = checkLocClientID.equals(thisClientID); //check only the clients id at this point
			}
		}

		return retVal;
	}

	/**
	 * returns true if locations have same position and same name
	 */
	public boolean contentEequals (Location otherLocation)
	{
		if ((otherLocation != null) && (otherLocation.m_latitude == m_latitude) && (otherLocation.m_longitude == m_longitude))
			return getName().equals(otherLocation.getName());
		return false;
	}
	
	public boolean hasMoreInfo()
	{
	       boolean ret=false;
	       if (m_locationParamsHash!=null)
	       {
	           String hasMoreInfo = (String) m_locationParamsHash.get("MINF");
	           if ((hasMoreInfo!=null) && hasMoreInfo.equalsIgnoreCase("true"))
	                ret=true;
	       }
	       return ret;
	}
	
	/**
	 * True only when the chain holds exactly one result and the location has no voucher.
	 */
	public boolean isChevronAvailable() {
		return !isVoucher() && getNumberResultsInChain() == 1;
	}

    public boolean isVoucher()
	{
		String hasVoucher = (String) m_locationParamsHash.get("LHV");
		return(hasVoucher != null && hasVoucher.equalsIgnoreCase("true"));
	}

    public boolean isVoucherValid()
	{
		String hasVoucher = (String) m_locationParamsHash.get("UHV");
		return(hasVoucher != null && hasVoucher.equalsIgnoreCase("true"));
	}

    public String getVoucherPackageId()
    {
        return (String) m_locationParamsHash.get("VPI");
    }

    public String getVoucherStartDate()
    {
        return (String) m_locationParamsHash.get("VSD");
    }

    public String getVoucherEndDate()
    {
        return (String) m_locationParamsHash.get("VED");
    }

    // Audit
	public void setAuditFlowType(int flowType)
	{
		m_locationParamsHash.put("CTS_FLW", "" + flowType);
	}

	public String getAuditFlowType()
	{
		return (String) m_locationParamsHash.get("CTS_FLW");
	}

	public String getPoiCategoryId()
	{
		return (String) m_locationParamsHash.get("LID");
	}

	public String getPoiId()
	{
		return (String) m_locationParamsHash.get("PID");
	}
	
	public String getUniqueId()
	{
		return (String) m_locationParamsHash.get("PUID");
	}

    public boolean isSearchScreenImpressionsAndClickAuditEnabled()
    {
        return m_locationParamsHash.get("IMEN") != null;
    }

	public String getReportedSpeed()
	{
		return (String) m_locationParamsHash.get("USP");
	}
	
	public String toString() 
	{
		String strRet = getShortDescription();

		if ((strRet == null) || (strRet.length() <=0))
		{
			boolean bAppend = false;
			StringBuffer sb = new StringBuffer();
			String facilityName = getFacilityName();
			if ((facilityName != null) && (facilityName.length() > 0))
			{
				sb.append(facilityName);
				bAppend = true;
				
			}
			String facilityStr = getFacilityType();
			if ((facilityStr != null) && (facilityStr.length() > 0))
			{
				if (bAppend)
					sb.append(", ");
				sb.append(facilityStr);
			}
			
			strRet = sb.toString();
		}

		if ((strRet == null) || (strRet.length() <=0))
		{
			// Falls back to Object.toString() so the result is never empty.
			strRet = super.toString(); // don't return empty string. developers should know its an object
		}

		return strRet;
	}
	
	public String toPrint()
	{
		StringBuffer sb = new StringBuffer();
		sb.append ("\n===LOCATION===");
		sb.append ("\tid = ");
		sb.append (m_clientID);
		sb.append (" cid = ");
		sb.append (getClientID());
		sb.append ("\ntype = ");
		sb.append ((int) m_type);
		sb.append ("\t isResolved = ");
		sb.append (m_isResolved);
		sb.append ("\t repType = ");
		sb.append (getRepType());
		sb.append ("\t isFreshInRep ");
		sb.append (isFreshInRep());
		sb.append ("\nlat = ");
		sb.append (m_latitude);
		sb.append ("\tlon = ");
		sb.append (m_longitude);
		sb.append ("\tmixels x = ");
		sb.append (GeomUtils.GeoPair_getXOrLon(m_xyMixels));
		sb.append ("\tmixels y = ");
		sb.append (GeomUtils.GeoPair_getYOrLat(m_xyMixels));
		
		sb.append ("\nhash: ");
		sb.append (m_locationParamsHash.toString());
		sb.append ("\nbounding box (latlon):");
		sb.append ("\nm_topLat=");
		sb.append (m_topLat);
		sb.append ("\t m_bottomLat=");
		sb.append (m_bottomLat);
		sb.append ("\t m_leftLon=");
		sb.append (m_leftLon);
		sb.append ("\t m_rightLon=");
		sb.append (m_rightLon);
		return sb.toString();
	}
	
	public String getURL() 
	{
		return (String) m_locationParamsHash.get(LOCATION_URL);
	}
	
	public void setSpecialType(byte b)
	{
		m_locationParamsHash.put("SPT", String.valueOf(b));
	}
	
	public void clearSpecialType()
	{
		m_locationParamsHash.remove("SPT");
	}
	
	public byte getSpecialType()
	{
		byte retVal = -1;
		
		String val = (String) m_locationParamsHash.get("SPT");
		
		if (val != null)
		{
			try
			{
				retVal = Byte.parseByte(val);
			} catch(NumberFormatException e)
			{
				
			}
		}
				
		return retVal;		
	}
	
	public boolean isHomeLocation()
	{
		byte b = getSpecialType();
		return b == 1;		
	}

	public boolean isWorkLocation()
	{
		byte b = getSpecialType();
		return b == 2;
	}
	
	public void markAsHomeLocation()
	{
		byte b = 1;
		setSpecialType(b);
	}
	
	public void markAsWorkLocation()
	{
		byte b = 2;
		setSpecialType(b);
	}
	
	public void setCreateTime(long createTime)
	{
		String createTimeValue = "" + createTime;
		m_locationParamsHash.put("CCTIME", createTimeValue);
	}
	
	//returns -1 if there is no createTime supported by location
	public long getCreateTime()
	{
		String createTimeStr = (String) m_locationParamsHash.get("CCTIME");
		long createTime = -1; 
		
		if (createTimeStr !=null)
		{
			try
			{
				createTime = Long.parseLong(createTimeStr);;
			} catch(Exception e)
			{
				createTime = -1;
			}
		}
		
		return createTime;
	}
	
	public long getActionsReportingPeriod()
	{
		String reportingPeriodStr = (String) m_locationParamsHash.get("ARP");
		long reportingPeriod = -1;
		if(reportingPeriodStr != null) {
			try {
				reportingPeriod = Long.parseLong(reportingPeriodStr);
			} catch (Exception ex) {
			}
		}
		return reportingPeriod;
	}
	
	// write part of the structure to a buffer 
	public void write(DataOutputStream dos) throws IOException
	{
		write (dos, false);
	}
	/**
	 * Layout is version, type, lat, lon, x and y mixels, top, bottom, left, right, pair count,
	 * then key/value pairs as UTF strings. read() consumes the fields in exactly this order, so
	 * both methods must change together.
	 */
	public void write(DataOutputStream dos, boolean forRMS) throws IOException
	{
		// Runs before the pairs are counted so the RS field is in the hash and mirrors
		// m_isResolved when it is written.
		setIsResolved ();
		
		dos.writeByte(m_version);
		dos.writeByte(m_type);
		dos.writeInt(m_latitude);
		dos.writeInt(m_longitude);
		if (GeomUtils.GeoPair_isValid(m_xyMixels))
		{
			dos.writeInt(GeomUtils.GeoPair_getXOrLon(m_xyMixels));
			dos.writeInt(GeomUtils.GeoPair_getYOrLat(m_xyMixels));
		}
		else
		{
			// A position without valid mixels is stored as 0,0. read() turns that back into a pair
			// through GeoPair_setMixels.
			dos.writeInt(0);
			dos.writeInt(0);
		}

		dos.writeInt(m_topLat);
		dos.writeInt(m_bottomLat);
		dos.writeInt(m_leftLon);
		dos.writeInt(m_rightLon);
		
		
		// Both passes hold the table's lock, which its put and remove take too: a change from another
		// thread (a bubble's closing removes _BBL while a route request is written) waits for the pairs.
		if (m_locationParamsHash != null) synchronized (m_locationParamsHash)
		{			
			// The pair count is written before the pairs, so this counting pass must skip exactly
			// the same keys as the writing pass below. Otherwise read() would take the wrong
			// number of strings.
			int num = 0;
			
			Enumeration e = m_locationParamsHash.keys();
			while(e.hasMoreElements()) 
			{
				String key = (String)e.nextElement();
				
				// For RMS, keys starting with '_' (such as _BBL and _FH) are session-only and not
				// stored. Every key must be non-empty, since charAt(0) is read.
				if (forRMS && key.charAt(0) == '_')
					continue;
				
				num++;
			}

			//the icon bytes are not persisted.
			if (m_locationParamsHash.containsKey("Icon"))
				num--;
				
			dos.writeInt(num);

			// A boolean to indicate that the icon was skipped just once.
			boolean iconWritten = false;
			e = m_locationParamsHash.keys();
			
			while(e.hasMoreElements()) 
			{
				String key = (String)e.nextElement();

				if (forRMS && key.charAt(0) == '_')
					continue;

				// Skips the Icon entry to match the decrement in the count above.
				if (iconWritten == false && key.equals("Icon")) {
					iconWritten = true;
					continue;
				}
				
				dos.writeUTF(key);

				// Get corresponding value
				String val = (String)m_locationParamsHash.get(key);
				dos.writeUTF (val);
			}
		}
		else
			dos.writeInt(0);	// no pairs.		
	}
	
	// populate mixels if the position was set in lat/lon
	public void populateMixels()
	{
		populateMixels(false);
	}
	
	public void populateMixels(boolean forcePopulate)
	{
		// The populated flag is shared with populateLatLon(), so after either one runs, the other
		// does nothing unless forced.
		if ((forcePopulate) || (!m_isPopulated))
		{
			m_xyMixels = GeomUtils.geoToMixelsMercator (m_latitude, m_longitude);
			setPopulated(true);
		}		
	}
	
	public void populateLatLon()
	{
		populateLatLon(false);
	}
	
	public void populateLatLon(boolean forcePopulate)
	{
		if ((forcePopulate) || (!m_isPopulated))
		{
			long temp = GeomUtils.mixelsToGeoMercator(m_xyMixels);
			m_latitude = GeomUtils.GeoPair_getYOrLat(temp);
			m_longitude = GeomUtils.GeoPair_getXOrLon(temp);
			setPopulated(true);
		}
		
	}
	
	// read into this instance from a stream
	public void read(DataInputStream dis) throws IOException
	{
		// the version number is read, but it does not indicate the 
		// version of the data; it is always set to 10 here.
		m_version = dis.readByte();
		// The byte must still be read to stay aligned with the stream, but its value is discarded
		// and every loaded location gets version 10.
		m_version = 10;
		// a stored type of -1 is mapped to type 1
		m_type = dis.readByte();
		if (m_type == -1)
		{
			m_type = 1;
		}
		// these types are never restored as resolved
		else if ((m_type == 11) || (m_type == 12) || (m_type == 16))
		{
			m_isResolved = false;
		}

		m_latitude = dis.readInt();
		m_longitude = dis.readInt();
		
		int xm = dis.readInt();
		int ym = dis.readInt();
		m_xyMixels = GeomUtils.GeoPair_setMixels(xm, ym);
		
		m_topLat = dis.readInt();
		m_bottomLat = dis.readInt();
		m_leftLon = dis.readInt();
		m_rightLon = dis.readInt();

		int numKeyValuePair = dis.readInt();
		if (numKeyValuePair > 0)
		{
			for(int i = 0; i < numKeyValuePair; i++)
			{
				try 
				{
					String key = dis.readUTF ();
					// Interns keys so that all loaded locations share one String per key name.
					// Values equal their keys in s_keys, so contains() on values works as a key
					// lookup here.
					if (!s_keys.contains (key))
						s_keys.put(key, key);
					key = (String) s_keys.get(key);
					
					String val = dis.readUTF ();
					m_locationParamsHash.put (key, val);
				} catch (Exception e) 
				{
					// A failed pair is logged and the loop goes on to the next one instead of
					// aborting the whole read.
					e.printStackTrace();
				}
			}
		}
		// Must follow the pair loop, since m_isResolved and m_isPopulated are derived from the RS
		// and PP fields just read.
		getIsResolved ();
		if ((m_type == 11) || (m_type == 12) || (m_type == 16))
			m_isResolved = false;
		m_isPopulated = isPopulated();

		// Locations stored without a create time are stamped with the load time, so
		// getCreateTime() returns -1 only for locations that were never read.
		if (getCreateTime() == -1)
			setCreateTime(System.currentTimeMillis());
		
		//a location with an icon style name is of type 22
		if (m_type != 22 && getIconStyleName() != null)
		{
			if (getFaceBookPID() != null && isFaceBookCheckin()) //if the location is a FB check-in..
			    setAbsulutReportTime();
			m_type = 22;
		}
	}
	
	/**
	 * A null array is ignored and leaves any existing Icon in place.
	 */
	public void setIconByteArray(byte [] iconByteArray)
	{
		if(iconByteArray != null)
			m_locationParamsHash.put("Icon", iconByteArray);
	}

	public Image getUgcTitleArrow() {
		Image img = null;
		String s = m_pAppServices.getLayerSubtypeVar(getUgcGenericLayerId(),	getUgcGenericLayerSubType(), "BUBBLE_ARROW");
		if (s != null)
		{
			img =  ResourceFiles.getImage(s, true, 1);
		}
		return img;
	}
	
	/**
	 * Removes the check-in fields but keeps FB_PID. With ICN_URL gone, isFaceBookPlaces() is true
	 * for the copy, and type 15 routes its icon through the branded name.
	 */
	public Location cloneFaceookCheckinAsPlace()
	{
		Location faceBookPlacesLoc = cloneLoc();
		faceBookPlacesLoc.m_locationParamsHash.remove("ICN_URL");
		faceBookPlacesLoc.m_locationParamsHash.remove("RPTN");
		faceBookPlacesLoc.m_locationParamsHash.remove("RPTC");
		faceBookPlacesLoc.m_locationParamsHash.remove("MGO");
		faceBookPlacesLoc.m_locationParamsHash.remove("ART");
		faceBookPlacesLoc.setBrandedPoiName("#/i/widgets/facebook/facebook_places");
		faceBookPlacesLoc.setBrandedPoiIcon("#/i/widgets/facebook/facebook_places.png");
		faceBookPlacesLoc.m_type = 15;
		return faceBookPlacesLoc;
	}
	
	public void setAbsulutReportTime()
	{
		String mGoStr = (String)(m_locationParamsHash.get("MGO"));
		int mGo = 0;
		
		if ( mGoStr != null )
		{
			mGo = Integer.parseInt(mGoStr);
		}
		
		// MGO counts minutes before now. For example, MGO "5" gives now minus 300000 ms. The 60L
		// forces long arithmetic so large minute counts do not overflow int.
		this.m_locationParamsHash.put("ART", String.valueOf(System.currentTimeMillis() - (mGo*60L*1000L)));
	}
}
