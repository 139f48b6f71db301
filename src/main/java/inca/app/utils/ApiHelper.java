/*
 * Carries out one external request to the app when run is called; the request is a string array of
 * fields set through setValues. run checks the action and application id and maps the action name
 * to an internal code. ExecuteAction takes a location from the saved home or work address or from
 * the latitude and longitude fields, then acts on it. It hands location messages to the SMS
 * handler, sets a destination, starts navigation, opens the share or save bubble, runs an address
 * search, or opens the places screen for home or work. Invalid input ends in a generic alert
 * screen.
 */
package inca.app.utils;

import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.TextUtil;
import bradavik.common.util.Translator;

import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.locations.LocationSMS;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.locations.LocationProcessedActionScreen;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.locations.SaveShareLocBubble;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.protocol.search.SearchEvent;
import inca.app.storage.AppSettings;

public class ApiHelper implements Runnable{
    
    /**
     * Index i in this list selects navigation type 10 + i in ExecuteAction, so the order must stay
     * fixed; RT_WALK, for example, gives 11.
     */
    public final String[] s_navmode = {"RT_DRIVE", 
                                        "RT_WALK",
                                        "RT_DRIVE_TRAFFIC_ALT", 
                                        "RT_TRAFFIC_ALT_DIR", 
                                        "RT_DRIVE_DIR",
                                        "RT_WALK_DIR"};


    // values:
    // [0] - version,
    // [1] - application-id,
    // [2] - action-id,
    // [3] - latitude,
    // [4] - longitude,
    // [5] - state,
    // [6] - country,
    // [7] - city,
    // [8] - street,
    // [9] - house number,
    // [10] - zip code,
    // [11] - location name
    // [12] - sender number
    // [13] - is push
    // [15] - Nav-Mode
    // [14] - Search-Text  
    // [16] - Saved-Address
    
    private String[] m_values = null;
    private Polaris  m_app = null;
    private LocationSMS m_locationSMS;
    public ApiHelper(Polaris app, LocationSMS ls){
        m_app = app;
        m_locationSMS = ls;
    }
    
    /**
     * The array is kept by reference and read by index as listed above, so it must hold at least
     * 17 entries before run reaches ExecuteAction; entries may be null.
     */
    public void setValues(String[] values){
        m_values = values;
    }
    
    @Override
    public void run(){
        if (m_values == null || m_app == null){
            return;
        }
        
        // The came-from marker is set before any check, so it is set even for requests that are
        // dropped or rejected.
        CommunityHandler.getInstance().setCameFrom(5);
        // While navigating, every request with an action other than LOCATION_MSG is dropped
        // without any alert; one with no action goes on to the alert below.
        if (m_app.m_navEngine.isNavigating() && m_values[2] != null &&
             !m_values[2].equalsIgnoreCase("LOCATION_MSG")) {
            return;
        }
        
        int action = -1;
        
        if (m_values[2] == null){
            Logger.error("ClientAPI Log- ApiHelper: run() ActionId not received! ");
            m_app.showAlertScreen(Translator.getText(179),0);
            return;
        }
        
        // The application id is only checked for presence here; its value is not used further.
        String appId = m_values[1];
        if (appId == null || appId.length() <= 0){
            Logger.error("ClientAPI Log- ApiHelper: run() AppId not received! ");
            m_app.showAlertScreen(Translator.getText(179),0);
            return;
        }
        
        // Action names match case-insensitively. Code 3 is never produced, and ROUTE_DURATION maps
        // to 7, which does nothing. An unknown name still runs as code 10 when both latitude and
        // longitude are present; otherwise it stays -1 and falls to the default alert.
        if (m_values[2].equalsIgnoreCase("LOCATION_MSG")){
            action = 0;
        }
        else if (m_values[2].equalsIgnoreCase("DESTINATION")){
            action = 1;
        }
        else if (m_values[2].equalsIgnoreCase("SEARCH")){
            action = 2;
        }
        else if (m_values[2].equalsIgnoreCase("NAVIGATE")){
            action = 4;
        }
        else if (m_values[2].equalsIgnoreCase("SHARE")){
            action = 5;
        }
        else if (m_values[2].equalsIgnoreCase("SAVE")){
            action = 6;
        }
        else if (m_values[2].equalsIgnoreCase("ROUTE_DURATION")){
            action = 7;
        }
        else if (m_values[2].equalsIgnoreCase("ADD_HOME")){
            action = 8;
        }
        else if (m_values[2].equalsIgnoreCase("ADD_WORK")){
            action = 9;
        }
        else if ((m_values[3] != null) && (m_values[4] != null)){
            action = 10;
        }
        
        ExecuteAction(action);
    }
    
    /**
     * A saved address of SA_HOME or SA_WORK wins when that place is set. Otherwise, or for any
     * other value, the latitude and longitude fields are used, but only if both pass validation.
     * Returns null when neither source gives a location.
     */
    private Location resolveLocation(){
        Location loc  = null;
        String savedAddress = m_values[16];
        if (savedAddress != null && savedAddress.length() > 0) {
            if (savedAddress.equals("SA_HOME")) {
                if (m_app.m_locationRepository.isHomeLocationSet()) {
                    loc = m_app.m_locationRepository.getHomeLocation(); 
                }
            }
            else if (savedAddress.equals("SA_WORK")) {
                if (m_app.m_locationRepository.isWorkLocationSet()) {
                    loc = m_app.m_locationRepository.getWorkLocation(); 
                }
            }
        }
        if (loc == null) {
            if (isValidLatitude(m_values[3]) && isValidLongitude(m_values[4])) {
                loc = new Location();
                loc.m_latitude  = GetLatLongAsInt(m_values[3]);
                loc.m_longitude = GetLatLongAsInt(m_values[4]);
                loc.populateMixels();
            }
        }
        return loc;
    }
    
    private void ExecuteAction(int action){
        // The location is resolved for every action, including ones that do not use it; the search
        // case may replace it with the current position.
        Location loc = resolveLocation();
        switch (action){
            case 0:
                // Only the value true, compared case-insensitively, marks the request as pushed.
                if (m_values[13] != null && m_values[13].equalsIgnoreCase("true"))
                    m_app.setIsPushed();
                String version = m_values[0];
                if (version != null) {
                    try {
                        // The version picks the message handler: 5 or above uses the new one. 4.9,
                        // a null version, or text that does not parse, such as abc, falls through
                        // to the old one.
                        float internalVer = Float.parseFloat(version);
                        if (internalVer >= 5.0) {
                            m_locationSMS.handleNewSmsMessage(m_values[12],m_values[11]);
                            break;
                        }
                    } 
                    catch(NumberFormatException e) {
                        // Do nothing
                    }
                }
                m_locationSMS.handleOldSmsMessage(m_values[12],m_values[11]);
                break;
            case 1:
                if (loc == null) {
                    break;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_DESTINATION"
                        + ", Lat="  + m_values[3]
                        + " long=" + m_values[4]);
                {
                    // Unlike code 10, a destination request does not stop navigation or clear the
                    // screen stack before showing the main screen.
                    m_app.m_bSearchStackFinished = true;
                    m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                    m_app.setMapAttMotionMode((byte) 1);
                    m_app.m_locationRepository.setNewDestination(loc);
                    ((MainScreen) m_app.getScreen(501)).show(loc);
                }
                break;
                
            case 10:
                if (loc == null) {
                    break;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_LAT_LONG"
                        + ", Lat="  + m_values[3]
                        + " long=" + m_values[4]);
                // Any navigation is stopped and all screens are popped first; then the destination
                // is set before the map position, the reverse of the destination case.
                m_app.stopNavigateConfirmed(true);
                ScreenManager.popAll();
                {
                    m_app.m_locationRepository.setNewDestination(loc);
                    m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                    m_app.setMapAttMotionMode((byte) 1);
                    ((MainScreen) m_app.getScreen(501)).show(loc);
                }
                break;
                
            case 4:
                if (loc == null) {
                    break;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_NAVIGATE"
                        + ", Lat="  + m_values[3]
                        + " long=" + m_values[4]);
                // A running navigation is stopped before the origin is reset to the GPS position
                // and the new destination is set.
                if (m_app.m_navigationIsActive){
                    m_app.stopNavigateConfirmed(true);
                }
                
                m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                m_app.m_locationRepository.setNewOriginToGPS();
                m_app.m_locationRepository.setNewDestination(loc);
                String navMod = m_values[15];

                // The mode is upper-cased before matching, so rt_walk works. An unknown mode gives
                // type 10, the same as RT_DRIVE, and a missing mode leaves the current navigation
                // type unchanged.
                if (navMod != null) {
                    navMod = navMod.toUpperCase();

                    int navType = 10;
                    for (int i =0; i< s_navmode.length; i++) {
                        if (s_navmode[i].equals(navMod)) {
                            navType = 10+i;
                            break;
                        }
                    }
                    m_app.m_navType = (byte)navType;
                }

                String startNavError = m_app.startNavigate();
                // A non-null result is an error message and is shown in a dialog.
                if (startNavError != null) {
                    TMDialog.show(startNavError, false); 
                }
                break;
                
            case 5:
                if (loc == null) {
                    break;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_SHARE"
                        + ", Lat="  + m_values[3]
                        + " long=" + m_values[4]);
                
                m_app.m_bSearchStackFinished = true;
                m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                ((LocationProcessedActionScreen)m_app.getScreen(515)).
                    show(loc, new SaveShareLocBubble(loc, (byte) 1));
                break;
                
            case 6:
                if (loc == null) {
                    break;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_SAVE_LOC"
                        + ", Lat="  + m_values[3]
                        + " long=" + m_values[4]);
                
                m_app.m_bSearchStackFinished = true;
                m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                ((LocationProcessedActionScreen)m_app.getScreen(515)).
                    show(loc, new SaveShareLocBubble(loc, (byte) 0));
                break;
                
            case 2:
                String text = GetSearchText();
                
                // An empty result covers both over-long input and input with no search line or
                // address fields at all.
                if (text.equals("")){
                    Logger.error("ClientAPI Log- ApiHelper: ExecuteAction() ACTION_ID_SEARCH:input not valid! ");
                    m_app.showAlertScreen(Translator.getText(179),0);
                    return;
                }
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_SEARCH, text=" +  text );
                // Cell-id positioning is used only when all three settings allow it.
                m_app.m_posEngine.useCellIdPositioning(AppSettings.V_useCellId && AppSettings.V_cellIdPermit && AppSettings.s_allowCellId);
                GPSPacket packet = m_app.m_posEngine.getValidPosition(30000);
                if (packet == null) {
                    // When the first call gives no position, up to four more calls follow, each
                    // after a 5000 ms sleep. A position found this way recentres the map, and the
                    // search goes on whether or not one was found.
                    for (int i = 0; i <= 3; ++i) {
                        try {
                            Thread.sleep(5000);
                        } 
                        catch (java.lang.InterruptedException e) {
                            e.printStackTrace();
                        }
                        packet = m_app.m_posEngine.getValidPosition(30000);
                        if (packet != null) {
                            loc = new Location(packet);
                            m_app.setMapParams(new MapParams(loc, loc.getZoomLevel()), true);
                            break;
                        }
                    }
                }
                // The current screen is cast to MainScreen right after popping to screen 501, so
                // this relies on that pop leaving screen 501 on top.
                ScreenManager.popUntil(501, true);
                final MainScreen mainScreen = (MainScreen) ScreenManager.current();
                mainScreen.showSearchControl();
                mainScreen.m_searchCont.setSearchText(text);
                // The search runs over addresses, with the built text already placed in the search
                // field.
                SearchEvent searchEvent = new SearchEvent(SearchEvent.EVENT_SHRINK, 
                                                            "addresses", null);
                mainScreen.m_searchCont.performSearch(searchEvent);
                break;
                
            case 7:
                break;
                
            case 9:
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_ADD_WORK");
                addSpecialLocation(m_app.m_locationRepository.getWorkLocation());
                break;
                
            case 8:
                Logger.info("ClientAPI Log- ApiHelper: Action=ACTION_ID_ADD_HOME");
                addSpecialLocation(m_app.m_locationRepository.getHomeLocation());
                break;
                
            default:
                Logger.error("ClientAPI Log- ApiHelper: ExecuteAction() Action type not valid! Action = " + action);
                m_app.showAlertScreen(Translator.getText(179),0);
                break;
        }
    }
    
    private void addSpecialLocation(Location l) {
        // && binds tighter than ||, so the test reads: a work location while no work place is set,
        // or a home location while no home place is set. The location must be non-null, and when
        // that place is already set nothing happens.
        if (l.isWorkLocation() && !m_app.m_locationRepository.isWorkLocationSet() ||
            l.isHomeLocation() && !m_app.m_locationRepository.isHomeLocationSet() ) {
            ScreenManager.popUntil(501, false);
            MyPlacesScreen homeWorkScr = (MyPlacesScreen) m_app.getScreen(552);
            homeWorkScr.show(true);
            TouchLookAndFeel.getInstanceTouch().resetMainHeader(2);
            homeWorkScr.handleSelect(l);
        }
    }
    
    // Builds the search text from the single search line or from the address fields;
    // returns an empty string if any value is too long.
    private String GetSearchText(){
        boolean addressValid = false;
        StringBuffer text = new StringBuffer();
        String singleSearchLine = m_values[14];
        String street = m_values[8];
        String houseNum = m_values[9];
        String city = m_values[7];
        String state = m_values[5];
        String zipCode = m_values[10];
        String country = m_values[6];
        // A non-empty single search line takes precedence, and the address fields are then
        // ignored; it may be at most 250 characters.
        if (singleSearchLine != null && singleSearchLine.length() > 0) {
            if (singleSearchLine.length() <= 250) {
                text.append(singleSearchLine);
            }
            else {
                Logger.warn("ClientAPI Log- ApiHelper: GetSearchText() single line too long! max length = 250");
                return "";
            }        
        }
        else {
            // Fields are joined in the order street, house number, city, state, zip code, country,
            // with empty ones skipped. For example, street Main St, house 12, no city, state or
            // zip, and country US give Main St 12, US. Any field over its limit, 10 for the house
            // number and 128 for the others, makes the whole text empty.
            addressValid = appendIfAddressValid(text,street,128,"");
            if (addressValid) {
                addressValid = appendIfAddressValid(text,houseNum,10," ");
                if (addressValid) {
                    addressValid = appendIfAddressValid(text,city,128,", ");
                    if (addressValid) {
                        addressValid = appendIfAddressValid(text,state,128,", ");
                        if (addressValid) {
                            addressValid = appendIfAddressValid(text,zipCode,128,", ");
                            if (addressValid) {
                                addressValid = appendIfAddressValid(text,country,128,", ");
                                if (!addressValid) {
                                    return "";
                                }
                            }
                            else {
                                return "";
                            }
                        }
                        else {
                            return "";
                        }     
                    }
                    else {
                        return "";
                    }    
                }
                else {
                    return "";
                }    
            }
            else {
                return "";
            } 
        }
        return text.toString();
    }
    
    /**
     * Called only after validation, so the string is non-null and 1 to 9 characters long; the
     * conversion itself is done by TextUtil with the arguments 0 and 6.
     */
    private int GetLatLongAsInt(String latLong){
        char[] charLatLong = latLong.toCharArray();
        return TextUtil.parseValueAsInt(charLatLong, (short)(charLatLong.length), 0, 6);
    }
    
    private boolean isValidLatitude(String stringLat) {
        boolean valid = false;
        double latitude = 0;
        if (stringLat == null) {
            Logger.error("ClientAPI Log- ApiHelper: isValidLatitude() missing value!");
        }
        else {
            int latLength = stringLat.length();
            // Accepts 1 to 9 characters that parse as a double within -90 to 90 inclusive;
            // -90.00000 passes, while 12.3456789, ten characters, is rejected by length alone.
            if (latLength <= 9 && latLength >= 1) {
                try {
                    latitude = Double.parseDouble(stringLat);
                    if (latitude > 90.0 || latitude < -90.0) {
                        Logger.info("ClientAPI Log- ApiHelper: isValidLatitude() latitude value OutOfRange = " + latitude);
                        return valid;
                    }    
                } catch(NumberFormatException e) {
                    // The logged value is still 0 here because parsing failed before the
                    // assignment.
                    Logger.info("ClientAPI Log- ApiHelper: isValidLatitude() string not a valid number format, latitude=" + latitude);
                    return valid;
                }
                valid = true;
            }
            else {
                Logger.info("ClientAPI Log- ApiHelper: isValidLatitude() string too long, more then 9 chars, and at least 1 char");
            }
        }
        return valid;
    }
    
    private boolean isValidLongitude(String stringLong) {
        boolean valid = false;
        double longitude = 0;
        if (stringLong == null) {
            Logger.error("ClientAPI Log- ApiHelper: isValidLongitude() missing value!");
        }
        else {
            int LonLength = stringLong.length();
            // Same rules as isValidLatitude, with the range -180 to 180 inclusive.
            if (LonLength <= 9 && LonLength >= 1) {
                try {
                    longitude = Double.parseDouble(stringLong);
                    if (longitude > 180.0 || longitude < -180.0) {
                        Logger.info("ClientAPI Log- ApiHelper: isValidLongitude() latitude value OutOfRange,longitude = " + longitude);
                        return valid;
                    }         
                } catch(NumberFormatException e) {
                    Logger.info("ClientAPI Log- ApiHelper: isValidLongitude() string not a valid number format, longitude=" + longitude);
                    return valid;
                }
                valid = true;
            }
            else {
                Logger.info("ClientAPI Log- ApiHelper: isValidLongitude() string too long, more then 9 chars, and at least 1 char");
            }
        }
        return valid;
    }
    
    private boolean appendIfAddressValid(StringBuffer destination,String value, int maxLength,String delimiter) {
        boolean valid = true;
        // A null or empty value is valid and appends nothing. The delimiter is added only when
        // text is already present, so a house number without a street has no leading space.
        if (value != null && value.length() > 0) {
            if (value.length() <= maxLength) {
                if (destination.length() > 0) {
                    destination.append(delimiter);
                }
                destination.append(value);
            }
            else {
                Logger.warn("ClientAPI Log- ApiHelper: appendIfAddressValid()" + value + " length invalid! max length = " + maxLength);
                valid = false;
            }    
        }
        return valid;
    }
}
