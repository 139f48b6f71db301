/*
 * Implements a widget that offers an upgrade or package purchase when the provider permission
 * check fails, or always when ALWAYS_SHOW is set. init reads its flags, delegates the teaser
 * fields to initTeaserProperties and decides whether the widget is used. execute shows the
 * confirmation dialog built in TeaserWidget, or skips it, and that dialog's command ids 1 and 2
 * come back through actionPerformed. Confirming runs onTeaserYes, which can send a report, stops
 * navigation and picks one of three purchase paths.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.handlers.LoginHandler;
import inca.app.resources.IncaResourceManager;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Hashtable;
import java.util.Vector;

/* class handle simple widget with more properties :
 *    	SHOW_TEASER=(true|false)
 *      TEASER_TEXT=(null|"TEXT")
 *      PROVIDER_ID=(null|"ID")
 *      PROVIDER_PERMISSIONS_EXISTS=(true|false)
 *		DESC=("TEXT")
 *		PACKAGE_DETAILS=(true|false)                      
 *		SELECTED_PACKAGES=(null|"ID")
 */
public class TeaserSimpleWidget extends TeaserWidget implements ActionListener
{

    private String m_description = null;
    private String m_imgPrefix;
    private Image m_imageFocus;
    private Image m_imageNonFocus;
    /**
     * Chooses between the two default confirmation texts in execute and sets the report's
     * parameter 2.
     */
    private boolean m_isInCar = false;
    private boolean m_alwaysShow;
    private Polaris m_app = null;
    /**
     * Cleared by NO_PACKAGES=true. That switches execute to text 392 and a dialog without yes/no
     * commands or a command listener.
     */
    private boolean m_isPackageTeaser = true;
    /**
     * Set by SEND_REPORT; enables a report on both confirm and decline.
     */
    private boolean m_sendAudit = false;
    /**
     * With SKIP_CONFIRMATION_DIALOG=true, execute runs the confirm path directly.
     */
    private boolean m_skipTeaserDialog = false;

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getAnchor()
     */
    public int getAnchor()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDescription()
     */
    public String getDescription()
    {
        return m_description;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDisabledImage()
     */
    public Image getDisabledImage()
    {
        return m_imageNonFocus;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getFocusedImage()
     */
    public Image getFocusedImage()
    {
        return m_imageFocus;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getSelectionFrames()
     */
    public Vector getSelectionFrames()
    {
        return Widget.createImagesVector(this, m_imgPrefix); 
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getTooltip()
     */
    public String getTooltip()
    {
        return null;
    }

    private boolean isTrueProp(String prop)
    {
        // Only the exact lowercase "true" counts; null, "", "TRUE" or "yes" all give false.
        return (prop != null && prop.length() > 0 && prop.equals("true"));
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
     */
    public boolean init(Object app, Hashtable properties)
    {
        m_app = (Polaris)app;
        boolean ret = false;
        try
        {
            m_description = (String)properties.get("DESC");
            m_imgPrefix = (String)properties.get("IMAGE");

            // Without IMAGE, both images stay null.
            if (m_imgPrefix != null)
            {
                m_imageFocus = getImage(m_imgPrefix + ".png", true);
                m_imageNonFocus = Images.NULL_IMAGE;
            }

            m_isInCar = isTrueProp((String)properties.get("IN_CAR"));

            m_isPackageTeaser = !isTrueProp((String)properties.get("NO_PACKAGES"));

            m_sendAudit = isTrueProp((String)properties.get("SEND_REPORT"));

            m_skipTeaserDialog = isTrueProp((String)properties.get("SKIP_CONFIRMATION_DIALOG"));

            m_alwaysShow = isTrueProp((String)properties.get("ALWAYS_SHOW"));

            //search for all teaser params and save them
            initTeaserProperties(properties);

            // Returns true, so the widget is used, when ALWAYS_SHOW is set or the provider check
            // fails. With no PROVIDER_ID the check passes, so only ALWAYS_SHOW enables the widget.
            // Example: PROVIDER_ID "7" listed in the app permissions with
            // PROVIDER_PERMISSIONS_EXISTS absent passes, so the widget is rejected.
            if (m_alwaysShow)
                ret = true;
            else if (!checkProviderPermissions())
                ret = true;

        }
        catch (Exception e)
        {
            // Exceptions from parsing, such as a non-numeric single SELECTED_PACKAGES value,
            // reject the widget.
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#execute()
     */
    public boolean execute()
    {
        if (!m_skipTeaserDialog)
        {
            // Non-package teasers use text 392; package teasers use 752 in the car and 1380
            // otherwise. A non-empty TEASER_TEXT replaces all of them inside showTeaserDialog.
            String confirmText = m_isInCar ? Translator.getText(752) : Translator.getText(1380);
            showTeaserDialog(!m_isPackageTeaser ? Translator.getText(392) : confirmText, this, m_isPackageTeaser);
        }
        else
        {
            // With the dialog skipped, the confirm path runs at once and no decline report can be
            // sent.
            onTeaserYes();
        }
        return false;
    }

    private void sendTeaserReport(boolean confirmed)
    {
        // Each report carries the provider id under key 5000 and the confirmation as "1" or "0"
        // under key 1. Key 2 is "1" when not in the car.
        DynamicReport report = new DynamicReport(8, 0);

        report.addReportParam(5000, m_provider);
        report.addReportParam(1, String.valueOf(confirmed ? 1 : 0));
        report.addReportParam(2, String.valueOf(!m_isInCar ? 1 : 0));

        ReportingEngine.getInstance().addReport(report);
    }

    private void onTeaserYes()
    {
        if (m_sendAudit)
        {
            sendTeaserReport(true);
        }
        // An active navigation is stopped before any purchase flow opens.
        if (m_app.m_navEngine.isNavigating())
        {
            m_app.stopNavigateConfirmed(true);
        }
        // Selected packages take priority over the other two purchase paths, using the same
        // package-details rule as SearchWidget.execute.
        if (m_selectedPackages != null)
        {
            LoginHandler loginHandler = m_app.getLoginHandler();
            loginHandler.addExtraRequestParam((short) 50, m_selectedPackages);

            if (m_isSinglePackage && m_showPackageDetails)
            {
                Polaris.getInstance().openPackageDetailsScreen(m_packageId);
            }
            else
            {
                m_app.handleUpgradePackage(false, (byte) 0, "");
            }
        }
        else if (m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED")
                && (!Params.isServerParamExist((short) 32)
                        || Params.isServerParamExist((short) 32) && Params.getServerParam(
                                (short) 32).equals("true")))
        {
            // Reached only without selected packages, when the device uses Wi-Fi,
            // IS_WIFI_PURCHASE_ENABLED is true and server param 32 is missing or equals "true".
            // For example, param 32 set to "false" falls through to the provider upgrade below.
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
            loginScreen.show();
        }
        else
        {
            // Default path: an upgrade for m_provider, which is null when PROVIDER_ID is missing.
            m_app.handleUpgradePackage((byte) 1, m_provider);
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        Command cmd = evt.getCommand();
        if (cmd != null)
        {
            // Ids 1 and 2 are the positive and negative commands created in showTeaserDialog;
            // other ids are ignored.
            switch (cmd.getId())
            {
                case 1:
                    onTeaserYes();
                    break;
                // Declining only sends the report when enabled; nothing else happens.
                case 2:
                    if (m_sendAudit)
                    {
                        sendTeaserReport(false);
                    }
                    break;
            }
        }

    }

}
