/*
 * Collects a user name and password and hands them on before a purchase flow. The no-argument and
 * package-id constructors chain into the three-argument one, which stores the arguments for the
 * packages screen and builds the form through init, addElements and createScreen. actionPerformed
 * handles three command ids: 1011 goes back, 1012 checks and stores the credentials and then opens
 * the packages or details screen, and 1013 closes the error dialog. Commands it doesn't recognise
 * are left unconsumed.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.voicethemes.AvailableVoicesScreen;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;

public class WifiPurchaseLoginScreen extends BaseScreen implements ActionListener
{
    private Container m_centralComponent;
    /**
     * -1 means no specific package; any value up to 0 sends a login to the packages screen instead
     * of a details screen.
     */
    private int m_purchasePackageId = -1;
    private TMTextField m_userField = new TMTextField("");
    private TMTextField m_passField = new TMTextField("");
    /**
     * Kept so command 1013 can dispose the dialog shown for empty fields.
     */
    private TMDialog m_errDialog = null;
    /**
     * This and the next two fields are only passed unchanged to openPackagesScreen after a login.
     */
    private int packagesMask;
    private byte  voiceThemesReportsActionOrigin;
    private boolean  isAvailableVoicesScreen;
   

    public WifiPurchaseLoginScreen(final int packagesMask, final byte voiceThemesReportsActionOrigin, final boolean isAvailableVoicesScreen)
    {
        super(Polaris.m_app, 602);
        Container headerCont = new Container(new FlowLayout(Component.CENTER));

        this.packagesMask = packagesMask;
        this.voiceThemesReportsActionOrigin = voiceThemesReportsActionOrigin;
        this.isAvailableVoicesScreen = isAvailableVoicesScreen;

        setUIID("SettingScreen");
        headerCont.setUIID("SettingScreenHeader");
        setTitle("Login", true);
        init();
    }
    
    public WifiPurchaseLoginScreen(int packageId)
    {
       // The full constructor has already built the form; the package id is set afterwards because
       // it is read only when the login command fires.
       this();
       m_purchasePackageId = packageId;
    }

    public WifiPurchaseLoginScreen()
    {
        this(
                7,
                (byte) 3,
                false
        );
    }

    private void init()
    {
        // Scrolls vertically only; horizontal scrolling is turned off below.
        m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        setContentPane(m_centralComponent);
        setUIID("SettingScreen");
        m_centralComponent.setScrollable(true);
        m_centralComponent.setIsScrollVisible(true);
        m_centralComponent.setSmoothScrolling(true);
        m_centralComponent.setScrollableX(false);
        addElements();
    }

    private Component createScreen()
    {

        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        TMTextArea instruction = new TMTextArea(20);
        new TMLabel();

        boolean isLandscape;
        // Landscape when the full screen is wider than tall, e.g. 800x480, which selects the
        // landscape button style.
        if (Display.getInstance().getFullScreenHeight() < Display.getInstance().getFullScreenWidth())
            isLandscape = true;
        else
            isLandscape = false;

        String s;
        if (isLandscape)
            s = "SettingScreenBtn2Landscape";
        else
            s = "SettingScreenBtn2";

        Container userCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container passCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        TMLabel userLabel = new TMLabel(Translator.getText(436));
        TMLabel passLabel = new TMLabel(Translator.getText(596));

        // Command 1012 with this screen as listener, so a tap reaches case 1012 of
        // actionPerformed.
        ExTouchButton login = new ExTouchButton(new Command(null, 1012), this, s);
        instruction.setUIID("WifiPurchaseScreenLowerText");
        instruction.setText(Translator.getText(452));

        center.addComponent(instruction);

        userLabel.setUIID("WifiPurchaseScreenUpperText");
        userCont.addComponent(userLabel);
        userCont.addComponent(m_userField);

        passLabel.setUIID("WifiPurchaseScreenUpperText");
        passCont.addComponent(passLabel);
        passCont.addComponent(m_passField);

        center.addComponent(userCont);
        center.addComponent(passCont);


        login.setText(2, Translator.getText(1108), 1, 4);
        center.addComponent(login);

        return center;
    }
    
    private void addElements()
    {
        m_centralComponent.addComponent(createScreen());
    }

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// An event already consumed elsewhere is ignored.
		if( !evt.isConsumed())
		{
			final int cmdId = evt.getCommand().getId();
			switch( cmdId)
			{
			    case 1011:
	            {
	                setIsBack(true);
	                // After the pop, if the screen now on top has id 501 it is cast to MainScreen
	                // and its search control is updated.
	                ScreenManager.pop(true);
	                AScreen scrn = ScreenManager.current();
	                if (scrn != null)
	                {
	                    if (scrn.m_id == 501)
	                        ((MainScreen) scrn).hideSearchControl(false);
	                }
	                break;
	            }
			    case 1012:
			    {
			        final String user = m_userField.getText();
			        final String pass = m_passField.getText();
			        Hashtable wifiPurchase = new Hashtable();
			        IncaResourceManager.getInstance().getCustomization();
			        // If either field is empty, e.g. user "u1" and password "", an error dialog
			        // with dismiss command 1013 is shown and nothing is stored; the break still
			        // leads to the consume below.
			        if(user.length()==0 || pass.length()==0)
			        {
			            TMCommand dismissCmd = new TMCommand(Translator.getText(609), 1013);
			            m_errDialog = TMDialog.showPacked(Translator.getText(1446), null, dismissCmd);
			            break;
			        }
			        
			        // Both values are joined with "#", so "u1" and "p1" become "u1#p1" under the
			        // key WIFI_PURCHASE_CREDENTIALS.
			        wifiPurchase.put("WIFI_PURCHASE_CREDENTIALS",user+"#"+pass);
                    m_app.getLoginHandler().setWifiPurchaseCredentials(wifiPurchase);
                    AvailableVoicesScreen screen = (AvailableVoicesScreen) Polaris.getInstance().getScreen(589);
			        TMDialog.showPacked(Translator.getText(437), null, new Command(Translator.getText(609), 100079));

			        // No package id (0 or -1) opens the packages screen with the stored arguments;
			        // a positive id opens that package's details.
			        if (m_purchasePackageId <=0)
                        m_app.openPackagesScreen(packagesMask,voiceThemesReportsActionOrigin,isAvailableVoicesScreen);
			        else
			            m_app.openDetailsScreen(m_purchasePackageId);
			            
			        break;
			    }
			    
			    case 1013:
                {
                    // The dialog is disposed only if it exists and is still visible, and the
                    // reference is then cleared.
                    if (m_errDialog != null && m_errDialog.isVisible())
                    {
                        m_errDialog.dispose();
                        m_errDialog = null;
                    }
                    
                    break;
                }
			    
			    default:
			        // Returns before the consume, so other listeners can still handle unknown
			        // commands.
			        return;
			}
			// Reached by every handled command, including the empty-field error path.
			evt.consume();
		}
	}
}
