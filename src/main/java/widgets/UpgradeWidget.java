package widgets;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Upgrade widget that asks the user to confirm installing an upgrade, then downloads and installs it from the
 * configured link.
 */
public class UpgradeWidget extends Widget implements ActionListener {

    /** Image for focused mode */
    private Image m_imageFocus;

    /** Image for unfocused mode */
    private Image m_imageNonFocus;

    /** Image widget prefix */
    private String m_imgPrefix;

    /** Description widget text */
    private String m_desc;

    /** Main controller reference */
    private Polaris m_app;

    /** Upgrade link members */
    private String m_link;

    /*************************************************************************************************************
     ** Widget implementation
     *************************************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
     */
    @Override
    public boolean init(Object app, Hashtable properties) {
        // No property is checked. A missing IMAGE gives the path "null.png", and a missing LINK
        // leaves m_link null for the download.
        this.m_app = (Polaris) app;
        this.m_desc = (String) properties.get("DESC");//$NON-NLS-1$
        this.m_imgPrefix = (String) properties.get("IMAGE");//$NON-NLS-1$
        // Focused and disabled states load the same image.
        this.m_imageFocus = getImage(m_imgPrefix + ".png", true);//$NON-NLS-1$
        this.m_imageNonFocus = getImage(m_imgPrefix + ".png", true);//$NON-NLS-1$
        this.m_link = (String) properties.get("LINK");//$NON-NLS-1$
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.welrevia.dalranor.Widget#execute()
     */
    @Override
    public boolean execute() {
        // The upgrade only starts from the dialog's yes command. Execute itself always returns
        // false.
        showInstallDialog();
        return false;
    }

    @Override
    public int getAnchor() {
        return 0;
    }

    @Override
    public String getDescription() {
        return m_desc;
    }

    @Override
    public Image getFocusedImage() {
        return m_imageFocus;
    }

    @Override
    public Image getDisabledImage() {
        return m_imageNonFocus;
    }

    @Override
    public Vector getSelectionFrames() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    /*************************************************************************************************************
     ** Dialog implementation
     *************************************************************************************************************/

    /**
     * Show dialog box asking user to confirm installing the upgrade
     */
    private void showInstallDialog() {
        String txt = Translator.getText(1900);
        Command noCmd = new Command(Translator.getText(1444));
        // Only the yes command carries id 1 and this widget as listener. The no command has
        // neither, so declining never reaches the download.
        TMCommand yesCmd = new TMCommand(Translator.getText(1247), 1, this);
        TMDialog dlg = new TMDialog(txt, yesCmd, noCmd);
        dlg.showPacked();

        // reset active widget
        m_screen.setWidget(null);
        if (m_screen.getCarousel() != null) {
            m_screen.getCarousel().setOpenedWidget(null);
        }
    }

    /*************************************************************************************************************
     ** ActionListener implementation
     *************************************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        Command cmd = evt.getCommand();
        // Ids other than 1 are ignored.
        switch (cmd.getId()) {
        case 1: {
            // download&install
            m_app.m_sysServices.downloadAndInstallUpgrade(m_link);
            break;
        }
        }

    }
}
