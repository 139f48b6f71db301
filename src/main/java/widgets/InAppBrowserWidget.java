/*
 * Opens a web page inside the app's web control screen; the address is a configured URL prefix
 * plus the current coordinates and a language. init reads DESC, IMAGE_PREFIX, URL_PREFIX, LANG and
 * IN_APP_TITLE. execute gets its position from getCurrentLocation, which prefers a GPS fix during
 * non-pedestrian navigation and otherwise falls back to the map center.
 */
package widgets;

import bradavik.common.location.Location;
import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WebControlScreen;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget that opens a uri in an internal WebControlScreen
 */
public class InAppBrowserWidget extends Widget {

    /**
     * Held as an Object and cast to Polaris at each use.
     */
    Object m_app;
    private Image m_imageFocus;
    private String m_imgPrefix;
    private Image m_imageNonFocus;
    private String m_desc;
    private String m_urlPrefix;
    private String m_lang;
    private String m_inAppTitle;

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#init (java.lang.Object, java.util.Hashtable)
     */
    
    public boolean init( Object app, Hashtable properties) {
    	
        m_desc = (String) properties.get("DESC");
        m_imgPrefix = (String) properties.get("IMAGE_PREFIX"); 
        m_imageFocus = getImage(m_imgPrefix + ".png", true);
        m_imageNonFocus = Images.NULL_IMAGE;
        m_urlPrefix = (String) properties.get("URL_PREFIX");
        m_lang = (String) properties.get("LANG");
        m_inAppTitle = (String) properties.get("IN_APP_TITLE");
        m_app = app;
        
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#execute()
     */
    public boolean execute() {

        Location location = getCurrentLocation();
        Polaris polaris = (Polaris) m_app;
        WebControlScreen screen = (WebControlScreen) polaris.getScreen(599);
        // An absent or empty IN_APP_TITLE falls back to the description as the screen title.
        String title = (m_inAppTitle == null || m_inAppTitle.equals("")) ? getDescription() : m_inAppTitle;
        // The coordinates are integers divided by 1000000f, so 40500000 becomes 40.5. Each
        // parameter is appended with '&' directly after m_urlPrefix.
        screen.show(title, m_urlPrefix + "&latitude=" + (location.m_latitude / 1000000f) + "&longitude=" + (location.m_longitude / 1000000f) + "&lang=" + m_lang);
        return false;
    }

    /**
     * Gets current location provided with GPS, if not available - gets map center location
     * @return the current location
     */
    protected Location getCurrentLocation() {

        Location location = null;
        
        // A GPS fix is requested only while navigating and not in pedestrian mode; a null packet
        // from getValidPosition(30000) leaves location null.
        if (((Polaris) m_app).m_navEngine.isNavigating() && !((Polaris) m_app).m_navEngine.isPedestrian())
        {
            GPSPacket packet = ((Polaris) m_app).m_posEngine.getValidPosition(30000);
            if (packet != null) 
            {
                location = new Location(packet);
            }
        }
        // Every case without a fix, including pedestrian navigation, uses the map center.
        if (location == null)
        {
            location = ((Polaris) m_app).getMapCenter();
        }
        
        return location;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getAnchor()
     */
    public int getAnchor() {
        return 0;
    }


    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDescription()
     */
    public String getDescription() {
        return m_desc;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getFocusedImage()
     */
    public Image getFocusedImage() {
        return m_imageFocus;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDisabledImage()
     */
    public Image getDisabledImage() {
        return m_imageNonFocus;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getSelectionFrames()
     */
    public Vector getSelectionFrames() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getTooltip ()
     */
    public String getTooltip() {
        return null;
    }
}
