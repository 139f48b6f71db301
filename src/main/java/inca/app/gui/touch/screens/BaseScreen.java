/*
 * Base for touch screens that adds app-wide behaviour on top of ScreenTouch. Pointer, key, show
 * and resize events first report user activity to the app's activity monitor and then go to the
 * superclass. Showing the screen, dialogs and popups sends numeric menu actions through the system
 * services, and which action is sent depends on whether a dialog or popup is up. Volume and mute
 * keys are handled here for all screens, and unconsumed commands fall through to the shared
 * CommonCommands handler. Screen types that report one get an advertising banner, and headers can
 * get a home button.
 */
package inca.app.gui.touch.screens;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dalranor.Banner;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.shared.locations.AdvertiseBanner;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.advertise.AdvertiseData;

/** Base screen class. Implements common behaviours. */
public class BaseScreen extends ScreenTouch 
{
	/**
	 * Static, so the mute state is shared by all screens and toggles from whichever screen
	 * receives the mute key.
	 */
	private static boolean muteOn = false;
	
	public Polaris	m_app;
	
	protected ExTouchButton m_backToHomeBtn = null;
	/**
	 * Subclasses can set this false before setHeader to keep the home button out of their header.
	 */
	protected boolean       m_bAddBackToHomeCommand = true;
	
	/** Public constructor. */
	public BaseScreen(Polaris app, int windowID)
	{
		super(windowID);
		
		m_app = app;
	}

	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#notifyKeyEvent(int, int)
	 */
	protected void notifyKeyEvent(int eventID, int keyCode) {
		// Only event id 0 is acted on; other event ids for these keys are ignored.
		if (eventID == 0) {
			// Handle volume keys here for each window
			if (keyCode == TM_VOLUME_UP_KEY) {
				int volume = m_app.getVolumeLevel();
				// Steps by 20 and caps at 100, so 90 becomes 110 and is clamped to 100; the stored
				// byte setting is then flagged for saving.
				volume += 20;
				if (volume > 100) {
					volume = 100;
				}
				m_app.setVolumeLevel(volume);
				AppSettings.s_soundVolume = (byte)volume;
				AppSettings.m_bNeedSave = true;
				
			} else if (keyCode == TM_VOLUME_DOWN_KEY) {
				int volume = m_app.getVolumeLevel();
				volume -= 20;
				// This key never takes the volume below 20, so 30 minus 20 gives 10, which is
				// raised to 20; values written by these keys therefore stay between 20 and 100.
				if (volume < 20) {
					volume = 20;
				}
				m_app.setVolumeLevel(volume);
				AppSettings.s_soundVolume = (byte)volume;
				AppSettings.m_bNeedSave = true;
			} else if (keyCode == TM_MUTE_KEY) {
				// Mute toggles without changing the stored volume level.
				muteOn = !muteOn;
				m_app.muteSound(muteOn);
			}
		}
	}

	/** Returns an instance of {@linkplain ISysServices}. */
	@Override
	protected ISysServices sysServices() {
		// Checks m_app for null, whereas the other methods here dereference m_app directly.
		return (m_app != null) ? m_app.m_sysServices : null;
	}
	
	/**
	 * Used by child classes to call the super class
	 * in order to perform common actions.
	 */
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		// Commands the superclass leaves unconsumed go to the shared CommonCommands handler; a
		// subclass that consumes an event first stops this.
		if (!evt.isConsumed()) {
			CommonCommands.getInstance().actionPerformed(evt);
		}
	}
	
	/** Called when the screen is shown. */
	public void onShowScreen() {
		// The banner check runs before the menu action and the superclass call; show() also runs
		// the check after showing.
		checkAdvBanner();

		// Sends 1004 when a dialog is displayed and 1003 otherwise, the same codes sent when
		// dialogs and popups appear and go away.
		if (ScreenManager.isDialogDisplayed()) {
			m_app.m_sysServices.doMenuAction(1004);
		} else {
			m_app.m_sysServices.doMenuAction(1003);
		}

		super.onShowScreen();
	}

	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#show()
	 */
	public void show() {
		super.show();
		
		checkAdvBanner();
	}

	/**
	 * Shows an advertise banner if this screen type has one.
	 */
	public void checkAdvBanner() {
		byte bannerScreenType = getBannerAdvertiseScreenType();
		if (bannerScreenType != 0) {
			try {
				// Reached only for a non-zero screen type; null data means no banner and no
				// impression report this time.
				AdvertiseData data = m_app.m_advertiseEngine.getAdvertiseData(this, bannerScreenType);
				if (data != null) {
					AdvertiseBanner comp = new AdvertiseBanner(data, m_app);
					// The hide timeout is multiplied by 1000, so a value of 5 is passed as 5000.
					Banner b = new Banner(this, comp, data.m_hideAdvertiseTimeout * 1000, true, true);					
					showBanner(b);

					// send impression report
					AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(data.m_relevantLocationsList, AdvertisingReportsHandler.AD_ACTION_IMPRESSION);
				}
			} catch (Exception e) {
				// Any failure while building or showing the banner is printed and swallowed, so
				// showing the screen continues.
				e.printStackTrace();
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#onPointerPressed(int, int)
	 */
	public void onPointerPressed(int x, int y) {
		m_app.m_activityMonitor.onUserEvent();
		super.onPointerPressed(x, y);
	}

	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#multiPointerPressed(int[], int[])
	 */
	public void multiPointerPressed(int[] x, int[] y) {
		m_app.m_activityMonitor.onUserEvent();
		super.multiPointerPressed(x, y);
	}

	public void pointerPressed(int[] x, int[] y) {
		m_app.m_activityMonitor.onUserEvent();
		boolean bDialogBgVal1 = false; 
		if (!bDialogBgVal1) {
			super.pointerPressed(x, y);
		}
	}

	public void pointerReleased(int[] x, int[] y) {
		boolean bDialogBgVal2 = false; 
		if (!bDialogBgVal2) {
			super.pointerReleased(x, y);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#keyPressed(int)
	 */
	public void keyPressed(int keyCode) {
		m_app.m_activityMonitor.onUserEvent();
		super.keyPressed(keyCode);
	}
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#showNotify()
	 */
	protected void showNotify() {
		m_app.m_activityMonitor.onUserEvent();
		super.showNotify();
	}

	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Container#sizeChanged(int, int)
	 */
	public void sizeChanged(int w, int h) {
		m_app.m_activityMonitor.onUserEvent();
		super.sizeChanged(w, h);
		// After the screen's own handling, the size change is also passed to the static app
		// instance.
		Polaris.m_app.sizeChanged(w, h);
	}
	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#addCommand(com.sun.lwuit.Command)
	 */
	public void addCommand(Command cmd) {
		// Commands named like translated text 534 are not added
		if(cmd != null && (cmd.getCommandName()==null || !cmd.getCommandName().equals(Translator.getText(534))) ) {
			// Null commands are never added, while a command with a null name is added.
			super.addCommand(cmd);
		}
	}
    
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#setNegativeCommand(com.sun.lwuit.Command)
	 */
	public void setNegativeCommand(Command cmd) {
		super.setNegativeCommand(cmd);
	}
    
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#setBackCommand(com.sun.lwuit.Command)
	 */
    public void setBackCommand(Command backCommand) 
    {
    	super.setBackCommand(backCommand);
    }
    
    /* (non-Javadoc)
     * @see com.welrevia.dalranor.ScreenTouch#onDialogShow()
     */
    public void onDialogShow() 
    {
    	super.onDialogShow();

    	// When a dialog is shown, 1002 then 1004 are sent after the superclass call; popups send
    	// the same pair, but before the superclass sets the popup.
    	m_app.m_sysServices.doMenuAction(1002);
		m_app.m_sysServices.doMenuAction(1004);
    }
    
    /* (non-Javadoc)
     * @see com.welrevia.dalranor.ScreenTouch#removeDialog()
     */
    public void removeDialog() 
    {
    	super.removeDialog();
		
    	// Removing a dialog or popup sends 1003 after the superclass has removed it.
    	m_app.m_sysServices.doMenuAction(1003);
    }
    
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#setPopup(com.sun.lwuit.Component)
	 */
	public void setPopup(Component popupComponent) {
    	m_app.m_sysServices.doMenuAction(1002);
		m_app.m_sysServices.doMenuAction(1004);
		super.setPopup(popupComponent);
	}
	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#removePopup()
	 */
	public void removePopup() {
		super.removePopup();
		m_app.m_sysServices.doMenuAction(1003);
	}

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.ScreenTouch#recordEvent(int[])
     */
    public final void recordEvent(int[] event)
	{
	}
	
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#onMakeMenu()
	 */
	public void onMakeMenu(){

		super.onMakeMenu();
	}
	
	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.ScreenTouch#onMenuCommand(int)
	 */
	public void onMenuCommand(int index) {
		super.onMenuCommand(index);
	}
    
	
	public void setHeader(Component headerComp, byte headerDecs, String headerShadowStyle){
		super.setHeader(headerComp, headerDecs, headerShadowStyle);
		// The home button is added only when the customization enables a home screen and this
		// screen allows it.
		if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN") && m_bAddBackToHomeCommand){
			// The button is created once per screen, with command id 100104 and an empty name, and
			// reused each time the header is set.
			if(m_backToHomeBtn == null){
				Command backToHomeCommand = new Command("", 100104);
				m_backToHomeBtn = new ExTouchButton(backToHomeCommand, this, "TopBarHomeBtn");
				m_backToHomeBtn.setRTL(false);
				m_backToHomeBtn.setContentFromStyle(3);
			}
			
			Header h = getHeader(false);
			if(h != null){
				Component center = h.getInternalComponent();
				// The button goes to the East of the header's internal component, and only when
				// that component is a Container; otherwise nothing is added.
				if(center != null && center instanceof Container){
					Container cont = (Container)center;
					// Removing the button from the header it was in before keeps it from appearing
					// twice when the header is set again.
					if (m_backToHomeBtn.getParent() != null)
						m_backToHomeBtn.getParent().removeComponent(m_backToHomeBtn);
					cont.addComponent("East", m_backToHomeBtn);
				}
			}
		}
	}
	
}
