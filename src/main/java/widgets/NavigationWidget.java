/*
 * Widget that, when executed, shows the route-planner location chooser screen that the application
 * holds under id 560. init stores the app and reads DESC and IMAGE_PREFIX from the properties; the
 * one loaded image serves as both the focused and the disabled image.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen;

import java.util.Hashtable;
import java.util.Vector;

public class NavigationWidget extends Widget {

    private String          m_imgPrefix;
    private Image           m_image;
    private String          m_desc;
    Object                  m_app;
    Hashtable               m_properties;

    /**
     * Must run before execute or the getters. If IMAGE_PREFIX is missing, string concatenation
     * turns the path into "null.png".
     */
    public boolean init(Object app, Hashtable properties) {
        m_closeCarousel = 1;
        m_properties = properties;
        m_app = app;
        m_desc = (String) properties.get("DESC");
        m_imgPrefix = (String) properties.get("IMAGE_PREFIX");
        m_image = Images.getImage(m_imgPrefix+".png",true);
        return true;
    }

    /**
     * Throws ClassCastException if init got an app that is not a Polaris, or if screen 560 is not
     * a RoutePlannerChooseLocationScreen.
     */
    public boolean execute() {
        ((RoutePlannerChooseLocationScreen)((Polaris)m_app).getScreen(560)).show(true, (byte) 0, 2);
        return false;
    }

    public String getDescription() {
        return m_desc;
    }

    public Image getFocusedImage() {
        return m_image;
    }

    public Image getDisabledImage() {
        return m_image;
    }

    public int getAnchor() {
        return 0;
    }

    public Vector getSelectionFrames() {
        return null;
    }

    public String getTooltip() {
        return null;
    }
}
