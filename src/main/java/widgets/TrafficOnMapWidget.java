/*
 * Map widget that toggles traffic on an AMapScreen when both traffic permit flags are set, and
 * otherwise leads into buying access. Without permission, execute either shows a teaser dialog
 * that reports back to actionPerformed, or calls openTrafficScreen directly. That method picks
 * between a selected-package flow, a WiFi purchase login and a generic upgrade call.
 */
package widgets;

import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.handlers.LoginHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficOnMapWidget extends TeaserWidget implements ActionListener {

    private Polaris m_app;

    public int getAnchor() {
		return 0;
	}

	public String getDescription() {
		return Translator.getText(645);
	}

	public Image getDisabledImage() {
		return null;
	}

	public Image getFocusedImage() {		
        String imgPrefix = "/i/carousel/carousel_common/traffic_cicon";
        return getImage(imgPrefix + ".png", true);		
	}

    /**
     * True only when both permit flags are set and traffic is currently shown.
     */
    public boolean paintCloser() {
        return (AppSettings.V_trafficPermit && AppSettings.V_trafficOnMapPermit) ?
               AppSettings.s_showTraffic : false;
    }

	public Vector getSelectionFrames() {
		return null;
	}

	public String getTooltip() {
		return null;
	}

	/**
	 * The app reference is stored before the screen check, but only map screens load teaser
	 * properties and report success.
	 */
	public boolean init(Object app, Hashtable properties) {
		m_app = (Polaris)app;
        if (m_screen instanceof AMapScreen) {
            initTeaserProperties(properties);
            return true;
        } else {
            return false;
        }
	}

	/**
	 * The toggle passes the negation of the current setting; screens other than the map only
	 * repaint, and false is returned in every case.
	 */
	public boolean execute() {
	    if (m_screen instanceof AMapScreen) {
	        if (AppSettings.V_trafficPermit && AppSettings.V_trafficOnMapPermit) {
                ((AMapScreen)m_screen).onToggleTraffic(!AppSettings.s_showTraffic);
	        } else {
	            if (m_showTeaser) {
                    showTeaserDialog(Translator.getText(917), this);
	            } else {
	                openTrafficScreen();
	            }
	        }
	    }
	    m_screen.repaint();
		return false;
	}
	
    public void onHide() {
        if (m_screen instanceof AMapScreen) {
           ((AMapScreen)m_screen).onToggleTraffic(false);
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent evt) {
        Command command = evt.getCommand();
        if (command != null) {
            final int cmdId = command.getId();
            // Only command id 1 acts, and any other id or a null command is ignored.
            if (cmdId == 1) {
                openTrafficScreen();
            }
        }
    }

    private void openTrafficScreen() {
        // Selected packages are attached to the login handler as extra request parameter 50 before
        // opening details for a single package or starting a generic upgrade.
        if (m_selectedPackages != null) {
            LoginHandler loginHandler = m_app.getLoginHandler();
                
            loginHandler.addExtraRequestParam((short)50, m_selectedPackages);
    
            if (m_isSinglePackage && m_showPackageDetails) {
                Polaris.getInstance().openPackageDetailsScreen(m_packageId);
            } else {
                m_app.handleUpgradePackage(false, (byte)0, "");
            }
        } else {
            // WiFi purchase needs a WiFi connection and the customization flag, and server
            // parameter 32 then gates it; when it passes, the method returns early.
            if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED")) {
                if (!Params.isServerParamExist((short)32) || // a missing parameter is treated as "true"
                    (Params.isServerParamExist((short)32) && Params.getServerParam((short)32).equals("true"))) {
                    WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
                    loginScreen.show();
                    return;    
                }
            }
    
            // Reached when the WiFi branch is skipped or parameter 32 is present with a value
            // other than "true".
            m_app.handleUpgradePackage((byte)1, m_provider);
        }
    }
}
