/*
 * Builds menu commands from numeric ids and runs the shared actions behind them. A singleton
 * created once with the application object hands out commands from getCommandById. Most ids become
 * a GenericCommand, which keeps the location and an optional parameter table; others become a
 * GenericExtendedCommand. When a GenericCommand fires, it tries the navigation ids first, then the
 * common ids, then the touch-screen ids, and the first match consumes the event. Starting
 * navigation and building the help address both read and write state on the shared application
 * object.
 */
package inca.app.gui.shared.misc;

import bradavik.common.location.Location;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.gui.touch.screens.locations.LocationProcessedActionScreen;
import inca.app.gui.touch.screens.locations.SaveShareLocBubble;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.gui.touch.screens.navigation.ShowLocOnMapInNavScreen;
import inca.app.gui.touch.screens.planning.RoutePlannerScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;

public class ACommonCommands
{
	
	/**
	 * Application object shared by every command this factory creates; the nested commands reach
	 * it through their outer reference.
	 */
	private Polaris m_app;
		
	// Instance and Singleton like 
	private static ACommonCommands 	m_instance;	
		
	private ACommonCommands(Polaris app)
	{
		this.m_app = app;
	}
	
	/**
	 * Creates the singleton only on the first call; later calls keep the first application object
	 * and ignore the argument. getInstance returns null until this has run.
	 */
	public static final void initializeCommandsFactory( Polaris app)
	{
		if(m_instance==null)
		{
			m_instance = new ACommonCommands(app);
		}	
	}
	
	public static final ACommonCommands getInstance()
	{
		return m_instance;
	}
	
	public Polaris getApplication()
	{
		return m_app;
	}
	
	/**
	 * Shortcut with no name, icon, location or parameters, so ids whose name comes only from the
	 * caller get a null name.
	 */
	public TMCommand getCommandById(int commandId)
	{
		return getCommandById(commandId, null, null, null, null);
	}
	/**
	 * Passes no icon or location, so location-based ids built through this overload carry a null
	 * location.
	 */
	public TMCommand getCommandById(int commandId,String commandNameParam,Object genericParamsObject)
	{
		return getCommandById(commandId, commandNameParam, null, null, genericParamsObject);
	}
	
	//Create a command by a given command id
	public TMCommand getCommandById(int commandId,String commandNameParam,Image icon, Location location,Object genericParamsObject)
	{
		String actualCommandName = null;
		if(commandNameParam != null)
		{
	  		actualCommandName = commandNameParam;
		}
		TMCommand cmd = null;
		
		switch(commandId)
		{
			case 100001:
					actualCommandName = Translator.getText(781);;
					cmd = new GenericCommand(this, actualCommandName,icon, 100001);
					break;
			case 100002:
					actualCommandName = Translator.getText(774);
					cmd = new GenericCommand(this, actualCommandName,icon, 100002);
					break;
			case 100003:
					actualCommandName = Translator.getText(1841);
					cmd = new GenericCommand(this, actualCommandName,icon, 100003);
					break;
			case 100004:
					actualCommandName = Translator.getText(1351);
					cmd = new GenericCommand(this, actualCommandName,icon, 100004);
					break;
			case 100005:
					actualCommandName = Translator.getText(534);
					cmd = new GenericCommand(this, actualCommandName,icon, 100005);
					break;
			case 100006:
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(1664);
					}
					cmd = new GenericCommand(this, actualCommandName,icon, 100006, location);
					break;
			case 100007:
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(1568);
					}
					cmd = new GenericCommand(this, actualCommandName,icon, 100007, location);
					break;

			case 100008:

					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(774);
					}
					cmd = new GenericCommand(this, actualCommandName,icon, 100008, location);
					break;
								
			case 100009:
					actualCommandName = Translator.getText(1221);
					cmd = new GenericCommand(this, actualCommandName,icon, 100009);
					break;
					
			case 100010:
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(1841);
					}					
					cmd = new GenericCommand(this, actualCommandName,icon, 100010,location);
					break;
					
			case 100011:
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(1700);;
					}					
					cmd = new GenericCommand(this, actualCommandName,icon, 100011,location);
					break;	
			case 100012:
					cmd = new GenericCommand(this, actualCommandName,icon, 100012,location);
					break;
			case 100014:
						cmd = new GenericCommand(this, actualCommandName,icon, 100014,location);
						break;
						
			// Builds a plain TMCommand with the caller's name and id 100076 rather than the
			// requested id, so its action is not routed through GenericCommand.
			case 100016:
					cmd = new TMCommand(commandNameParam,100076);						
					break;						

			case 100017:
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(781);;
					}					
					cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100017,location,genericParamsObject);
					break;
			
			case 100018:
					if(actualCommandName == null)					
					{
						actualCommandName = Translator.getText(1251);;
					}
					cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100018,location,genericParamsObject);
					break;
			
			case 100019:
					if(actualCommandName == null)					
					{
						actualCommandName = Translator.getText(410);;
					}
					cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100019,location,genericParamsObject);
					break;
					
			case 100035:
					if(actualCommandName == null)
					{
						actualCommandName = "traffic alt"; 
					}
					cmd = new GenericCommand(this, actualCommandName,icon, 100035,location);
					break;
			
			// These three ids share one case and keep the requested id; their name comes only from
			// the caller and may be null.
			case (100037):
			case (100038):	
			case (100043):	
					cmd = new GenericCommand(this, actualCommandName,icon, commandId);
					break;
			
			case (100015):	
							cmd = new GenericCommand(this, actualCommandName,icon, 100015);
							break;
			
			// Both ids keep the requested id and take their name only from the caller; the
			// parameter object is passed through unchanged.
			case (100044):
			case (100045):	
					cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, commandId,location,genericParamsObject);
					break;
			
			case (100047):	
					if(actualCommandName == null)
					{
						actualCommandName = Translator.getText(410);
					}
					cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100047,location,genericParamsObject);
					break;

			case (100048):	
							if(actualCommandName == null)
							{
								actualCommandName = Translator.getText(410);
							}
							cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100048,location,genericParamsObject);
							break;
			case 100049:
				if(actualCommandName == null)
				{
					actualCommandName = Translator.getText(410);
				}
				cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100049,location,genericParamsObject);
				break;
			case 100050:
				if(actualCommandName == null)
				{
					actualCommandName = Translator.getText(410);
				}
				cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100050,location,genericParamsObject);
				break;
			case 100051:
				if(actualCommandName == null)
				{
					actualCommandName = Translator.getText(410);
				}
				cmd = new GenericExtendedCommand(m_app, actualCommandName,icon, 100051,location,genericParamsObject);
				break;
			case 100039:
			{
				//Only a hash table is accepted as the command's parameters
				Hashtable cmdHash = (genericParamsObject instanceof Hashtable) ? (Hashtable)genericParamsObject : null;
				// A parameter object that is not a Hashtable is dropped rather than rejected, so
				// the command gets no table and no location.
				cmd = new GenericCommand(this, actualCommandName,icon, commandId,null,cmdHash);
				break;
			}

					
		}
		
		return cmd;
	}
	
	//handle common navigation commands
	public boolean handleCommonNavCommands(int cmdId,ActionEvent evt,Location destination)
	{
		switch(cmdId)
		{
			case (100006):{
				handleDetailsLooping();			
				m_app.m_navType = 11;
				break;
			}
			case (100007):{
				handleDetailsLooping();			
				m_app.m_navType = 10;
				break;				
			}
			case 100035:
			{
				m_app.m_navType = 12;
				break;
			}	
			default: return false;
		}

		doStartNavigate(destination);
		return true;
	}
	

	/**
	 * The destination is set before the origin is reset to GPS and navigation is started. A
	 * non-null string from startNavigate is shown in a dialog; null shows nothing.
	 */
	public void doStartNavigate( Location loc)
	{
		m_app.m_locationRepository.setNewDestination(loc);
		m_app.m_locationRepository.setNewOriginToGPS();
			
		String startNavError = m_app.startNavigate();
		if(startNavError != null)
		{
			TMDialog.show(startNavError, false);
		}
	}
	
	/**
	 * Acts only when the top screen is an ADynamicTemplateScreen; any other top screen is left as
	 * it is.
	 */
	private void handleDetailsLooping()
	{
		AScreen aScreen = ScreenManager.peek();
		//In this case we have to remove from the stack all the copy that we show from the details screen
		if(aScreen instanceof ADynamicTemplateScreen)
		{
			ADynamicTemplateScreen aDynamicTemplateScreen =(ADynamicTemplateScreen)aScreen;
			aDynamicTemplateScreen.handleDetailsLooping();
		}
	}
	
	/**
	 * Get the help url for application by parsing AppSettings and current screen.
	 * @return the help request url
	 */
	public String getHelpUrl()
	{
		//Build the help request url
		StringBuffer url = new StringBuffer();
		// The project name defaults to the app setting. With the USE_SELECT_URL customization it
		// is replaced by one of two fixed names, chosen by isOUKUser.
		String projectName = AppSettings.s_projectName;
		
		if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_SELECT_URL"))
		{
			
			if (m_app.isOUKUser())
			{
				projectName = "orange_uk";
			}
			else 
			{
				projectName = "orange_fr";
			}

		}
				
		// The query carries the current screen's help id, so the address depends on which screen
		// is on top when this is called. It also carries the software version, the GUI language,
		// the project, the Build-Device property and a fixed touch type.
		url.append(AppSettings.V_helpServerUrl + "?hId=" +
				ScreenManager.current().getHelpId() +
				"&ver=" + AppSettings.V_softwareVersion +
				"&lan=" + m_app.getGuiLangCode() +
				"&proj=" + projectName +
				"&dev=" + m_app.getAppProperty("Build-Device") +
				"&type=touch");
		
		return url.toString();
	}
	
	//Generic command
	private static class GenericCommand extends TMCommand
	{
		private Location m_cmdLocation;	//Command's location
		/**
		 * Factory that created this command; it gives access to the application object and the
		 * navigation helpers.
		 */
		ACommonCommands  m_outer;
		/**
		 * Only id 100039 reads this table, and it looks only for the returnToSameScreen entry.
		 */
		public Hashtable m_cmdHash = null;	//General parameters hash table
		
		public GenericCommand(ACommonCommands outer,String cmdName, Image icon, int cmdId)
		{
			this(outer,cmdName,icon,cmdId,null,null);
		}
		
		public GenericCommand(ACommonCommands in_outer, String cmdName, Image image, int cmdId, Location location)
		{
			this(in_outer,cmdName,image,cmdId,location,null);
		}
		
		/**
		 * Every shorter constructor delegates here with null for the missing location and table.
		 */
		public GenericCommand(ACommonCommands in_outer, String cmdName, Image image, int cmdId, Location location, Hashtable cmdHash)
		{
			super(cmdName, image, cmdId);
			m_cmdLocation = location;
			m_outer = in_outer;
			m_cmdHash = cmdHash;		
		}
		
		//handle command
		public void actionPerformed(ActionEvent evt)
		{
			// Events that are already consumed are ignored. Navigation and common handlers report
			// success and this method consumes the event; the touch handlers consume it
			// themselves.
			if(!evt.isConsumed())
			{
				int cmdId = evt.getCommand().getId();			
				if(m_outer.handleCommonNavCommands(cmdId,evt,m_cmdLocation))
				{
					evt.consume();
				}
				else if(handleCommonCommands(cmdId,evt))
				{
					evt.consume();
				}
				else
				{
					handleTouchCommands(cmdId,evt);
				}
			}
		}
		
		//Handle common commands
		private boolean handleCommonCommands(int cmdId,ActionEvent evt)
		{
			Polaris app =m_outer.m_app;
			boolean handled = false;
			
			// Returns true only for 100005 and 100039; any other id leaves the event to the touch
			// handlers.
			switch(cmdId)
			{
				case 100005:
				{
					app.m_sysServices.switchApplication();
					handled = true;
				}
				break;
			
				case 100039:
				{
					boolean upgradeAndReturnToSameScreen = false;
					
					// Casts the event's command to GenericCommand, so the event must come from
					// one, and reads that command's table rather than this one.
					GenericCommand cmd = (GenericCommand)evt.getCommand();
					if(cmd.m_cmdHash != null)
					{
						// The flag is set only when the table holds the string "true" under
						// returnToSameScreen.
						if(cmd.m_cmdHash.containsKey("returnToSameScreen") && cmd.m_cmdHash.get("returnToSameScreen").equals("true"))
						{
							upgradeAndReturnToSameScreen = true;
							//Make sure the location details screen is reset on its next show
							LocationDetailsScreen locDetailsScreen = (LocationDetailsScreen)ScreenManager.peek(540);
							if(locDetailsScreen != null)
							{
								locDetailsScreen.resetScreenOnNextShow();
							}
						}
					}
				
					// The purchase login screen opens only when the device is on WiFi, the
					// IS_WIFI_PURCHASE_ENABLED customization is on, and server parameter 32 is
					// either absent or equal to "true". Otherwise the upgrade package flow runs.
					if (app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED") && 
							(Params.isServerParamExist((short)32) == false || (Params.isServerParamExist((short)32) == true && Params.getServerParam((short)32).equals("true")))) 
					{
						WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
						loginScreen.show();
					} 
					else 
					{
						// A true return means a dialog was shown.
						boolean dialogShown = app.handleUpgradePackage((byte)0,"",upgradeAndReturnToSameScreen);
						//Although this is a popup screen we have to remove the popup
						if(dialogShown)
						{
							((ScreenTouch)(ScreenManager.current())).removePopup();
						}
					}
					handled = true;
				}
				break;
			}
			return handled;
		}
		
		//handle touch commands
		private void handleTouchCommands(int cmdId,ActionEvent evt)
		{
			Polaris app =m_outer.m_app;
			// Starts as handled and only the default case clears it, so every listed id consumes
			// the event, including 100035, which does nothing.
			boolean handled = true;
			
			switch(cmdId)
			{
				// Opens the processed-action screen (id 515) with a SaveShareLocBubble in mode 1
				// for this command's location; 100014 uses mode 0.
				case 100010:
				{
					((LocationProcessedActionScreen)app.getScreen(515))
						.show(m_cmdLocation,new SaveShareLocBubble(m_cmdLocation,(byte)1));
					break;
				}
							
				case 100011:
				{
					// If the previous screen has id 544, that screen is simply returned to.
					// Otherwise the location is shown on a map: on the main screen when not
					// navigating, or on screen 566 during navigation. The advertising report is
					// sent in every branch.
					AScreen previousScreen = ScreenManager.previousScreen();
					//It is presumably the previous screen what we want to work with, if not let's decide here what the previous screen should be
					if(previousScreen != null && previousScreen.m_id == 544)
					{
						ScreenManager.pop(true);
					}
					else
					{
						if(!app.m_navigationIsActive)
						{
							//Turn on flag in order to avoid the automatic search in stack
							app.m_bSearchStackFinished = true;
							//Set the map params for maps plugin to be displayed
							app.setMapParams(new MapParams(m_cmdLocation, (byte)1, true), true);						
							//Notify that current location should be set for case of an Edit of the location
							app.m_locationRepository.setBestCurrentLocation(m_cmdLocation,false,!app.m_navigationIsActive);						
							
							// The whole stack is popped before the main screen (id 501) is shown
							// with the location.
							ScreenManager.popAll();
							MainScreen mainScreen = (MainScreen)app.getScreen(501);					
							mainScreen.show(m_cmdLocation);
						}
						else
						{
							ShowLocOnMapInNavScreen nextScreen = (ShowLocOnMapInNavScreen)app.getScreen(566);
							nextScreen.show(m_cmdLocation);
						}				
					}
					//send advertise report
					AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_cmdLocation,AdvertisingReportsHandler.AD_ACTION_MAP);
					break;
				}
								
				case 100035:
					break;
					
				case 100012:
				{
					// The flag is set before the details screens are trimmed and the route planner
					// (id 523) is opened for this location in mode 0.
					app.m_manualNavSuggestedRealNav = true;
					m_outer.handleDetailsLooping();
					((RoutePlannerScreen)app.getScreen(523)).show(m_cmdLocation,(byte)0);
					break;
				}
				
				case 100014:
				{
					// Resets the details screen, if one with id 540 is on the stack, before
					// opening the processed-action screen.
					LocationDetailsScreen locDetailsScreen = (LocationDetailsScreen)ScreenManager.peek(540);
					if(locDetailsScreen != null)
					{
						locDetailsScreen.resetScreenOnNextShow();
					}
					((LocationProcessedActionScreen)app.getScreen(515))
						.show(m_cmdLocation,new SaveShareLocBubble(m_cmdLocation,(byte)0));
					break;
				}

				case 100015:
					ScreenManager.pop(true);
					break;
				default: handled = false;
			}
			
			if(handled)
			{
				evt.consume();
			}
		}
		
		
		//Generic Command - End
	}
						
}
