package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Params;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This Widget is responsible for opening wifi purchase screen or upgrade package server request.
 */
public class PremiumWidget extends Widget {
    
    /** Description of the widget */
    private String  m_description;
    /** String image id of the selected image */
    private String  m_imageFocus;
    /** String image id of the non focused image */
    private String  m_imageNonFocus;
    /** the properties */
    private Hashtable m_prop;
    /** the app */
    private Polaris m_app = null;

    /** Current image prefix */
    private String m_imgPrefix;

    public int getAnchor() {
        return 0;
    }

    public String getDescription() {
        return m_description;
    }
    
    public String getTooltip() {
        return null;
    }

    public Image getFocusedImage() {
        // Loaded by name on every call, from the name built in init.
        return getImage(m_imageFocus, true);
    }

    public Image getDisabledImage() {
        return Images.NULL_IMAGE;
    }

    public Vector getSelectionFrames() {
        // Frames are built from the raw IMAGE prefix, not from the focused image name.
        return Widget.createImagesVector(this,m_imgPrefix);
    }
    
    /**
     * Getting all relevant information for this widget
     * @param app a pointer to the application.
     * @param properties the hash table that received from the menu item
     * @return boolean 
     */
    public boolean init(Object app, Hashtable properties) {
        m_app = (Polaris)app;
        m_prop = properties;

        boolean ret = true;
        // A null properties table throws here and makes init return false; a missing IMAGE does
        // not throw and only yields the name "null.png".
        try {
            m_description = (String) properties.get("DESC");
            m_imgPrefix = (String) properties.get("IMAGE");
            m_imageFocus = m_imgPrefix + ".png";
            m_imageNonFocus = m_imgPrefix + "_dis.png";
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Stops navigation if needed, then opens the wifi purchase screen
     * or sends an upgrade package request.
     * 
     * @return false
     */
    public boolean execute() {
        // Navigation is stopped before either purchase path runs.
        if (m_app.m_navEngine.isNavigating()) {
            m_app.stopNavigateConfirmed(true);
        }
        // The wifi screen needs WiFi, the IS_WIFI_PURCHASE_ENABLED customization and server param
        // 32 either absent or exactly "true"; any other value takes the upgrade path.
        if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) ||
                (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true")))){
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
            loginScreen.show();
        }else{
            m_app.handleUpgradePackage((byte) 0, "");
        }
        return false;
    }
}
