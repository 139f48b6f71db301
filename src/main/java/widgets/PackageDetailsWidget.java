/*
 * Widget whose execute picks one of three actions. It opens the account store when SHOW_VOICES is
 * "true". It opens one package's details screen when the teaser settings describe a single package
 * with details enabled. Otherwise it passes the selected packages to the login handler and starts
 * a package upgrade. init first loads the teaser settings through the superclass, then its own
 * DESC, IMAGE_PREFIX and SHOW_VOICES entries.
 */
package widgets;

import com.sun.lwuit.Image;

import inca.app.Polaris;
import inca.app.handlers.LoginHandler;

import java.util.Hashtable;
import java.util.Vector;

public class PackageDetailsWidget extends TeaserWidget {

    private String m_imgPrefix;
    private Image m_image;
    private String m_desc;
    Polaris m_app;
    Hashtable m_properties;
    private boolean m_showVoices;

    public boolean init(Object app, Hashtable properties) {
        super.initTeaserProperties(properties);
        m_properties = properties;
        m_desc = (String) properties.get("DESC");
        m_imgPrefix = (String) properties.get("IMAGE_PREFIX");
        m_image = getImage(m_imgPrefix+".png",true);
        m_app = (Polaris)app;
        String showVoices = (String)properties.get("SHOW_VOICES");
        // Only the exact lowercase "true" enables the account-store path; a missing entry, "TRUE"
        // or "yes" all give false.
        m_showVoices = (showVoices != null) && (showVoices.equals("true"));
        return true;
    }

    /**
     * Branches are tested in order, so a true SHOW_VOICES wins even for a single package with
     * details enabled.
     */
    public boolean execute() {
        if(m_showVoices){
            Polaris.getInstance().openMyAccountStore(5, (byte) 3);
        }
        else if (m_isSinglePackage && m_showPackageDetails) {
            Polaris.getInstance().openPackageDetailsScreen(m_packageId);
        } else {
            
            LoginHandler loginHandler = m_app.getLoginHandler();
            // The selected packages are added as parameter 50 before handleUpgradePackage is
            // called.
            loginHandler.addExtraRequestParam((short) 50, m_selectedPackages);
            m_app.handleUpgradePackage(false, (byte) 0, "");
        }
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
