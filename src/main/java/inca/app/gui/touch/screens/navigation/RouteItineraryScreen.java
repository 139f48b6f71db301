/*
 * Shows the active route's itinerary as a scrolling list with remaining time and distance labels,
 * and a notification line while the location is unavailable. show() stores the options command,
 * installs the cell renderer and builds the layout; sizeChanged() and dayModeChanged() rebuild the
 * header for the current orientation and mode. onPush/onPop attach and detach the route's
 * itinerary model, while onShowScreen/onHideScreen register and remove this screen as its
 * data-change listener. GPS updates drive label refreshes, a one-time offer to switch from manual
 * to real navigation, and popping back to whichever screen opened this one after GPS loss.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.ChocolateOptions;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.utils.AppUtils;
import inca.engines.navigation.NavigationData;

import java.util.Vector;

public class RouteItineraryScreen extends BaseScreen implements DataChangedListener
	{		
		/**
		 * Created in show(), so it is null until show() has run.
		 */
		private RouteItineraryCellRenderer		m_cellRenderer;
		/**
		 * Last formatted distance text; only written by setDistance().
		 */
		private String							m_distanceStr;		
		private Container						m_infoContainer;
		private Container 							m_infoNotificationContainer;
		protected TMCommand						m_optionsCommand;
		/**
		 * Set while the prompt from dataChanged() is open so it is shown once per visit;
		 * onShowScreen() clears it.
		 */
		private boolean							m_showingManuverPromptDialog;		
		/**
		 * Set while the start-real-navigation dialog from onGps() is up; it blocks the rest of the
		 * GPS handling until onShowScreen() clears it.
		 */
		private boolean							m_showingStartRealNavDialog;
		private String							m_timeStr;
		/**
		 * Initialised to -1 and later copied from the list selection in onShowScreen().
		 */
		private int								currentRouteIndex						= -1;
		/**
		 * Set by whoever opens this screen after GPS loss; onGps() clears it and pops this screen
		 * once a fix returns.
		 */
		public boolean							m_calledFromNavScrGpsLost				= false;
		public boolean							m_calledFromOverviewScrGpsLost			= false;
		private boolean							m_useMetricUnits;
		boolean							        m_isTimeFormatAMPM;
		private boolean							m_isInManualMode;
		private boolean							m_isInCar;
		private String							m_distanceBasicStr;
		private String							m_timeBasicStr;
		/**
		 * Cached values in the same units passed to setDistance()/setTime(); they let a rebuilt
		 * layout refill its labels without new GPS data.
		 */
		private int								m_distance;
		private int								m_time;
		// gui
		TMList							m_list;
		private TMLabel							m_distanceLabel;
		private TMLabel							m_timeLabel;		
		private TMLabel							m_notificationLabel;			
		
		public RouteItineraryScreen()
		{
			super(Polaris.m_app, 536);
			setUIID("RouteItineraryScreen");
			m_bAddBackToHomeCommand = false;
			
			m_useMetricUnits = AppSettings.isMetricUnits();
			m_isTimeFormatAMPM = IncaResourceManager.getInstance().getCustomization().isTrue("TIME_FORMAT_AM_PM");
			// Navigation type codes 14 and 15 count as manual mode; 10 and 16 count as in-car.
			// These flags are fixed for the screen's lifetime.
			m_isInManualMode = m_app.m_navType == 14 || m_app.m_navType == 15;
			m_isInCar = m_app.m_navType == 10 || m_app.m_navType == 16;
			m_distanceBasicStr  = TMFont.getRichString(Translator.getText(944));
			// Manual mode uses a different label template; setTime() also formats its value as a
			// duration rather than adding device time.
			if(m_isInManualMode)
				m_timeBasicStr  = TMFont.getRichString(Translator.getText(841));
			else
				m_timeBasicStr  = TMFont.getRichString(Translator.getText(788));
			
			// Start from the route totals so the labels have values before the first GPS update
			// arrives.
			m_distance = m_app.m_navEngine.m_navRoute.getTotalRouteLength();
    		m_time	   = m_app.m_navEngine.m_navRoute.getTotalTimeToDest();
			
			m_list = new TMList();
			m_list.setLayoutModifyItemHeight(true);
			m_list.setUIID("ItScreenList");
			
			Container cont = getContentPane();
			cont.setLayout(new BorderLayout());
			cont.setScrollable(false); // content pane can't be scrolled
			cont.setIsScrollVisible(true);
			cont.setUIID("ItScreenContentPane");
			// The list scrolls inside its own container while the content pane stays fixed, so the
			// info bar in NORTH never scrolls away.
			ScrollableContainer scrollCont = new ScrollableContainer(m_list, true);
			cont.addComponent(BorderLayout.CENTER, scrollCont);

			m_distanceLabel  = new TMLabel();
			m_timeLabel      = new TMLabel();
			// Built lazily by checkGPSAndUpdateNotification() only while the location is
			// unavailable.
			m_notificationLabel = null;
			
			m_allowedNotifications = DEFAULT_ALLOWED_NOTIFICATIONS;
		}	
		
		/**
		 * A rotation rebuilds the header and info area; the forced setTime/setDistance calls
		 * rewrite label text that an equality check would otherwise skip, and any open
		 * ChocolateOptions pop-up is resized too.
		 */
		public void sizeChanged(int w, int h)
		{
			super.sizeChanged(w, h);
			initOrientation();
			setTime(m_time, true);
			setDistance(m_distance, true);
			Component chocolateOptions =  getContentPaneLayers().getComponentInLayer("PopUp");
			if(chocolateOptions != null && chocolateOptions instanceof ChocolateOptions)
			{
				((ChocolateOptions) chocolateOptions).sizeChanged(w, h);
			}
		}
						
		/**
		 * Detaches the labels and containers from their old parents so the new layout can re-add
		 * them without a component being in two containers. The notification label and its
		 * container are nulled so checkGPSAndUpdateNotification() recreates them for the new
		 * orientation.
		 */
		private void initOrientation()
		{
			releaseComponent(m_timeLabel); 
			releaseComponent(m_distanceLabel); 
			releaseComponent(m_notificationLabel);			
			m_notificationLabel = null;
			releaseComponent(m_infoContainer);
			releaseComponent(m_infoNotificationContainer);
			m_infoNotificationContainer  =  null;
			
			// The header is built before the info labels are placed because, in landscape,
			// createHeaderComponent() itself puts the time and distance labels into the header.
			setHeader(createHeaderComponent(m_optionsCommand));
			if(isPortraitDisplay())
				addInfoLabels();				
			else
				finalizeLandscapeInit();
			
			checkGPSAndUpdateNotification();
		}
		
		/**
		 * Hook for subclasses; in landscape nothing else is added to the content pane here.
		 */
		protected void finalizeLandscapeInit()
		{
		}	
			
		/**
		 * Portrait layout: time on the left, distance on the right, in a bar above the list; the
		 * outer container leaves room for the notification label in its own NORTH.
		 */
		public void addInfoLabels()
		{						
			m_timeLabel.setAlignment(Component.LEFT);
			m_timeLabel.setUIID("ItScreenInfoLabel_P");
			m_distanceLabel.setAlignment(Component.RIGHT);
			m_distanceLabel.setUIID("ItScreenInfoLabel_P");
			m_infoContainer = new Container(new BorderLayout());
			m_infoContainer.setUIID("ItScreenInfoContainer_P");			
			Image bgImage = m_infoContainer.getStyle().getBgImage();
			// Makes the bar exactly as tall as its style's background image when one is set.
			if(bgImage != null)
			{
				m_infoContainer.setPreferredH(bgImage.getHeight());				
			}			
			m_infoContainer.addComponent(BorderLayout.WEST, m_timeLabel);			
			m_infoContainer.addComponent(BorderLayout.EAST, m_distanceLabel);
			m_infoNotificationContainer = new Container(new BorderLayout());
			m_infoNotificationContainer.addComponent(BorderLayout.CENTER, m_infoContainer);			
			getContentPane().addComponent(BorderLayout.NORTH, m_infoNotificationContainer);
		}
		
		/**
		 * Null-tolerant: a component that is null or has no parent is ignored.
		 */
		private void releaseComponent(Component c)
		{
			if (c != null && c.getParent() != null)
			{
				c.getParent().removeComponent(c);
			}			
		}
						
		/**
		 * Portrait gets a back button (command 1007) and a map/list switch bar (command 1008).
		 * Landscape gets a vertical switch button with two stacked captions and takes the time and
		 * distance labels into a two-row grid beside it.
		 */
		protected Container createHeaderComponent(Command optionsCommand)
		{		
			Container headerComp = new Container(new ExtBorderLayout());
			TouchLookAndFeel.getInstanceTouch().styleNavHeaderComponent(headerComp, TMLookAndFeel.getInstance().isDayMode());
			if (isPortraitDisplay())
			{
				Container switchBarCont = TouchLookAndFeel.getInstanceTouch().createSwitchBarCont(new Command(null, 1008), null, "MapSwitchBtn", "ListSwitchBtn", 1700, 786, this, true);
				headerComp.addComponent(BorderLayout.WEST, TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(1007, this, TMLookAndFeel.getInstance().isDayMode()));													
				headerComp.addComponent("CenterNoStretch", switchBarCont);
			}
			else // landscape
			{
				ExTouchButton switchButton = new ExTouchButton(new Command(null, 1008), this, "ItineraryVerticalSwitchBtn");
				TMTextArea mapLabel = new TMTextArea(Translator.getText(1700));
				mapLabel.setConstraint(6);
				// Each caption gets half the button's preferred height so both fit inside it.
				mapLabel.setPreferredH(switchButton.getPreferredH() / 2);
				TMTextArea listLabel = new TMTextArea(Translator.getText(786));						  
				listLabel.setConstraint(6);
				listLabel.setPreferredH(switchButton.getPreferredH() / 2);
				switchButton.addComponent(0, mapLabel);
				switchButton.addComponent(1, listLabel);
				m_timeLabel.setAlignment(Component.LEFT);
				m_timeLabel.setUIID("ItScreenInfoLabel_L");
				m_distanceLabel.setAlignment(Component.LEFT);
				m_distanceLabel.setUIID("ItScreenInfoLabel_L");
				// The labels may still sit in an earlier header or info bar and must be detached
				// before joining the new grid.
				Container parent = m_timeLabel.getParent();
				if(parent != null)
					parent.removeComponent(m_timeLabel);
				parent = m_distanceLabel.getParent();
				if(parent != null)
					parent.removeComponent(m_distanceLabel);
				Container infoContainer = new Container(new GridLayout(2, 1));
				infoContainer.addComponent(m_timeLabel);
				infoContainer.addComponent(m_distanceLabel);								
				headerComp.addComponent(BorderLayout.WEST, switchButton);
				headerComp.addComponent(BorderLayout.CENTER, infoContainer);					
			}					
			return headerComp;
		}
				
		/**
		 * Swapping in an empty model means the list no longer holds the route's itinerary after
		 * this screen leaves the stack.
		 */
		public void onPop()
		{
			m_list.setModel(new DefaultListModel());
			super.onPop();
		}
		
		public void onPush()
		{
			m_list.setModel(m_app.m_navEngine.m_navRoute.m_itineraryList);
			super.onPush();
		}		
		
		/**
		 * Updates only when forced or when the whole-minute value changes. Example: stored 125 s
		 * and new 170 s both give minute 2, so nothing is redrawn; a new 180 s gives minute 3 and
		 * the label is rewritten. In manual mode or for -1 the value is formatted as a duration;
		 * otherwise the device time is added first, with format code 3 when the AM/PM
		 * customization is on and 0 otherwise.
		 */
		private void setTime(int time, boolean force)
		{			
			boolean updateTime;
			// check if need to update time label
			if ((force == true) || (m_time / 60 != (time / 60)))
			{
				updateTime = true;
			}
			else
			{
				updateTime = false;
			}
			if (updateTime)
			{
				m_time = time;
				if((m_isInManualMode) || (m_time == -1))
				{
					m_timeStr = GuiUtil.formatTime(time, false, (byte) 2);
				}
				else
				{
					m_timeStr = GuiUtil.formatTime(time + m_app.m_sysServices.getDeviceTime(), true, m_isTimeFormatAMPM ? (byte) 3 : (byte) 0);									
				}
				m_timeLabel.setText(Translator.replaceText(m_timeBasicStr, "<time>", m_timeStr));
			}			
		}
		
		/**
		 * Unlike setTime(), any change in the raw value triggers a redraw; -1 is passed through to
		 * the formatter unchanged.
		 */
		private void setDistance(int distance, boolean force)
		{						
			boolean updateDistance = (force == true) || (m_distance != distance);			
			if (updateDistance)
			{
				m_distance = distance;				
				m_distanceStr = GuiUtil.convertDistance(m_useMetricUnits, distance, (byte) 1, ' ', false);
				m_distanceLabel.setText(Translator.replaceText(m_distanceBasicStr, "<distance>", m_distanceStr));			
			}
		}			
		
		/**
		 * m_optionsCommand must be stored before initOrientation(), because the header is built
		 * from it.
		 */
		public void show(TMCommand optionsCommand, Vector refererCommands)
		{
			m_optionsCommand = optionsCommand;                        
            initDeviceMenu(refererCommands);		            
            m_cellRenderer = new RouteItineraryCellRenderer(m_app, this, m_list);
        	m_list.setListCellRenderer(m_cellRenderer);
        	m_list.setSmoothScrolling(false);
        	initOrientation();           
            super.show();
		}	
		
		protected void initDeviceMenu(Vector refererCommands)
		{
			// set all commands of show referer to this screen.
			setAllCommands(refererCommands);
		}
		
		/**
		 * Listener registration here is paired with removal in onHideScreen(), so itinerary
		 * changes only reach a visible screen.
		 */
		public void onShowScreen() 
		{	 
			m_showingStartRealNavDialog = false;
			m_showingManuverPromptDialog = false;
			currentRouteIndex = m_list.getSelectedIndex();
			m_list.setSelectedIndex(currentRouteIndex);
			m_app.m_navEngine.m_navRoute.m_itineraryList.addDataChangedListener(this);
			super.onShowScreen();
			
			// update the route when re entering the screen (except in manual navigation)
			if (m_app.m_navType != 14 &&			 
				m_app.m_navType != 15 &&
				m_app.m_navType != 13)
			{
				// Navigation types 13, 14 and 15 skip the refresh; every other type rebuilds the
				// instructions from the last valid distance to destination.
				m_app.m_navEngine.m_navRoute.updateInstructions(m_app.m_navEngine.m_navigationData.getlastValidDistanceToDestination());
			}
			
			// refresh current time + distance
			setDistance(m_distance, true);
			setTime(m_time, true);
		}
		
		public void onHideScreen() 
		{                        
            m_app.m_navEngine.m_navRoute.m_itineraryList.removeDataChangedListener(this);
            super.onHideScreen();
		}
		
		/**
		 * Ensures a notification container exists in the content pane's NORTH, then adds the
		 * notification label when the location is unavailable and removes it when the location is
		 * back. The null checks make repeated calls idempotent, so each GPS update can call this.
		 */
		public void checkGPSAndUpdateNotification()
		{	
			if(m_infoNotificationContainer == null)
			{
				m_infoNotificationContainer = new Container(new BorderLayout());			
				getContentPane().addComponent(BorderLayout.NORTH, m_infoNotificationContainer);				
			}
			
			if ((m_app.m_navEngine.m_navigationData.m_locationUnavailable))
			{
				if (m_notificationLabel == null)
				{
					m_notificationLabel = new TMLabel(Translator.getText(1274));
					m_notificationLabel.setAlignment(Component.CENTER);
					m_notificationLabel.setUIID("NavNotGpsLostITINPortrait");	
					m_infoNotificationContainer.addComponent(BorderLayout.NORTH, m_notificationLabel);
					m_infoNotificationContainer.repaint();
				}			
			}
			else
			{
				if (m_notificationLabel != null)
				{	
					releaseComponent(m_notificationLabel);
					m_notificationLabel = null;
					m_infoNotificationContainer.repaint();
				}
			}
		}
				
		/**
		 * On every GPS update: refresh the notification; if the location is back and this screen
		 * was opened after GPS loss, pop back to the nav screen or the overview screen. Otherwise,
		 * unless the start-real-navigation dialog is open, either offer real navigation or update
		 * the instructions and labels.
		 */
		public void onGps() 
		{
			super.onGps();
			
			NavigationData navData = m_app.m_navController.m_navData;
			
			checkGPSAndUpdateNotification();										
			
			if (navData.m_locationUnavailable)
			{
				if (!m_app.m_navController.m_gpsLostHandled)
				{
					m_app.m_navController.m_gpsLostHandled = true;
				}				 
			}
			
			// This branch and the overview branch below are mutually exclusive; each clears its
			// flag so the pop happens once.
			if(!m_app.m_navEngine.m_navigationData.m_locationUnavailable && m_calledFromNavScrGpsLost)
				{
					// when OnGPS is called from the scenario that the scr was
					// previously called from Nav GPS loss and then we have GPS fix and the curr scr 
					//is right above the nav scr - simply pop it
					m_calledFromNavScrGpsLost = false;
					ScreenManager.pop(true);
				}
			else
			{
				if(!m_app.m_navEngine.m_navigationData.m_locationUnavailable && m_calledFromOverviewScrGpsLost)
				{
					// when OnGPS is called from the scenario that the scr was
					// previously called from Overview GPS loss and then we have GPS fix and the curr scr 
					//is right above the overview scr - pop it and show the overview screen
					m_calledFromOverviewScrGpsLost = false;
					// Pops without the flag used elsewhere, then shows the overview screen (id
					// 524) with this screen's options and commands.
					ScreenManager.pop(false);
					RouteOverviewScreen nextScreen = (RouteOverviewScreen)m_app.getScreen(524);
					nextScreen.show(m_optionsCommand,getAllCommands());
				}
				if (!m_showingStartRealNavDialog)
				{			
					// For manual types 13 to 15 the offer is made at most once per app run,
					// tracked by m_manualNavSuggestedRealNav. It needs a valid GPS packet, the
					// permit setting for that type, and inRouteBB accepting the packet's
					// coordinates.
					if(!m_app.m_manualNavSuggestedRealNav &&
							(m_app.m_navType == 15 || m_app.m_navType == 14 ||
									m_app.m_navType == 13)) 
					{
						GPSPacket packet = m_app.m_navEngine.getValidGpsPacketForNavigation();
						if(packet != null && 
								((m_app.m_navType == 15 && AppSettings.V_pedestrianPermit) ||
										(m_app.m_navType == 14 && AppSettings.V_inCarPermit) ||
										(m_app.m_navType == 13 && AppSettings.V_trafficPermit)) && 
								m_app.m_navEngine.inRouteBB(packet.m_lat, packet.m_lon))
						{
							m_app.m_manualNavSuggestedRealNav = true;
							removeTooltip();
							m_showingStartRealNavDialog = true;							
							TMCommand startRealNav = new TMCommand(Translator.getText(330), 1011);				
							TMTextArea msg = new TMTextArea(Translator.getText(1754), 2);
							msg.setUIID("GPSNtfyPopup");
							msg.setGrowByContent(true);
							msg.setEditable(false);
							// The dialog's listener is this screen, so its start command (1011)
							// arrives in actionPerformed().
							TMDialog dialog = new TMDialog(msg, startRealNav, TMDialog.getDialogCommand(3));
							dialog.setCommandListener(this);
							dialog.show(); 
						}					
					}
					else
					{					
						if (!navData.m_locationUnavailable && m_app.m_navType != 14 && m_app.m_navType != 15 && m_app.m_navType != 13)
						{
							m_app.m_navEngine.m_navRoute.updateInstructions();
						}					
						if(!m_isInManualMode)
						{	
							if (navData.m_locationUnavailable)
							{
								// With no location both labels get -1, the time going through its
								// duration format.
								setTime(-1 , false);
								setDistance(-1 , false);
							}
							else
							{
								int destination = navData.getDistanceToDestination();
								setDistance(destination, false);
								int time = navData.getTimeToDestination();
								if (m_isInCar)
								{
									// In-car routes add the route's traffic delay for the
									// remaining distance to the estimated time.
									time += m_app.m_navEngine.m_navRoute.getTrafficDelay(navData.getDistanceToDestination());
								}
								setTime(time , false);
							}				
							repaint();						
						}
							
					}
				}
			}
		}
		
		/**
		 * Prompts once per visit when the itinerary's first item changes with change type 0 and
		 * navigation type 11, provided the list is not empty.
		 */
		public void dataChanged(int type, int index)
		{
		    if ((type == 0) &&
		    	(index == 0) &&
		    	(m_list.getModel().getSize() > 0) &&
		    	(m_app.m_navType == 11) && 
		    	(!m_showingManuverPromptDialog))
		    {
	    		m_showingManuverPromptDialog = true;	
		    	String msg = Translator.getText(498);
        		TMDialog dialog = new TMDialog(msg, new Command(Translator.getText(330), 1009), new Command(Translator.getText(1238), 1010));				
        		dialog.show();     		     		 					    	
	    	}
		}
		
		public void actionPerformed(ActionEvent evt)
		{			
			// The base class gets the first chance; only events it leaves unconsumed are handled
			// here.
			super.actionPerformed(evt);
			if(!evt.isConsumed())
			{
				switch(evt.getCommand().getId())
				{				
				// Back command: in the car this only pops the screen; otherwise it stops the whole
				// navigation flow.
				case 1007:
					if(m_isInCar)
					{
						ScreenManager.pop(true);
					}
					else
					{
						m_app.stopNavFlow(true);
					}
					evt.consume();
					break;			
				case 1008:
				{
					// In the car the switch command pops without the flag used elsewhere and asks
					// the nav screen (id 529) to load the overview with this screen's options and
					// commands; otherwise it simply pops.
					if(m_isInCar)
					{
						ScreenManager.pop(false);
						NavScreen nextScreen = (NavScreen)ScreenManager.peek(529);
						nextScreen.loadOverviewScreen(m_optionsCommand,getAllCommands());
					}
					else
					{
						ScreenManager.pop(true);
					}
					evt.consume();
					break;
				}
				// Confirm command from the start-real-navigation dialog: the dialog is closed
				// first, and the pedestrian screen (id 530) is marked to start as navigation only
				// if startRealNavFromDir() returns true.
				case 1011:
				{
					ScreenManager.disposeDialog();
					if(AppUtils.startRealNavFromDir(m_app))
					{
						AScreen pedScrn = ScreenManager.peek(530);
						if(pedScrn != null)
						{
							((PedNavScreen)pedScrn).m_common.setStartAsNav();
						}					
					}
					evt.consume();
					break;				
				}
				// Outside the car, if the pedestrian screen is on the stack it is switched to
				// browse mode and this screen is popped.
				case 1012:
				{
					if(!m_isInCar)
					{
						AScreen screen = ScreenManager.peek(530);
						if(screen != null)
						{
							((PedNavScreen)screen).m_common.setStartAsBrowse();
							ScreenManager.pop(true);
						}
					}
					break;
				}
				default: break;					
				}
			}			
		}
		
		/**
		 * When the pop-up layer's bit is set in bmGenericLayers, the ChocolateOptions pop-up is
		 * laid out over the whole screen at (0,0) and that bit is cleared from the result.
		 * Example: with the pop-up on layer 3 the mask is 8, so a returned 15 becomes 7.
		 */
		public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers)
		{
			int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
			LayersContainer cp = getContentPaneLayers();
    		Component chocolateOptions =  cp.getComponentInLayer("PopUp");
    		if(chocolateOptions != null && chocolateOptions instanceof ChocolateOptions)
    		{
    			int popUp = cp.getLayerNum("PopUp");
    			boolean popUpOn = ((1 << popUp & bmGenericLayers) != 0);
    			if(popUpOn)
    			{
    				chocolateOptions.setWidth(getWidth());
    				chocolateOptions.setHeight(getHeight());
    				chocolateOptions.setX(0);
    				chocolateOptions.setY(0);
    				doLayoutLayers = doLayoutLayers & (~(1 << popUp));
    			}	
    		}
			return doLayoutLayers;
		}
				
		/**
		 * Arrow and fire keys go to the list only when it has items; left and right are forwarded
		 * on press but not on release. Returning false lets other handlers see the key.
		 */
		public boolean onKeyPressed(int keyCode)
		{ 
			boolean handled = false; 
			if(m_list.getModel().getSize() > 0 &&
					(	keyCode == AScreen.TM_UP_ARROW || 
						keyCode == AScreen.TM_DOWN_ARROW || 
						keyCode == TM_FIRE_KEY || 
						keyCode == AScreen.TM_RIGHT_ARROW || 
						keyCode == AScreen.TM_LEFT_ARROW))
				// FIRE key support in case 1st item is selected
			{			
				m_list.setHandlesInput(true);
				m_list.keyPressed(keyCode);
				handled = true;				
			}			
			return handled;
		}
		
		public boolean onKeyReleased(int keyCode)
		{ 
			boolean handled = false; 
			if(
				m_list.getModel().getSize() > 0 && 
				(	keyCode == AScreen.TM_UP_ARROW || 
					keyCode == AScreen.TM_DOWN_ARROW ||
					keyCode == TM_FIRE_KEY
				)
			) 
			{				
				m_list.setHandlesInput(true);
				m_list.keyReleased(keyCode);
				handled = true;				
			}			
			return handled;						
		}
		
		/**
		 * The left soft key fires the options command only when overrideNativeMenu() is true;
		 * every other key follows the base behaviour.
		 */
		public void keyReleased(int keyCode) 
		{
			if (keyCode == leftSK && overrideNativeMenu())
			{
				m_optionsCommand.actionPerformed(new ActionEvent(m_optionsCommand));
			}
			else 
				super.keyReleased(keyCode);
		}
		
		/**
		 * Always false here, so the left soft key keeps its native menu unless a subclass
		 * overrides this.
		 */
		public boolean overrideNativeMenu()
		{
			return false;
		}
		
		public void dayModeChanged(boolean isDayMode)
	    {
	        super.dayModeChanged(isDayMode);
	        // The header's styling depends on the day/night mode, so it is rebuilt instead of
	        // being restyled in place.
	        setHeader(createHeaderComponent(m_optionsCommand));
	        repaint();
	    }
	}
