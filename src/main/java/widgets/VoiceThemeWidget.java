/*
 * A launcher widget that starts the voice-theme purchase flow. init reads the image prefix and
 * description from the properties. It enables the widget only when the app reports drive
 * permissions. execute checks whether navigation is running: if so, it asks for confirmation
 * through a two-command dialog whose answer returns to actionPerformed; otherwise it goes straight
 * to openVoiceThemeScreen, which stops navigation and opens either the Wi-Fi purchase login screen
 * or the packages screen.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;
import java.util.Vector;

public class VoiceThemeWidget extends Widget implements ActionListener {

	public int getAnchor() {
		return 10;
	}

	public String getDescription() {
		return m_desc;
	}
	
    public String getTooltip() {
        return null;
    }
	
	public Image getFocusedImage() {
		// The image is loaded on each call from the IMAGE prefix stored by init, not cached.
		return Images.getImage(m_imgPath + ".png", true);
	}

	public Image getDisabledImage() {
		return Images.NULL_IMAGE;
	}

	public Vector getSelectionFrames() {
		return null;
	}
	
	public boolean init(Object app, Hashtable properties) {
		m_imgPath = (String)properties.get("IMAGE");
		m_desc = (String)properties.get("DESC");
		
		// The result depends only on drive permissions, so the widget can be enabled even when
		// IMAGE or DESC were absent and the fields stay null.
		return Polaris.hasDrivePermissions();
	}
	
	public boolean execute() {
        if(Polaris.getInstance().m_navEngine.isNavigating())
        {
            showStopNavDialog();
        }
        else
        {
            openVoiceThemeScreen();
        }
		return false;
	}
	
	
    public void showStopNavDialog() {
        // Ids 1 and 2 are the values actionPerformed compares against, so they must stay in step
        // with it.
        Command posCommand = new Command(Translator.getText(330), 1);
        Command negCommand = new Command(Translator.getText(1238), 2);        
        
        TMDialog dialog = new TMDialog(Translator.getText(1907), posCommand, negCommand);

        dialog.setCommandListener(this);
        dialog.dayModeChanged(getIsDayMode());
        dialog.show();
    }


    public void actionPerformed(ActionEvent evt) {
        // Id 2 only closes the dialog and leaves navigation running; id 1 closes it and continues
        // to the screen, which stops navigation; any other id is ignored.
        if (evt.getCommand().getId() == 2) {
            ScreenManager.disposeDialog();
        } else if (evt.getCommand().getId() == 1) {
            ScreenManager.disposeDialog();
            openVoiceThemeScreen();
        }
    }

    
    private void openVoiceThemeScreen()
    {       
    	Polaris app = Polaris.getInstance();
        // Navigation is stopped before either screen opens, whichever branch follows.
        app.stopNavigateConfirmed(true);
        // The login screen is used only when all three hold: the device is on Wi-Fi, the
        // customization flag is set, and server parameter 32 is either absent or equal to "true";
        // for example, on Wi-Fi with the flag set and parameter 32 equal to "false", the packages
        // screen opens instead.
        if (Polaris.getInstance().m_sysServices.isUsingWiFi() &&
                IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") &&
                (!Params.isServerParamExist((short) 32) || (Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true")))
           )
        {
            // Both screens receive the same arguments (0, 1, true).
            WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen(0, (byte) 1, true);
            loginScreen.show();
        }
        else
        {
        	app.openPackagesScreen(0, (byte) 1, true);
        }
    }
    
	
	
	private String m_imgPath = null;
	private String m_desc = null;
}
