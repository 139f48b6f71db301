/*
 * Offers the report action as a carousel widget, accepted only when UGC is enabled and the
 * incidents resource has the current provider. Its image comes from the theme extension named
 * after that provider, or from the "IMAGE" property when that fails. The disabled image is always
 * the empty placeholder. execute forwards command 1067 to the screen and returns false.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.Widget;

import inca.app.resources.IncaResourceManager;
import inca.app.resources.RouteIncidents;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class UgcReportWidget extends Widget {

    private Image m_imageFocus;
    private Image m_imageNonFocus;
    private String m_imgPrefix;
    private String m_description = null;

    @Override
    public int getAnchor() {
        return 0;
    }

    @Override
    public String getDescription() {
        return m_description;
    }

    @Override
    public Image getDisabledImage() {
        return m_imageNonFocus;
    }

    @Override
    public Image getFocusedImage() {
        return m_imageFocus;
    }

    @Override
    public Vector getSelectionFrames() {
        return Widget.createImagesVector(this, m_imgPrefix);
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public boolean init(Object app, Hashtable properties) {
        boolean result = true;
        RouteIncidents incidents = IncaResourceManager.getInstance().getIncidents();
        // A missing provider makes init return false, but the images and description are still
        // loaded.
        if (!AppSettings.V_hasUgc || incidents == null || !incidents.isProviderExist(AppSettings.V_ugcCurrentProvider)) {
            result = false;
        }
        // Set whatever the result of the checks above.
        m_closeCarousel = 2;
        // Any exception here, such as a property of the wrong type, makes init return false.
        try {
            this.m_description = (String) properties.get("DESC");//$NON-NLS-1$
            if (!loadProviderImage()) {
                m_imgPrefix = (String) properties.get("IMAGE");//$NON-NLS-1$
                m_imageFocus = ResourceFiles.getImage(m_imgPrefix + ".png", true, 0); //$NON-NLS-1$
                m_imageNonFocus = Images.NULL_IMAGE;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false when the theme has no entry for the provider or its image loads as null or the
     * placeholder, and init then uses the property-based image instead.
     */
    private boolean loadProviderImage() {
        boolean valid = true;

        m_imgPrefix = UIManager.getInstance().getExtensionTxt("UgcReportScreen_" + AppSettings.V_ugcCurrentProvider, null); //$NON-NLS-1$

        if (m_imgPrefix != null) {
            m_imageFocus = ResourceFiles.getImage(m_imgPrefix + ".png", true, 0); //$NON-NLS-1$
            m_imageNonFocus = Images.NULL_IMAGE;
        }
        if (m_imgPrefix == null || m_imageFocus == null || m_imageFocus == Images.NULL_IMAGE) {
            valid = false;
        }

        return valid;
    }

    @Override
    public boolean execute() {
        // opens the report as the navigation screen's report button (command 1067) does
        m_screen.actionPerformed(new ActionEvent(new Command("", 1067), 0));
        return false;
    }

}
