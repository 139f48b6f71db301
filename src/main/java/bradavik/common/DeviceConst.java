package bradavik.common;

/**
 * Per-device tuning as public non-final statics, so startup code can assign them before they are
 * read.
 */
public class DeviceConst
{

	public DeviceConst()
	{
	}

	// ************************************************************************
	// ************************************************************************
	// Application specific params 
	// Begin
	// ************************************************************************
	// ************************************************************************
	
	//app behavior
	
	public static boolean USE_SINGLE_SMS_CONNECTION = false;
	
    public static boolean CONNECT_DEVICE_GPS_FROM_APP = true;
	
	//image scaling, as a milli-factor (1000 = no scaling)
	public static int IMAGE_SCALE_MILLI_FACTOR = 1000;
	
	/**
	 * Read through AppConstants.AUTO_EDIT_ON_FOCUS() rather than directly.
	 */
	public static boolean AUTO_EDIT_ON_FOCUS = false;
	public static boolean USE_DRAWING_CACHE = true;
	
    public static boolean IS_SMALL_DEVICE = false; 
    
    // ************************************************************************
    // ************************************************************************
    // Application specific params 
    // End
    // ************************************************************************
    // ************************************************************************
    
    
    //--------------------------------------
    //consts that may require change over versions of the phones
    //
    public static int DPI_FACTOR = 300;

}
