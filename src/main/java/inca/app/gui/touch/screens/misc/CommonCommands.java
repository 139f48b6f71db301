/*
 * Routes shared menu and dialog command ids to app-level actions: returning to the main screen,
 * opening listed screens, exit and phonebook prompts, help, store and account pages, and starting
 * or stopping quick navigation. A single instance is made by initializeCommands, which also stores
 * the app that every handler uses. Its actionPerformed passes the command id to one static switch
 * and consumes the event only when the switch recognises the id. The exit and phonebook prompts
 * build dialogs whose positive commands carry ids this same switch handles.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.util.Logger;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.resources.IncaResourceManager;

public class CommonCommands implements ActionListener
{
	public static Polaris m_app;
	
	/**
	 * Singleton; stays null until initializeCommands is called, so getInstance returns null before
	 * then.
	 */
	private static CommonCommands m_instance = null;
	
	
	
	/**
	 * Only the first call creates the instance and stores the app; later calls with another app
	 * are ignored, so m_app keeps the first one.
	 */
	public static void initializeCommands(Polaris app)
	{
		if (m_instance == null)
		{
			m_instance = new CommonCommands(); 
			m_app = app;
		}
	}
	
	public static CommonCommands getInstance()
	{
		return m_instance;
	}
	
	
	/**
	 * Before initialization m_app is null, so nothing is handled and the event is left unconsumed
	 * for other listeners.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (m_app != null && handleCommonCommand(event.getCommand().getId()))
			event.consume();
	}
	
	
	
	private static int m_quickNavigate = 0;
	
	
	/**
	 * Returns true when the id was handled and false for unknown ids, which is what lets
	 * actionPerformed decide whether to consume the event.
	 */
	private static boolean handleCommonCommand(final int cmdId)
	{
		switch (cmdId)
		{
			
			case 100059:
				{
					ScreenManager.pop(true);
					break;
				}
				
			case 100066:
			case 100067:
				{
					ScreenManager.pop(true);
					break;
				}
				
			// *** SWITCH APPLICATION
			case 100069:
				m_app.m_sysServices.switchApplication();
				break;
				
			// *** SWITCH TO MAP
			case 100070:
				{
					// Pops back to screen 501 and casts the new top screen to MainScreen before
					// hiding its search control.
					ScreenManager.popUntil(501, true);
					MainScreen scrn = (MainScreen)ScreenManager.current();
					scrn.hideSearchControl(true);
					if(!IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN"))
						scrn.setLastPinchedMapLoc();
					break;
				}

			// *** SWITCH TO WHERE TO VIEW
			case 100071:
				{
					ScreenManager.popUntil(501, true);
					MainScreen main = (MainScreen)ScreenManager.current();
					main.showWhereTo();
					break;
				}
			
			// *** SWITCH TO FAVORITES VIEW
			case 100072:
				// Does nothing when screen 552 is already on top; otherwise it pops toward 501,
				// and only when that pop succeeds is the top screen cast and its search control
				// changed after 552 is shown.
				if (ScreenManager.current().m_id != 552)
				{
					MainScreen mainScrn = null;
					if (ScreenManager.popUntil(501, false))
						mainScrn = (MainScreen)ScreenManager.current();
					((MyPlacesScreen)m_app.getScreen(552)).show(true);
					if (mainScrn!=null)
						mainScrn.hideSearchControl(false);
				}
				break;
				
			case 100073:
				// Same flow as the case above, but for screen 555.
				if (ScreenManager.current().m_id != 555)
				{
					MainScreen mainScrn = null;
					if (ScreenManager.popUntil(501, false))
						mainScrn = (MainScreen)ScreenManager.current();
					m_app.getScreen(555).show();
					if (mainScrn!=null)
						mainScrn.hideSearchControl(false);
				}
				break;
				
			case 100074:
				m_app.getScreen(513).show();
				break;
				
			case 100075:
				m_app.getScreen(550).show();
				break;
			
			// *** EXIT
			case 100076:
			    // The prompt's positive command carries id 100077, which the case below handles by
			    // closing the dialog and exiting immediately.
			    String appName = Translator.getText(878, "<appName>", Params.APP_NAME);
				Command exitImmediatelyCommand = new Command(Translator.getText(330),
						100077);
				Command noExitCommand = new Command(Translator.getText(1238));
				TMDialog exitDialog = new TMDialog(appName, exitImmediatelyCommand, noExitCommand);
				exitDialog.m_popupFocusPositive = false;
				exitDialog.showPacked();
                break;
			
			case 100077:
				ScreenManager.disposeDialog();
				m_app.exitImmediate(false);
				break;
				
			case 100078:
				ScreenManager.disposeDialog();
				m_app.m_sysServices.openNativeDialer();				
				break;
			
			case 100079:
				ScreenManager.disposeDialog();
				m_app.getLoginHandler().cancelPackagesRequest();				
			break;
				
			
			// *** MINIMIZE
			case 100080:
				m_app.m_sysServices.minimizeApplication();
				break;
				
			// *** OPEN MY ACCOUNT
			case 100081:
				// The account page opens only when the SHOW_MY_ACCOUNT_OPTION customization flag
				// is set; otherwise the id is still treated as handled.
				if(IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION")){
					Polaris.getInstance().openMyAccountStore(6, (byte)3);
				}
				break;
				
			case 100082:
				m_app.getScreen(549).show();
				break;
			
			// *** HELP
			case 100083:
				String urlLocation = ACommonCommands.getInstance().getHelpUrl();
				
				Logger.info("opening help: URL=" + urlLocation);
				m_app.makeInAppURLConnection(urlLocation, Translator.getText(1351),"" ,true,null, "", "");
				break;
				
			// *** SYNC WITH NATIVE ADDRESS BOOK
			case 100084:
				// Only when the native phonebook cannot be opened, a dialog offers command 100078;
				// the listener is set to this instance so that choice comes back here and opens
				// the native dialer.
				if (!m_app.m_sysServices.openNativePhonebook())
				{
					final String msg = Translator.getText(1212,"<app_name>",Params.APP_NAME);
					final Command callCommand = new Command(Translator.getText(330), 100078);
					final Command noCommand = new Command(Translator.getText(1238));
					final TMDialog dialog = new TMDialog(msg, callCommand, noCommand);
					dialog.setCommandListener(m_instance);
					dialog.show();
				}
				break;
				
			// *** OPEN STORE
			case 100085:
				if(IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_STORE_OPTION")){
					Polaris.getInstance().openMyAccountStore(7, (byte)3);
				}
				break;
				
			case 100101:
				m_app.getScreen(570).show();
				break;
				
			// *** OPEN HOME SCREEN
			case 100103:
				{
					ScreenManager.popUntil(501, true);
					MainScreen main = (MainScreen)ScreenManager.current();
					main.openHomeScreen();
					break;
				}
	
			// *** QUICK NAVIGATION: open the home screen, or stop an active navigation
			case 100104:
				// With no active navigation, pops to 501 and opens the home screen, with a null
				// check on the result; with navigation active, stops the navigation flow, passing
				// the current day-mode setting.
				if(!m_app.m_navigationIsActive)
				{
					if (ScreenManager.popUntil(501, true)){
						MainScreen main = (MainScreen)ScreenManager.current();
						if(main!=null)
							main.openHomeScreen();
					}
					break;
				}
				m_app.stopNavFlow(TMLookAndFeel.getInstance().isDayMode());
				break;
				
			default:
				return false;
		}
		
		return true;
	}
}
