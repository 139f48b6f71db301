package bradavik.common.util;

/*********************************************************************************************************************
 * <html>
 * Encapsulates all common application parameters. Also contains custom
 * parameters that can be set during build time of an application.
 *
 *
 * DISCLAIMER
 * ==========
 * in order to use a parameter in your app, you need to master each
 * internal usage, otherwise it will break your GUI.
 * in case of consulting you must fix all effects and test entire GUI
 * plus perform a regression test.
 * </html>
 ********************************************************************************************************************/
public class Params
{
	/**
	 * Application title name
	 */
	public static String APP_NAME;

	/**
	 * Defines whether or not GUI is shown bi-directional
	 */
	public static boolean BIDI_GUI = false;
	/**
	 * True if it is an ISRA mode
	 */
	public static boolean ISRA_MODE = false;

	/**
	 * Left space in system.
	 */
	public static int m_sysLeftSpace = 0;

	/**
	 * Right space in system.
	 */
	public static int m_sysRightSpace = 0;

	/**
	 * Defines whether left and right keys are used for navigation within Lists
	 */
	public static boolean m_listUsePrevNext = true;
	
	/**
	 * Defines whether back key is supported
	 */
	public static boolean m_listUseBack = true;
	
    /**
     * Defines whether the canvas background is painted in gradient from
     * the middle of the canvas to the side
     */
	public static boolean m_canvasBGSideGradient = true;

	/**
	 * Defines whether use strips or full screens
	 */
	public static boolean m_useStripScreens = true;

    /**
     * Defines the map image format
     */
	public static byte m_mapImgFormat = 2;

    /**
     * If true will use a timeout thread for play sound
     */
	public static boolean USE_SOUND_PLAY_TIME_OUT = false;

	/**
	 * Defines whether to use a strip in the navigation screens
	 */
	public static boolean USE_NAVIGATION_STRIP = true;

	/**
	 * Defines the map step for drag map with arrows
	 */
	public static int MAP_DRAG_SIZE = 1;
	
	/**
	 * Defines whether to use short strings in the categories screen if USE_NAVIGATION_STRIP is on
	 */
	public static boolean USE_NAVIGATION_SHORT_CAT = true;

	/**
	 * Defines whether to confirm large font in Settings / Device Settings menu
	 */
	public static boolean CONFIRM_LARG_FONT = false;

	/**
	 * The chosen sound location.
	 */
	public static int SOUND_LOCATION = 1;

	// ----------- Server params -------------
	/**
	 * Server params keys
	 */
	public static short[] SERVER_PARAMS_KEYS = null;
	/**
	 * Server params values
	 */
	public static String[] SERVER_PARAMS_VALUES = null;
	/**
	 * Server param: sound timing slope
	 */
	public static int SOUND_TIMING_SLOPE = 0;
	/**
	 * Server param: sound timing intercept
	 */
	public static int SOUND_TIMING_INTERCEPT = 0;
	/**
	 * Server param: Defines, in milliseconds, how often (at least) to ask traffic information from server
	 */
	public static int TRAFFIC_UPDATE_EXECUTE_TIME = 10*60*1000;
	/**
	 * Server param: IVR phone number
	 */
	public static String IVR_PHONE = "12345";
	/**
	 * Server param: Defines, in minutes, after how much time (at least) to continue advanced routing feature
	 */
	public static int RESUME_REQUEST_TIME = 15;
	/**
	 * Server param: Defines in which country to look for stuff if user country not sold (for instance 
	 * default map is shown to France tourist coming to Germany)
	 */
	public static String NO_COUNTRY_LIST_DEFAULT_COUNTRY = "IL--";
	/**
	 * Server param: continent for above mentioned ISO country code	 
	 * if user country is equal to NO_COUNTRY_LIST_DEFAULT_COUNTRY - NO_COUNTRY_LIST_DEFAULT_CONTINENT 
	 * will also be used
	 */
	public static String NO_COUNTRY_LIST_DEFAULT_CONTINENT = "ms5_israel";
	// -------- end of Server params ---------
	/**
	 * Defines wheather WiFi is used when available
	 */
	public static boolean USE_WIFI_WHEN_AVAILABLE = true;
	
	/**
	 * Has internal GPS
	 */
	public static boolean HAS_INTERNAL_GPS = true;
	
	/**
	 * The GPS UDP port.
	 */
	public static int UDP_GPS_PORT = 5002;
	
	/**
	 * 	Defines if we're to show cellId (in Simulation) (used for debug)	
	 */
	public static boolean DEBUG_SHOW_CELL_ID = false;

	/**
	 *  Defines the text to show together with a cell id (if DEBUG_SHOW_CELL_ID is true) (used for debug)	
	 */
	public static String DEBUG_CELL_ID_INFO_TEXT = null;


	/**
	* Lang code of first server language list specified in 
	* the servers list resource
	*/
	public static String m_firstServerLangCode = "";
	
	/**
	* Lang code of second server language list specified in 
	* the servers list resource
	*/
	public static String m_secondServerLangCode = "";
	
	/**
	 * If true the app should use WP7 images
	 */
	public static boolean DEBUG_WP7_IMAGES = false;

	/**
	 * Defines whether we should not use the exact speed camera position
	 */
	public static boolean DontUseExactSpeedCamPosition = false;
	
	/**
	 * Defines whether might use Street Name if highway is not exit
	 */
	public static boolean useStreetNameForHighWayIfPossible = false;
	
	/**
	 * Defines whether to use server which support new login protocols
	 */
	public static boolean m_UseNewLoginProtocols = false;
	
    /**
	 * Verifies if a server param exists
	 *
	 * @param key The key we search
	 * @return True if the param exists, else False
	 */
	public static boolean isServerParamExist(short key)
	{
        boolean ret = false;

		if(SERVER_PARAMS_KEYS != null)
		{
			// Linear scan; the first match wins.
			for(short i = 0; i < SERVER_PARAMS_KEYS.length; i++)
			{
				if(SERVER_PARAMS_KEYS[i] == key)
				{
					return true;
				}
			}
		}

        return ret;
	}

	/**
	 * Gets a server param. If the server param is not found
	 * a placeholder text containing the requested key will be returned.
	 *
	 * @param key The key we search
	 * @return The param value, or the placeholder text
	 */
	public static String getServerParam(short key)
	{
		String value = null;
		// Keys and values are parallel arrays matched by index.
		if((SERVER_PARAMS_KEYS != null) && (SERVER_PARAMS_VALUES != null))
		{
			for(short i = 0; i < SERVER_PARAMS_KEYS.length; i++)
			{
				if(SERVER_PARAMS_KEYS[i] == key)
				{
					// A key whose value slot is missing counts as not found and falls through to
					// the placeholder.
					if(SERVER_PARAMS_VALUES.length > i)
					{
						value = SERVER_PARAMS_VALUES[i];
					}
					break; // Exit for regardless
				}
			}
		}
		// Param was not found
		if(value == null)
		{
			// Callers never get null; a missing value yields text that shows the key.
			value = "*** Server param + " + key + " ***"; // Show something
		}
		return value;
	}
}
