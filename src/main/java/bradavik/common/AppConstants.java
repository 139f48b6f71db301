/*
 * Holds app-wide static settings: short-key characters, a pass-through to the device edit-on-focus
 * flag, and tile-size and storage-limit values that InitConsts recomputes from the full screen
 * size. Until InitConsts runs, the tile values keep their initializer results, which are computed
 * for a subdivision factor of 1.
 */
package bradavik.common;

import com.sun.lwuit.Display;

import java.util.Vector;

public class AppConstants
{

    public AppConstants()
    {
    }

    public static void time(String a_sNote) {
    	time(a_sNote, false);
    }

    public static void time(String a_sNote, boolean a_bPrintSysTimeDiff) {
    }

    //--------------------------------------------
    //consts
    //
    public static long SystemStartTime = 0;
    public static String screenName = "";
    public static Vector s_timing = new Vector();


    // ************************************************************************
	// ************************************************************************
	// Application specific params 
	// Begin
	// ************************************************************************
	// ************************************************************************
    
    public static boolean AUTO_EDIT_ON_FOCUS()
    {
        return DeviceConst.AUTO_EDIT_ON_FOCUS;
    }

    //navigation short-keys
    public static char NAV_SHORT_KEY_ITINERARY()	{return '5';}
	public static char NAV_SHORT_KEY_DAY_NIGHT()	{return '6';}
	public static char NAV_SHORT_KEY_BACKLIGHT()	{return '7';}
	public static char NAV_SHORT_KEY_OVERVIEW()	{return '9';}
    public static char PED_SHORT_KEY_ITINERARY()	{return '5';}

    //image related constants
    public static byte TILE_SUB_DIV_FACTOR = 1;
    /**
     * Each factor step halves the 256-pixel edge, so factor 1 gives 128 and factor 0 gives 256.
     */
    public static int TILE_SZ_PIX = (256 >> TILE_SUB_DIV_FACTOR);
    /**
     * Each factor step multiplies by four, so factor 1 gives 65 << 2 = 260 and factor 0 gives 65.
     */
    public static int STORAGE_MAX_NUM_OF_SUPER_TILES = (65 << (TILE_SUB_DIV_FACTOR * 2));
    public static int STORAGE_MIN_NUM_OF_SUPER_TILES_TO_WRITE = TILE_SUB_DIV_FACTOR < 2 ? 3 : 6;
    public static int STORAGE_MIN_NUM_OF_TILES_TO_WRITE = TILE_SUB_DIV_FACTOR < 2 ? 4 * 5 : 5 * 2 * 5;

    // ************************************************************************
	// ************************************************************************
	// Application specific params 
	// End
	// ************************************************************************
	// ************************************************************************

	public static final void InitConsts()
	{
		//image related constants: large screens (more than 30 visible 128px cells) use full-size tiles
        TILE_SUB_DIV_FACTOR = (((Display.getInstance().getFullScreenWidth() / 128 + 2) * (Display.getInstance().getFullScreenHeight() / 128 + 2)) > 30) ? (byte) 0 : (byte) 1;
        // These four lines must follow the factor assignment because each one derives from it.
        // Example: a 480x800 screen gives (3+2)*(6+2)=40, which is more than 30, so the factor is
        // 0 and tiles are 256 pixels. A 240x320 screen gives (1+2)*(2+2)=12, so the factor is 1
        // and tiles are 128 pixels.
        TILE_SZ_PIX = (256 >> TILE_SUB_DIV_FACTOR);
	    STORAGE_MAX_NUM_OF_SUPER_TILES = (65 << (TILE_SUB_DIV_FACTOR * 2));
	    // With the factor at 0 or 1, both tests take the first branch, which gives 3 and 20.
	    STORAGE_MIN_NUM_OF_SUPER_TILES_TO_WRITE = TILE_SUB_DIV_FACTOR < 2 ? 3 : 6;
	    STORAGE_MIN_NUM_OF_TILES_TO_WRITE = TILE_SUB_DIV_FACTOR < 2 ? 4 * 5 : 5 * 2 * 5;
	}

}
