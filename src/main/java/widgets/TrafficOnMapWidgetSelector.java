/*
 * Carousel selector that jumps to the traffic-on-map widget on the main screen, or shows a
 * template screen when traffic is not permitted. Its description, images, target widget id and
 * templates all come from the properties passed to init.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;

import inca.app.Polaris;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.misc.SimpleDynamicTemplateScreen;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficOnMapWidgetSelector extends TeaserSimpleWidget {

    Object m_app;
    private Image m_imageFocus;
    private Image m_imageNonFocus; 
    private String m_desc;
    private String m_imgPrefix;
    String m_trafficOnMapWidgetId;
    Hashtable m_properties;

	/**
	 * Setup runs only if the superclass init succeeds, and that result is returned. The focused
	 * image is IMAGE_PREFIX plus ".png", so prefix "a/b" loads "a/b.png".
	 */
	public boolean init(Object app, Hashtable properties) {
		boolean ret = false;
		if (super.init(app, properties)) {
		    m_closeCarousel = 1;
		    m_properties = properties;
		    m_app = app;
            m_desc = (String)properties.get("DESC");
            m_imgPrefix = (String)properties.get("IMAGE_PREFIX");
            m_imageFocus = Images.getImage(m_imgPrefix + ".png", true);
            m_imageNonFocus = Images.NULL_IMAGE;
            m_trafficOnMapWidgetId = (String)properties.get("TRAFFIC_ON_MAP_WIDGET_ID");
            ret = true;
		}
		return ret;
	}

	public boolean execute() {
	    // With permission, screen 501 selects the widget named by TRAFFIC_ON_MAP_WIDGET_ID and
	    // passes the inverse of the traffic setting. Otherwise screen 598 gets the portrait and
	    // landscape templates and the whole property table.
	    if (AppSettings.V_trafficPermit) {
	        ((MainScreen)((Polaris)m_app).getScreen(501)).showAndSelectWidget(m_trafficOnMapWidgetId, !AppSettings.s_showTraffic);
	    } else {
	        SimpleDynamicTemplateScreen myScreen = (SimpleDynamicTemplateScreen)((Polaris)m_app).getScreen(598);
	        myScreen.initialize((String)m_properties.get("TEMPLATE_PORTRAIT"), (String)m_properties.get("TEMPLATE_LANDSCAPE") , m_properties);
	        myScreen.show();
	    }
	    return false;
	}

	public String getDescription() {
		return m_desc;
	}

	public Image getFocusedImage() {
		return m_imageFocus;
	}

	public Image getDisabledImage() {
		return m_imageNonFocus;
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
