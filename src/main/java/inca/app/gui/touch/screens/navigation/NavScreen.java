/*
 * Hosts the live navigation map screen: a NavComp fills the center and a NavInfoBar2 the bottom,
 * while floating layers (UGC button, speed-limit icon, find-me button, zoom bar, carousel,
 * pop-ups) are placed by hand in doLayoutLayers. Navigation state flows from the NavigationEngine
 * into a private NavigationData snapshot on each show and GPS update, and is then pushed to
 * NavComp and the info bar. Commands from menus, buttons, keys and voice all arrive in
 * actionPerformed, keyed by command id. onPush and onPop bracket the map view and proximity
 * sensor, while onShowScreen and onHideScreen bracket a polling alarm that mirrors the map's
 * control mask onto the find-me and zoom buttons.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.app.IOGLViewListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.api.IVoiceRecognizeListener;
import com.welrevia.dev.infra.app.ISensor;
import com.welrevia.dev.infra.app.ISensorEventListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Banner;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMToggleCommand;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.IPressed;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.Polaris;
import inca.app.gui.shared.navigation.NavComp;
import inca.app.gui.shared.navigation.NavInfoBar2;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.ChocolateOptions;
import inca.app.gui.touch.screens.misc.FindMeButton;
import inca.app.gui.touch.screens.misc.UgcContainer;
import inca.app.gui.touch.screens.userSettings.DeveloperScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.IncidentsAuditHandler;
import inca.app.interfaces.ISearch;
import inca.app.resources.IncaResourceManager;
import inca.app.resources.RouteIncidents;
import inca.app.storage.AppSettings;
import inca.engines.navigation.NavigationData;
import inca.engines.navigation.NavigationEngine;
import inca.engines.navigation.PositionEngine;
import inca.engines.reporting.DynamicReport;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the listener interfaces so the map view, timers, voice recognizer, sensor and zoom
 * buttons all call back into this one object through the callbacks below.
 */
public class NavScreen extends BaseScreen implements IOGLViewListener,
		ITMDoRun, IVoiceRecognizeListener, ISensorEventListener, IPressed,ISearch
{
	/**
	 * Menu commands come in pairs that share a command id; initMenuCommands wraps each pair in one
	 * TMToggleCommand, so actionPerformed sees a single id per toggle.
	 */
	protected TMCommand			m_dayModeCommand;
	protected TMCommand			m_nightModeCommand;
	protected TMCommand			m_muteCommand;
	protected TMCommand			m_soundCommand;
	protected TMCommand			m_navigationCommand;
	protected TMCommand			m_overviewMapCommand;
	protected TMCommand			m_backlightOnCommand;
	protected TMCommand			m_backlightEconomyCommand;
	protected Container			m_compHeader; 
	/**
	 * Alarm set with id 3 in onShowScreen and cancelled in onHideScreen; doAlarm case 3 polls the
	 * map's control mask while it runs.
	 */
	public IncaAlarm			m_checkOglControlsAlarm;
	/**
	 * Set in onPush and cleared by doRun once rendererIsReady has queued it, so later
	 * rendererIsReady calls post nothing.
	 */
	private boolean m_showLoadingPopUp;

	/**
	 * Overview screen opened from here; dayModeChanged and command 1069 consult it, and
	 * onShowScreen clears it when this screen returns to front.
	 */
	AScreen 					m_loadOverviewScreen;

	/**
	 * Last control mask read from the map; starting at 0 means the first non-zero poll in doAlarm
	 * case 3 triggers an update. Bit 1 drives zoom in, bit 2 zoom out, bit 4 the find-me button.
	 */
	private int m_showOnMapMask = 0;

	/**
	 * Non-null while the options menu opened by command 1058 is pending; closeMenuAndUgc and
	 * cancelAlarmAndRemoveOptionsMenu cancel it and set it back to null.
	 */
	public IncaAlarm			m_optionsAlarm;


	private ChocolateOptions 	m_chocolateOptions 	= null;
	private UgcContainer 		m_ugcContainer 		= null;
	private TouchButton 		m_ugcButton 		= null;
	/**
	 * Delay for the options-menu alarm, read once from the look-and-feel extensions when the
	 * screen is built.
	 */
	private final int 			CHOCOLATE_TIMEOUT 	= UIManager.getInstance().getExtensionInt("NavScreenChocolateOptionsMenuTimeout",null);

	protected TMToggleCommand			m_toggleSoundCommand  = null;
	protected TMToggleCommand			m_toggleOverviewNavigation  = null;
	protected TMToggleCommand			m_toggleBacklightCommand  = null;
	protected TMToggleCommand			m_toggleDayNightModeCommand  = null;
	protected TMCommand			m_stopNavigationCommand = null;
	protected TMCommand			m_callCommand  = null;

	/**
	 * Guards onSensorUpdated so only one voice recognition runs at a time; cleared when
	 * recognition finishes or aborts.
	 */
	private boolean m_sttRunning = false;
	private ISensor m_proximitySensor = null;
	// Find me button while we are in cached mode
	private FindMeButton m_findMeButton = null;
	/**
	 * Positions the find-me button at the screen's right edge. Its y starts at the notification
	 * push height, is replaced by the header's bottom when a header exists, then adds NavComp's
	 * left-sign bottom; e.g. a header at 0 with height 60 and a sign bottom of 90 gives y 150.
	 * Returns 0.
	 */
	private int doLayoutFindMe(int bitmaskLayers, int bmGenericLayers)
	{
		int bm = 0;
		int findMeButtonY = 0;
		Header header = getHeader(false);
		Component notificationGui = getGuiComponent();
		Notification notification = getNotification();
		if (notificationGui != null && notification!= null)
		{
			findMeButtonY = getPushNtfyH(true);
		}
		// Place the button below the header when present
		if (header != null)
		{
			findMeButtonY = header.getY() + header.getHeight();
		}
		// Added after the header or notification base, so the two offsets stack.
		findMeButtonY += m_navComp.calculateLeftSignBottomY();
		m_findMeButton.setY(findMeButtonY);
		// Passes the right edge of the screen rather than a left coordinate.
		m_findMeButton.setXPos(getX()+getWidth());
		m_findMeButton.setSize(m_findMeButton.getPreferredSize());
		return bm;
	}

	// Zoom in and out buttons container
	private Container m_zoomButtonsBar = null;
	private ExTouchButton m_zoomInBtn = null;
	private ExTouchButton m_zoomOutBtn = null;
	
	/**
	 * Places the zoom bar at the left margin, working upward from the bottom: start above the
	 * bottom margin, lift above the carousel opener or the banner, clear a widget with anchor bit
	 * 0x100, then the info bar and, when it won, the UGC button. Example: height 800, bar 120 and
	 * margin 10 give 670; an opener of 60 with margins 5 and 5 gives 600; an info bar of 80 gives
	 * 520.
	 */
	private void layoutZoomBtn()
	{
		if (m_zoomButtonsBar != null)
		{
			Widget widget = getWidget();
			Style s = m_zoomButtonsBar.getStyle();
			m_zoomButtonsBar.setSize(m_zoomButtonsBar.getPreferredSize());
			m_zoomButtonsBar.setX(s.getMargin(Component.LEFT));
			// Whether the zoom buttons are placed above the carousel opener rather than the UGC button
			boolean isAddCarouselAndNotUGC = true;
			if (m_carouselOpener != null && m_ugcButton != null )
			{
				// Opener height with its margins subtracted, compared against the UGC button's
				// height; e.g. preferred 80 with margins 5 and 5 gives 70, so a 72-pixel UGC
				// button puts the bar above the UGC button instead.
				int carouselOpenerTopY = m_carouselOpener.getPreferredH() - m_carouselOpener.getStyle().getMargin(Component.TOP) - m_carouselOpener.getStyle().getMargin(Component.BOTTOM);
				// If the UGC button is taller than the carousel opener, the zoom buttons move above the UGC button
				if (m_ugcButton.getHeight() > carouselOpenerTopY)
				{
					isAddCarouselAndNotUGC = false;
				}
				else
				{
					isAddCarouselAndNotUGC = true;
				}
				
			}
			// Base position: the bottom of the bar sits one bottom margin above the screen bottom.
			int y = getHeight() - m_zoomButtonsBar.getHeight() - s.getMargin(Component.BOTTOM);
			
			// Banner placement is used when the UGC button won, when there is no opener, or in
			// landscape; only portrait with an opener that won takes the opener branch.
			if (!isAddCarouselAndNotUGC || (m_carouselOpener == null  || !isPortraitDisplay()))
			{			
				Banner b = getBanner();
				// Without a banner, y keeps the screen-bottom base value.
				if (b != null) 
				{ // position just above the Banner
					y = b.getY() - m_zoomButtonsBar.getHeight() - s.getMargin(Component.BOTTOM) - b.getStyle().getMargin(Component.TOP);
				}
			}
			else 
			{
				// position above the carousel opener
				y = y - m_carouselOpener.getPreferredH() - m_carouselOpener.getStyle().getMargin(Component.TOP) - m_carouselOpener.getStyle().getMargin(Component.BOTTOM) ;
			}
			// Only a widget whose anchor has bit 0x100 set is checked for overlap, and a widget at
			// y 0 or less is skipped.
			if (widget != null && (widget.getAnchor() & 0x100) != 0)
			{
				// Avoid overlap between widget and Zoom buttons
				int widgetStartY = widget.getY();
				if ( widgetStartY > 0)
				{
					int zoomBarH = m_zoomButtonsBar.getHeight();
					// Rows of the bar that would fall inside the widget; e.g. y 600, bar 120 and a
					// widget at 650 give 70, so the bar moves up to 530.
					int intersectingH =  y + zoomBarH  - widgetStartY ;

					if (intersectingH > 0)
					{
						y -= intersectingH;
					}

				}
			}
			
			// Keep above the info bar
			if (m_navInfoBar != null)
			{
				// Applied after the widget check, so the info bar height is subtracted even when
				// the widget shift already happened.
				y = y - m_navInfoBar.getHeight();
			}
			// Avoid crowding UGC button
			if (m_ugcButton != null && !isAddCarouselAndNotUGC)
			{
				// Only when the UGC button won the comparison above, stacking the bar on top of
				// it.
				y = y - m_ugcButton.getHeight();
			}
			m_zoomButtonsBar.setY(y);
		}
	}

	/**
	 * Loads the UGC button icon named by the current road-incidents provider attribute, falling
	 * back to the bundled icon when the attribute is missing or the load yields null or
	 * Images.NULL_IMAGE.
	 */
	private Image getUGCImage()
	{
		Image ret = null;
		RouteIncidents incidents = IncaResourceManager.getInstance().getIncidents();

		String imagePath = incidents.getIncidentsProviderAttributeAsString("REPORT_IMG_UGC_BTN",AppSettings.V_ugcCurrentRoadIncidentsProvider); 
		if(imagePath != null)
		{
			ret = ResourceFiles.getImage(imagePath, true, 0 );              
		}

		if(imagePath == null || ret == null || ret == Images.NULL_IMAGE)
		{
			// No provider image available, use the default icon
			ret = Images.getImage("/i/ugc_btn/ugc_btn.png", false);
		}

		return ret;
	}

	private int m_optionMenuSideMargin;
	/**
	 * Screen-local copy of the engine's navigation data, refreshed by updateData and handed to
	 * NavComp and the info bar.
	 */
	private NavigationData		m_navData;
	NavigationEngine m_navEngine;
	PositionEngine m_posEngine;

	protected NavComp			m_navComp;
	/**
	 * Options command with id 1058; actionPerformed opens the options menu for it, keyReleased can
	 * fire it, and it is passed on to the itinerary and overview screens.
	 */
	public TMCommand			m_optionsCmd;
	private Carousel			m_carouselMode;
	private NavInfoBar2			m_navInfoBar;

	/**
	 * Builds the screen in dependency order: NavComp needs the engines and the base class's
	 * carousel opener, the menu commands exist before the options command is wired, and the header
	 * is created before setHeader. UGC and speed-limit layers are added only when the settings
	 * enable them, and the zoom buttons come last, reading the map's current control mask.
	 */
	public NavScreen() 
	{
		// Command 1063 passes this same id 529 to popUntil to return here.
		super(Polaris.m_app, 529);
		m_bAddBackToHomeCommand = false;

		m_optionMenuSideMargin = UIManager.getInstance().getExtensionInt("NavScreen", "OPTION_CMD_SIDE_MARGIN");
		m_navData = new NavigationData();

		m_allowedNotifications = DEFAULT_ALLOWED_NOTIFICATIONS | 8;

		m_navEngine = m_app.m_navEngine;
		m_posEngine = m_app.m_posEngine;

		m_app.setMapAttMotionMode((byte)1);
		m_navComp = new NavComp(this, m_app, m_navEngine);
		// m_carouselOpener comes from the base class and must already exist here; sizeChanged
		// repeats this call after a size change.
		m_navComp.setCarouselOpenerSize(m_carouselOpener.getPreferredSize());

		setLayout(new BorderLayout());
		addComponent(BorderLayout.CENTER, m_navComp);
		initMenuCommands();
		m_optionsCmd = new TMCommand(null, 1058);
		m_optionsCmd.setActionListener(this);
		m_navComp.setActionCommand(m_optionsCmd);
		
		createHeaderComponents();

		boolean isPortrait = isPortraitDisplay();

		// The header is shown only in portrait; landscape passes null.
		setHeader(isPortraitDisplay() ? m_compHeader : null, isPortrait ? (byte)1 : (byte)0);

		m_carouselMode = new Carousel("carNav", IncaResourceManager.getInstance().getCarousel().getWidgets("carNav"),this, m_app, m_app.m_carouselStore);

		setCarousel(m_carouselMode);


		RouteIncidents incidents = IncaResourceManager.getInstance().getIncidents();

		// The UGC button needs UGC enabled, a provider for the current UGC setting and a non-demo
		// position engine; its command 1067 comes back to actionPerformed to open the UGC
		// container.
		if (AppSettings.V_hasUgc && incidents != null && incidents.isProviderExist(AppSettings.V_ugcCurrentProvider) && !m_posEngine.demoMode())
		{
			m_ugcButton = new TouchButton(new Command("",1067),this);
			m_ugcButton.setUIID("UgcButton");
			m_ugcButton.addComponent(new TMLabel(getUGCImage()));
			setLayer(LAYER_UGC, m_ugcButton);
		}
		// Simulate UGC 
		if (AppSettings.s_simulateIncidents)
		{

			// The simulated button routes command 3 to the nav controller rather than to this
			// screen; if the real button was also created, the field now refers to this one.
			m_ugcButton = new TouchButton(new Command("",3),m_app.m_navController);
			m_ugcButton.setUIID("UgcButton");
			m_ugcButton.addComponent(new TMLabel(Images.getImage("/i/streetips_notify/streetips_notify_police.png",false)));
			setLayer(LAYER_UGC, m_ugcButton);
		}

		// The last argument tells the bar whether it is in landscape; sizeChanged updates it
		// through orientationChanged.
		m_navInfoBar = new NavInfoBar2(m_app, true, AppSettings.V_speedLimitEnabled && AppSettings.s_displaySpeedLimit, !isPortraitDisplay());
		addComponent(BorderLayout.SOUTH, m_navInfoBar);

		// Speed Limit
		if (AppSettings.V_speedLimitEnabled && AppSettings.s_displaySpeedLimit)
		{
			// The speed-limit icon belongs to the info bar but is drawn on its own layer,
			// positioned by layoutSpeedLimit.
			setLayer(LAYER_SPEED_LIMIT, m_navInfoBar.getSpeedLimitIcon());
		}


		setScrollable(false);

		getStyle().setBgTransparency(0);

		// Command 1070 puts the map into follow-me mode; the button is attached as a layer only in
		// onDisplay.
		m_findMeButton = new FindMeButton(new Command("",1070),this);
		m_findMeButton.setEnabled(true);
		
		addZoomButtons();

	}

	private static final String LAYER_CAROUSEL = "Carousel";
	private static final String LAYER_CAROUSEL_OPENER = "CarouselOpener";
	private static final String LAYER_OPTIONS_IN_LANDSCAPE = "OPTIONS_IN_LANDSCAPE";
	private static final String LAYER_UGC = "UGC";
	private static final String LAYER_SPEED_LIMIT = "SPEED_LIMIT";

	/**
	 * Names of the layers this screen uses, in priority order; every name passed to setLayer or
	 * getLayerNum in this class appears here. A new array is returned on each call.
	 */
	protected String[] getLayersPriorities()
	{
		String layers[] =
			// Layer names in priority order
			{"Center", "Notification", "Tooltip", LAYER_OPTIONS_IN_LANDSCAPE, "Header", LAYER_UGC, LAYER_SPEED_LIMIT , 

				"Widget", "FindMeBtn", "ZoomBtn", LAYER_CAROUSEL, LAYER_CAROUSEL_OPENER, "Banner", "Dialog", "CustLayer", "PopUp"};
		return layers;
	}

	/**
	 * Creates the menu commands as on/off pairs sharing one id (sound 1061, view 1063, day/night
	 * 1060, backlight 1065), each wrapped in a TMToggleCommand; stop navigation (1064) and call
	 * (100078) are single commands.
	 */
	protected void initMenuCommands() 
	{
		m_muteCommand = new TMCommand(Translator.getText(234),
				1061, getNativeImage("/i/menus/mi_mute.png"), this);
		m_soundCommand = new TMCommand(Translator.getText(234),
				1061, getNativeImage("/i/menus/mi_sound.png"), this); 
		m_toggleSoundCommand = new TMToggleCommand(1061,m_soundCommand,m_muteCommand);
		m_overviewMapCommand = new TMCommand(Translator.getText(1772),
				1063, getNativeImage("/i/menus/mi_route_overview.png"), this);

		m_navigationCommand = new TMCommand(Translator.getText(3),
				1063, getNativeImage("/i/menus/mi_navigation.png"), this);
		m_toggleOverviewNavigation = new TMToggleCommand(1063,m_navigationCommand,m_overviewMapCommand);

		m_stopNavigationCommand = new TMCommand(Translator.getText(1766),
				1064, getNativeImage("/i/menus/mi_stop_navigation.png"), this);
		m_dayModeCommand = new TMCommand(Translator.getText(454),
				1060, getNativeImage("/i/menus/mi_day_mode.png"), this);
		m_nightModeCommand = new TMCommand(Translator.getText(763),
				1060, getNativeImage("/i/menus/mi_night_mode.png"), this);
		m_toggleDayNightModeCommand = new TMToggleCommand(1060,m_dayModeCommand,m_nightModeCommand);

		m_backlightOnCommand = new TMCommand(Translator.getText(47),
				1065, getNativeImage("/i/menus/mi_backlight_on.png"), this);
		m_backlightEconomyCommand = new TMCommand(Translator.getText(47),
				1065, getNativeImage("/i/menus/mi_backlight_off.png"), this);
		m_toggleBacklightCommand = new TMToggleCommand(1065,m_backlightOnCommand,m_backlightEconomyCommand);
		// The backlight toggle starts from the nav controller's current backlight state.
		m_toggleBacklightCommand.setCurrentState(m_app.m_navController.isBackLightOn()); 
		m_callCommand = new TMCommand(Translator.getText(781), 100078,getNativeImage("/i/menus/mi_call.png"), this);		
	}

	private Image getNativeImage(String imageId)
	{
		return Images.getImage(imageId);
	}

	/**
	 * Rebuilds the device menu from scratch on each show, so repeated calls do not stack
	 * duplicates; the backlight toggle and the traffic update entry appear only when their
	 * customization or setting is on.
	 */
	public void initDeviceMenu()
	{
		// Remove previous commands
		removeAllCommands();
		addCommand(m_toggleSoundCommand);

		addCommand(m_callCommand);

		addCommand(m_toggleOverviewNavigation);
		addCommand(m_stopNavigationCommand);

		addCommand(m_toggleDayNightModeCommand);
		if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_BACK_LIGHT_ECONOMY"))
		{
			addCommand(m_toggleBacklightCommand); 
		}
		if(AppSettings.s_manualRouteUpdate)
		{
			addCommand(new TMCommand("Update traffic", 1066, null, this));
		}
	}

	/**
	 * Creates the UGC container once and resets it on later opens, then marks it open;
	 * closeMenuAndUgc, onPointerReleased and command 1057 all test this flag.
	 */
	private void initUgcContainer()
	{
		if(m_ugcContainer == null)
		{
			m_ugcContainer = new UgcContainer(m_app, this);
		}
		else
		{
			m_ugcContainer.resetUgcContainer();
		}
		m_ugcContainer.m_isUgcOpen = true;
	}


	/**
	 * Sets back command 1057, which actionPerformed handles. When manual route updates are enabled
	 * and a header container exists, it also adds an update-traffic button that fires command 1066
	 * into the header's CenterToDisplay slot. dayModeChanged calls this again.
	 */
	private void createHeaderComponents() 
	{
		final TouchLookAndFeel laf = TouchLookAndFeel.getInstanceTouch();
		if (!AppSettings.s_manualRouteUpdate)
		{
			IncaResourceManager.getInstance().getCustomization().getCustomizationField("APPLICATION_NAME");
		}

		Command backCommand = new Command(null, 1057);
		setBackCommand(backCommand);
		if (AppSettings.s_manualRouteUpdate && m_compHeader !=null)
		{
			// Manual route update button in the header
			ExTouchButton ecBtn = laf.createTopBarOptionsButton(new Command(null,1066),this,TMLookAndFeel.getInstance().isDayMode());
			ecBtn.setText(2, "Update traffic", 1);

			ecBtn.setUIID("SettingScreenBtn2");
			m_compHeader.addComponent("CenterToDisplay", ecBtn);
		}
	}
	
	/**
	 * Re-positions the find-me button whenever the notification animates, because its y depends on
	 * getPushNtfyH, and marks it dirty so it is repainted.
	 */
	public boolean onAnimate(Animation anim)
	{
		boolean res = super.onAnimate(anim);
		if(anim == getNotification() && m_findMeButton != null)
		{
			doLayoutFindMe(0, 0);
			addDirty(m_findMeButton);
		}
		return res;
	}


	/**
	 * Runs each time the screen comes to front: rebuilds the view toggle and menu, attaches
	 * NavComp to the map, takes a full data snapshot, positions the find-me button and starts the
	 * control-mask poll before handing over to the base class.
	 */
	public void onShowScreen() 
	{		
		// Recreate the navigation / overview toggle command
		m_toggleOverviewNavigation = new TMToggleCommand(1063,m_navigationCommand,m_overviewMapCommand);   
		initDeviceMenu();

		// Make sure we clear Overview screen entry
		m_loadOverviewScreen = null;

		// Attach this screen to map
		m_app.setMapAttComponent(m_navComp);

		// fullUpdate true also resets the snapshot's change flags before NavComp reads it.
		updateData(true);
		m_navComp.updateData(m_navData);

		// Remove Search flow
		m_app.removeSearchFlowListener(this);

		if (m_findMeButton != null)
		{
			doLayoutFindMe(0, 0);
			m_findMeButton.refreshCurrState();
		}

		// Alarm id 3 with delay 250; doAlarm case 3 handles it and returns true.
		m_checkOglControlsAlarm = IncaTimer.setAlarm(3, this, 250); 
		super.onShowScreen();
	}

	/**
	 * Detaches NavComp from the map and cancels the control-mask poll started in onShowScreen.
	 */
	public void onHideScreen() 
	{
		m_app.setMapAttComponent(null);
		if ( m_checkOglControlsAlarm != null)
		{
			IncaTimer.cancelAlarm(m_checkOglControlsAlarm);
			m_checkOglControlsAlarm = null;
		}
		super.onHideScreen();
	}
	
	/**
	 * Pairs with onPop: prepares the map view with this screen as its listener and, when
	 * customization asks for it, replaces any running proximity sensor with a new one that reports
	 * to onSensorUpdated.
	 */
	public void onPush()
	{
		m_showLoadingPopUp = true;
		m_app.getOGLMap().setParams(AppSettings.s_oglFloatParams, AppSettings.s_oglIntParams);
		m_app.getOGLMap().initView(this);
		if(IncaResourceManager.getInstance().getCustomization().isTrue("USE_PROXIMITY_SENSOR"))
		{
			if (m_proximitySensor != null)
			{
				m_proximitySensor.stop();
			}
			// createSensor may return null, in which case no sensor is started.
			m_proximitySensor = m_app.m_sysServices.createSensor(1); 
			if (m_proximitySensor != null)
			{
				m_proximitySensor.start(this);
			}
		}
	}

	/**
	 * Undoes onPush: stops the sensor, releases the map view, resets the engine to day mode and 3D
	 * view, and cancels the info bar's ETA toggle alarm.
	 */
	public void onPop()
	{
		if (m_proximitySensor != null)
		{
			m_proximitySensor.stop();
			m_proximitySensor = null;
		}
		// Release the map view
		m_app.getOGLMap().releaseView();
		// Remove Search flow
		m_app.removeSearchFlowListener(this);

		m_navEngine.dayMode(true);
		m_navEngine.view3D(true);
		m_navInfoBar.cancelToggleEtaAlarm();
		super.onPop();
	}

	/**
	 * Refreshes the snapshot without resetting change flags, then dispatches on its mode. Mode 2
	 * opens the off-road screen and mode 1 reports leaving the corridor. Any other mode updates
	 * UGC button visibility, lets the controller check GPS (closing menu and UGC when it returns
	 * true), and pushes the data to NavComp and the info bar.
	 */
	public void onGps()
	{
		super.onGps();
		updateData(false);
		if (m_navData.getMode() == 2)
		{
			m_app.m_navController.showOffRoadScreen();
		}
		else if(m_navData.getMode() == 1)
		{
			m_app.m_navController.onOutOfCorridor();
		}
		else
		{
			// The UGC button is hidden while the location is unavailable.
			if (m_ugcButton != null)
			{
				if (m_navData.m_locationUnavailable)
				{
					m_ugcButton.setVisible(false);
				}
				else
				{
					m_ugcButton.setVisible(true);
				}
			}
			if(m_app.m_navController.gpsCheckAndHandle(this))
			{
				closeMenuAndUgc();
			}				

			m_navComp.updateData(m_navData);
			m_navInfoBar.onNavigationData(m_navData);

			repaint();
		}
	}

	/**
	 * Closes whichever overlay is open, checking the options menu first: a pending options alarm
	 * means the menu is up, so the alarm is cancelled and the menu removed; only otherwise is an
	 * open UGC container closed.
	 */
	public void closeMenuAndUgc()
	{
		if( m_optionsAlarm != null)
		{

			IncaTimer.cancelAlarm(m_optionsAlarm);
			m_optionsAlarm = null;
			removeOptionsMenu();
		}
		else if( m_ugcContainer != null && m_ugcContainer.m_isUgcOpen)
		{

			m_ugcContainer.closeUgcContainer();

		}
	}

	/**
	 * Copies the engine's navigation data into m_navData while holding the monitor of the engine's
	 * data object, so the copy is taken as one block against other code synchronized on that
	 * object.
	 */
	private void updateData(boolean fullUpdate)
	{
		synchronized (m_navEngine.m_navigationData)
		{
			m_navEngine.m_navigationData.copyDataTo(m_navData);
		}
		if (fullUpdate)
		{
			m_navData.resetDataChanges(true);
		}
	}

	/**
	 * Search flow callbacks do nothing; onShowScreen and onPop remove this screen as a search flow
	 * listener.
	 */
	public void SearchFlowFinished(Location loc)
	{
	}

	public void ChangeCountryFinished(Location loc)
	{
	}

	/**
	 * Propagates a day/night switch to the engine, NavComp, the carousel widgets, whichever of the
	 * controller's three notifications exist, the header, the carousel opener style and an open
	 * overview screen, then repaints.
	 */
	public void dayModeChanged(boolean isDayMode)
	{
		super.dayModeChanged(isDayMode);
		m_navEngine.dayMode(isDayMode);
		m_navComp.dayMode(isDayMode, m_navData);

		m_carouselMode.dayModeChanged(isDayMode);
		m_carouselMode.replaceWidgets(m_carouselMode.getWidgets());

		// Update Notifications
		if (m_app.m_navController.getNavNotification() != null)
		{
			m_app.m_navController.getNavNotification().setDayMode(isDayMode);
		}
		if (m_app.m_navController.getSpeedCamNotification() != null)
		{
			m_app.m_navController.getSpeedCamNotification().setDayMode(isDayMode);
		}
		if (m_app.m_navController.getTrafficAltNotification() != null)
		{
			m_app.m_navController.getTrafficAltNotification().setDayMode(isDayMode);
		}

		createHeaderComponents();
		boolean isPortrait = isPortraitDisplay();

		setHeader(isPortraitDisplay() ? m_compHeader : null, isPortrait ? (byte)1 : (byte)0);
		changeCarouselOpenerStyle();

		if (m_loadOverviewScreen !=null)
		{
			m_loadOverviewScreen.dayModeChanged(isDayMode);
		}
		repaint();
	}

	/**
	 * Dispatches commands after the base class had a chance to consume them. A handled id consumes
	 * the event; unknown ids return early, leaving the event unconsumed and the options menu
	 * untouched. After a handled id the options menu is closed, except for 1058, which just opened
	 * it, and 1064, which already closed it. Example: 1061 toggles sound, consumes the event, then
	 * closes the menu.
	 */
	public void actionPerformed(ActionEvent anAction)
	{   
		if(!anAction.isConsumed())	
		{
			super.actionPerformed(anAction);
			final int cmdID;
			boolean alarmCrearedOrSet = false;
			boolean optionRemoved = false;
			if(!anAction.isConsumed())
			{
				Command cmd = anAction.getCommand();
				cmdID = cmd.getId();
				switch (cmdID) 
				{
				case 1:
					m_app.m_navController.gpsSigLostDialogCancelHandler();
					break;
				case 2:
				{
					m_app.m_navController.gpsSigLostDialogOkHandler();
					// Same handling as the countdown reaching zero in doAlarm case 2.
					RouteItineraryScreen scr = ((RouteItineraryScreen)(m_app.getScreen(536)));
					scr.m_calledFromNavScrGpsLost = true;
					scr.show(m_optionsCmd, getAllCommands());
					break;
				}
				case 1057:
					// Back is ignored while the chocolate options are visible, but the event is
					// still consumed and the menu closed below.
					if (m_chocolateOptions != null && m_chocolateOptions.isVisible()) {
						break;
					} 
					
					// Back first closes an open UGC container and sends the dismiss audit report
					// instead of stopping navigation.
					if( m_ugcContainer != null && m_ugcContainer.m_isUgcOpen)
					{
						m_ugcContainer.closeUgcContainer();
						IncidentsAuditHandler.getInstance().sendUgcContainerDismissedReport();
						break;
					}					
					m_app.stopNavFlow(TMLookAndFeel.getInstance().isDayMode());
					break;
				case 1058:
					// Start showing menu alarm
					m_app.m_sysServices.doMenuAction(1001);
					// The alarm fires doAlarm case 1 after CHOCOLATE_TIMEOUT, which issues menu
					// action 1002, the same action removeOptionsMenu uses.
					m_optionsAlarm = IncaTimer.setAlarm(1,this,CHOCOLATE_TIMEOUT);
					alarmCrearedOrSet = true;
					break;
				case 1059:
					break;
				case 1060:
					// Keeps the carousel opener visible and drops any tooltip before flipping the
					// look-and-feel mode.
					getCarousel().setCarouselOpenerVisible(true);
					removeTooltip();	
					
					TMLookAndFeel currLF = TMLookAndFeel.getInstance();
					currLF.setDayMode(!currLF.isDayMode());
					
					// Update classes with DayModeChanged
					dayModeChanged(currLF.isDayMode());
					break;
				case 1061:
					removeTooltip();
					m_app.m_navController.toggleSoundOn();
					break;
				case 1063:
					// Overview toggle: opens the overview when this screen is on top; otherwise
					// pops back to screen 529, the id this screen was built with.
					ScreenTouch currentScreen = (ScreenTouch)ScreenManager.current();
					currentScreen.removePopup();

					if (currentScreen == this)
					{
						loadOverviewScreen(m_optionsCmd, getAllCommands());
					}
					else
					{
						ScreenManager.popUntil(529, true);
					}
					break;
				case 1064:
					// The menu is closed here before navigation stops, so optionRemoved skips the
					// second close below.
					cancelAlarmAndRemoveOptionsMenu();
					optionRemoved  = true;
					m_app.stopNavFlow(TMLookAndFeel.getInstance().isDayMode());
					break;
				case 1065:
					m_app.m_navController.toggleBackLight();
					break;
				case 1066:
					m_navEngine.updateRoute();
					break;
				case 1067:
					// Opens the UGC container as a popup on whichever screen is current.
					initUgcContainer();

					((ScreenTouch)ScreenManager.current()).setPopup(m_ugcContainer);
					break;
				case 1068:
					((ScreenTouch)ScreenManager.current()).removePopup();
					((DeveloperScreen)(m_app.getScreen(578))).show(false);
					break;
				case 1069:
				{
					// Flips the overview-map reports setting and sends an audit report whose param
					// 600 depends on overview visibility and the new value: visible and on gives
					// 6, visible and off 4, hidden and on 5, hidden and off 3.
					AppSettings.V_communityShowReportsOnOverviewMap = !AppSettings.V_communityShowReportsOnOverviewMap;
					DynamicReport report = new DynamicReport(11, 0);
					if (m_loadOverviewScreen != null && m_loadOverviewScreen.isVisible())
					{
						if (AppSettings.V_communityShowReportsOnOverviewMap)
						{
							report.addReportParam(600, "6");
						}
						else
						{
							report.addReportParam(600, "4");
						}
					}
					else if (AppSettings.V_communityShowReportsOnOverviewMap)
					{
						report.addReportParam(600, "5");
					}
					else
					{
						report.addReportParam(600, "3");
					}
					CommunityHandler.getInstance().sendAuditReport(report);
					break;
				}
				case 1070:
					m_app.getOGLMap().setFollowMeMode(true);
					break;
				default:
					return;
				}

				anAction.consume();
			}
			// Close the options menu unless it was just opened or already closed
			if(!alarmCrearedOrSet && !optionRemoved)
			{
				cancelAlarmAndRemoveOptionsMenu();				
			}

		}
	}
	
	/**
	 * Cancels the pending options alarm if there is one, and asks for the menu to be removed even
	 * when no alarm was set.
	 */
	private void cancelAlarmAndRemoveOptionsMenu()
	{
		if (m_optionsAlarm != null)
		{
			IncaTimer.cancelAlarm(m_optionsAlarm);
			m_optionsAlarm = null;
		}
		removeOptionsMenu();
	}

	/**
	 * Forwards pointer releases to an open UGC container after the base handling.
	 */
	public void onPointerReleased(int x, int y)
	{
		super.onPointerReleased(x,y);
		if(m_ugcContainer != null && m_ugcContainer.m_isUgcOpen)
		{
			m_ugcContainer.pointerReleased();
		}
	}

	/**
	 * Handles three alarm ids. Case 1 closes the options menu if it is still tracked. Case 2
	 * counts down the GPS-lost countdown and opens the itinerary when it reaches 0. Case 3 mirrors
	 * the map's control mask onto the find-me and zoom buttons. Case 2 with a non-zero count and
	 * case 3 return true; the others return false.
	 */
	public boolean doAlarm(int alarmID)
	{
		boolean ret = false;
		switch (alarmID) 
		{
		case 1:
			if (m_optionsAlarm != null)
			{
				m_app.m_sysServices.doMenuAction(1002);
			}
			break;
			case 2:
				// Example: a countdown of 2 returns true twice (2 to 1, then 1 to 0), and the
				// third call opens the itinerary and returns false.
				if (m_app.m_navController.m_gpsSigLostCountdown == 0)
				{
					m_app.m_navController.gpsSigLostDialogOkHandler();
					RouteItineraryScreen scr = ((RouteItineraryScreen)(m_app.getScreen(536)));	
					
					scr.m_calledFromNavScrGpsLost = true;
					scr.show(m_optionsCmd, getAllCommands());
				}
				else
				{
					m_app.m_navController.m_gpsSigLostCountdown--;
					ret = true;
				}
				break;
			case 3:
			{
				ret = true;
				// Skipped in modes 1 and 2, which onGps sends to other handlers; work is done only
				// when the mask has changed.
				if (m_navData != null && m_navData.getMode() != 2 && m_navData.getMode() != 1)
				{
					int showOnMapMask = m_app.getOGLMap().showOnNavScreenControls(); 
					if (m_showOnMapMask != showOnMapMask)
					{
						m_showOnMapMask = showOnMapMask;
						if (m_findMeButton != null)
						{
							// Update Find me button state if it's available
							if ( (showOnMapMask & 4) != 0)
							{
								if (m_findMeButton.isInCloseState())
								{
									doLayoutFindMe(0, 0);
								}
								m_findMeButton.handleStateUpdate((byte)1);
								m_navComp.m_isNeedToDisplaySafetyCarsBar = false;
							}
							else // Find me is not anymore in map list
							{
								m_findMeButton.handleStateUpdate((byte)3);
								m_navComp.m_isNeedToDisplaySafetyCarsBar = true;
							}
						}
						if (m_zoomButtonsBar != null)
						{
							// Zoom buttons show only in portrait with bit 1 or bit 2 set; e.g.
							// mask 5 shows the bar with only zoom in enabled, and mask 4 hides the
							// bar.
							if (isPortraitDisplay() && ((showOnMapMask & 1) != 0 || (showOnMapMask & 2)!= 0))
							{
								showZoomButtons((showOnMapMask & 1) != 0, (showOnMapMask & 2)!= 0);
							}
							else
							{
								showZoomButtons(false, false);
							}
						}
						repaint();
					}
				}
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Closes the options menu through system menu action 1002, the same action alarm 1 uses.
	 */
	protected void removeOptionsMenu()
	{
		m_app.m_sysServices.doMenuAction(1002);
	}

	/**
	 * Remembers the overview screen so dayModeChanged and command 1069 can reach it, then shows it
	 * with the given options command and commands.
	 */
	public void loadOverviewScreen (TMCommand optionsCmd, Vector commands)
	{
		m_loadOverviewScreen = m_app.getScreen(524);
		((RouteOverviewScreen)m_loadOverviewScreen).show(optionsCmd, commands);
	}

	public int getPushHeaderH(boolean considerOpaq) {
		return 0;
	}

	/**
	 * Re-runs everything that depends on size or orientation: info bar orientation, opener size
	 * for NavComp, the portrait-only header, pop-ups, widget anchor, find-me position and zoom bar
	 * visibility. It then calls onGps to refresh data and layout for the new size.
	 */
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);

		if (m_navInfoBar != null)
		{
			m_navInfoBar.orientationChanged(!isPortraitDisplay());
		}
		m_navComp.setCarouselOpenerSize(m_carouselOpener.getPreferredSize());
		boolean isPortrait = isPortraitDisplay();

		setHeader(isPortraitDisplay() ? m_compHeader : null, isPortrait ? (byte)1 : (byte)0);

		m_navComp.sizeChanged(w, h);

		if (m_chocolateOptions != null)
		{
			m_chocolateOptions.sizeChanged(w, h);
		}

		if (m_ugcContainer != null)
		{
			m_ugcContainer.sizeChanged(w, h);
			m_ugcContainer.invalidate();
		}

		Widget widget = getWidget();
		if (widget != null)
		{
			// Makes the widget recompute its anchor for the new size; layoutZoomBtn and layoutUgc
			// read that anchor.
			widget.setShouldCalcAnchor(true);
		}
		
		// Relocate findMe button
		if (m_findMeButton != null)
		{
			doLayoutFindMe(0, 0);
		}
		if (m_zoomButtonsBar != null)
		{
			if (isPortraitDisplay())
			{
				int showOnMapMask = m_app.getOGLMap().showOnNavScreenControls(); 
				showZoomButtons((showOnMapMask & 1) != 0, (showOnMapMask & 2)!= 0);
			}
			else
			{
				showZoomButtons(false, false);
			}
		}
		onGps();
	}

	/**
	 * Lays out this screen's own layers after the base class. Each layer number n maps to bit 1 <<
	 * n; bm holds the bits still needing layout, and bmGenericLayers is tested for the pop-up,
	 * carousel and opener layers. Bits handled here are cleared from bm before it is returned.
	 * Example: a UGC layer number of 5 tests and clears 0x20.
	 */
	public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers)
	{
		int bm;
		bm = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);

		LayersContainer cp = getContentPaneLayers();
		int layerFindMeBtn = cp.getLayerNum("FindMeBtn");
		int layerZoomBtn = cp.getLayerNum("ZoomBtn");
		int popUp = cp.getLayerNum("PopUp");
		cp.getLayerNum(LAYER_OPTIONS_IN_LANDSCAPE);
		int ugc = cp.getLayerNum(LAYER_UGC);
		int carouselLayer = cp.getLayerNum(LAYER_CAROUSEL);
		int openerLayer = cp.getLayerNum(LAYER_CAROUSEL_OPENER);
		int speedLimitLayer = cp.getLayerNum(LAYER_SPEED_LIMIT);
		Component opener = cp.getComponentAt(openerLayer);

		// Check layers status
		boolean mapLayerShouldLayout = ((m_chocolateOptions != null || m_ugcContainer != null)) && ((1 << popUp) & bmGenericLayers) != 0;
		boolean findMeShouldLayout = m_findMeButton != null && ((1 << layerFindMeBtn) & bm) != 0;
		boolean zoomBtnShouldLayout = m_zoomButtonsBar != null && ((1 << layerZoomBtn) & bm) != 0;
		boolean UgcLayerShouldLayout = m_ugcButton != null && ((1 << ugc) & bm) != 0;
		boolean carouselLayerShouldLayout = getCarousel() != null && ((1 << carouselLayer) & bmGenericLayers) != 0;
		boolean carouselOpenerLayerShouldLayout = ((1 << openerLayer) & bmGenericLayers) != 0;
		boolean speedLimitLayerShouldLayout = m_navInfoBar.getSpeedLimitIcon() != null && ((1 << speedLimitLayer) & bm) != 0;

		if (getGuiComponent() != null )
		{
		}
		// Move the carousel and its opener above the info bar
		Carousel c = getCarousel();
		int pushHBottom = 0;
		// Only an attached info bar shifts the carousel and opener.
		if (m_navInfoBar != null && m_navInfoBar.getParent() != null )
		{
			pushHBottom = m_navInfoBar.getPreferredH();
		}

		if (carouselLayerShouldLayout && c != null && pushHBottom > 0)
		{
			// Portrait moves the carousel up, including its m_origY; landscape shortens it
			// instead. Example: an info bar of 80 moves a carousel at 700 to 620.
			if (isPortraitDisplay())
			{
				c.m_origY -= pushHBottom ;
				c.setY(c.getY() - pushHBottom );
			}
			else
			{
				c.setHeight(c.getHeight() - pushHBottom );
			}
		}
		if (carouselOpenerLayerShouldLayout && opener != null && pushHBottom > 0)
		{
			opener.setY(opener.getY() - pushHBottom);
		}
		// Pop-up containers cover the whole screen
		if (mapLayerShouldLayout)
		{
			Container activeContainer = null;
			// The chocolate options take precedence over the UGC container when both exist.
			if (m_chocolateOptions != null)
			{
				activeContainer = m_chocolateOptions;
			}
			else if (m_ugcContainer != null)
			{
				activeContainer = m_ugcContainer;
			}
			if (activeContainer != null)
			{
				activeContainer.setWidth(getWidth());
				activeContainer.setHeight(getHeight());
				activeContainer.setX(0);
				activeContainer.setY(0);
			}
			// Clear layout mask
			bm &= ~(1 << popUp);
		}
		if (UgcLayerShouldLayout)
		{
			layoutUgc();
			bm &= ~(1 << ugc);
		}
		if (speedLimitLayerShouldLayout)
		{
			layoutSpeedLimit();
			// Clear layout mask
			bm &= ~(1 << speedLimitLayer);
		}
		// Perform layout necessary for findMe button if needed
		if (findMeShouldLayout)
		{
			bm &= ~(1 << layerFindMeBtn);
			bm |= doLayoutFindMe(bm, bmGenericLayers);
		}
		// The zoom bar is also laid out again when only the carousel opener moved, since its y is
		// computed from the opener.
		if (m_zoomButtonsBar != null && (zoomBtnShouldLayout || carouselOpenerLayerShouldLayout))
		{
			bm &= ~(1 << layerZoomBtn);
			layoutZoomBtn();
		}
		return bm; 
	}

	/**
	 * Sizes the speed-limit icon to its background image, places it at the bottom-left margin and
	 * pads the info bar's left side past it. Example: a 60x60 image with left margin 8 and right
	 * margin 4 puts the icon at x 8 and gives the bar a left padding of 72.
	 */
	private void layoutSpeedLimit()
	{
		Component speedLimitIcon = m_navInfoBar.getSpeedLimitIcon();
		Image bg = speedLimitIcon.getStyle().getBgImage();
		speedLimitIcon.setPreferredSize(new Dimension(bg.getWidth(), bg.getHeight()));
		speedLimitIcon.setSize(speedLimitIcon.getPreferredSize());
		speedLimitIcon.setX(speedLimitIcon.getStyle().getMargin(Component.LEFT));
		speedLimitIcon.setY(getHeight() - speedLimitIcon.getHeight() - speedLimitIcon.getStyle().getMargin(Component.BOTTOM));
		if (m_navInfoBar != null)
		{
			m_navInfoBar.getStyle().setPadding(Component.LEFT, speedLimitIcon.getX() + speedLimitIcon.getWidth() + speedLimitIcon.getStyle().getMargin(Component.RIGHT));
		}
	}
	
	/**
	 * Height a displayed notification pushes down: its GUI height plus m_animValue plus its bottom
	 * margin, e.g. 100 + (-40) + 6 = 66. Returns 0 when no notification is displayed or it has no
	 * GUI component.
	 */
	public int getPushNtfyH(boolean includeY)
	{
		Notification notification;
		Component notificationGui;
		int pushH = 0;
		int guiNtfyH;
		notification = getNotification();
		if(notification != null && notification.isDisplayed())
		{
			notificationGui = getGuiComponent();
			if(notificationGui != null)
			{
				guiNtfyH = notificationGui.getHeight()+notification.m_animValue;
				pushH = guiNtfyH + notificationGui.getStyle().getMargin( false, Component.BOTTOM);
			}
		}
		return(pushH);
	}
	
	/**
	 * Puts the UGC button at the left edge, lifted by the taller of the speed-limit icon and the
	 * attached info bar, plus the banner and any widget with anchor bit 0x100. Example: icon 60,
	 * bar 80 and banner 50 give 130; with a height of 800 and a 70-pixel button, y is 600.
	 */
	private void layoutUgc()
	{
		int pushHBottom = 0;
		if (m_navInfoBar.getSpeedLimitIcon() != null)
		{
			pushHBottom = m_navInfoBar.getSpeedLimitIcon().getPreferredH(); 
		}
		if (m_navInfoBar != null && m_navInfoBar.getParent() != null )
		{
			pushHBottom = Math.max(m_navInfoBar.getPreferredH(), pushHBottom);
		}
		Banner banner = getBanner();
		Widget widget = getWidget();
		if (banner != null)
		{
			pushHBottom += banner.getHeight();
		}
		// Keep the button above a bottom-anchored widget
		if (widget != null && (widget.getValidAnchor() & 0x100) != 0)
		{
			pushHBottom += widget.getHeight();
		}
		m_ugcButton.setSize(m_ugcButton.getPreferredSize());
		m_ugcButton.setX(0);
		m_ugcButton.setY(getHeight() - m_ugcButton.getHeight() - pushHBottom);
	}

	/**
	 * The call key fires m_callCommand and falls back to the command listener if the command left
	 * the event unconsumed. The left soft key opens the options menu only when overrideNativeMenu
	 * returns true, which this class's version does not.
	 */
	public void keyReleased(int keyCode)
	{
		if (keyCode == Display.getInstance().getCallKeyCode()) 
		{
			ActionEvent evt = new ActionEvent(m_callCommand);
			m_callCommand.actionPerformed(evt);
			if (!evt.isConsumed())
			{
				getCommandListener().actionPerformed(evt);
			}
		}
		else
		{
			/*
			 * Only left SK is captured for native menu
			 */
			if(keyCode == leftSK && overrideNativeMenu())
			{
				actionPerformed(new ActionEvent(m_optionsCmd, 1058));
			}
			else
			{
				super.keyReleased(keyCode);
			}
		}
	}

	/**
	 * Recalculates NavComp's header offset once the component is initialized; setWidget does the
	 * same after a widget change.
	 */
	protected void initComponent()
	{
		super.initComponent();
		m_navComp.updateHeaderOffset(true);
	}

	public void setWidget(Widget widget)
	{
		super.setWidget(widget);

		// Update NavComp header offset
		m_navComp.updateHeaderOffset(true);
	}
	
	public boolean overrideNativeMenu()
	{
		return false;
	}
	
	/**
	 * Gesture callbacks are forwarded unchanged to NavComp.
	 */
	public void scaleGestureStarted(int x, int y)
	{
		m_navComp.scaleGestureStarted(x, y);
	}

	public void scaleGestureOccured(int x, int y, int multiplierX, int multiplierY)
	{
		m_navComp.scaleGestureOccured(x, y, multiplierX, multiplierY);
	}

	public void scaleGestureCompleted(int totalMultiplierX, int totalMultiplierY)
	{
		m_navComp.scaleGestureCompleted(totalMultiplierX, totalMultiplierY);
	}

	public void rotateGestureStarted(int x, int y)
	{
		m_navComp.rotateGestureStarted(x, y);
	}

	public void rotateGestureOccured(int x, int y, int rotateAngle)
	{
		m_navComp.rotateGestureOccured(x, y, rotateAngle);
	}

	public void rotateGestureCompleted(int totalRotateAngle)
	{
		m_navComp.rotateGestureCompleted(totalRotateAngle);
	}

	public void multiPointerPressed(int[] x, int[] y)
	{
		super.multiPointerPressed(x, y);
		// NavComp stays in multi-touch mode until the matching multiPointerReleased.
		m_navComp.setMultiTouch(true);
	}

	public void multiPointerReleased(int[] x, int[] y)
	{
		super.multiPointerReleased(x, y);
		m_navComp.setMultiTouch(false);
	}

	/**
	 * Any proximity sensor update starts voice recognition when customization enables it and none
	 * is running; the sensor data itself is not inspected.
	 */
	public void onSensorUpdated(Object sensorData)
	{
		if(!m_sttRunning && IncaResourceManager.getInstance().getCustomization().isTrue("USE_STT"))
		{
			if(m_app.m_sysServices.startVoiceRecognize(null, this))
			{
				m_sttRunning = true;
			}
		}
	}
	
	/**
	 * Matches recognized texts, in the order given, against three voice keywords and runs only the
	 * first match's command, falling back to the command listener when it is unconsumed. The
	 * running flag is cleared whether or not anything matched. Example: texts hello, call, voice
	 * trigger only the call command.
	 */
	public void onVoiceRecognizeDone(Vector texts)
	{
		if ((texts != null) && (texts.size() > 0))	
		{
			//voice commands
			Hashtable actions = new Hashtable();
			actions.put("voice", m_toggleSoundCommand);
			actions.put("overview", m_overviewMapCommand);
			actions.put("call", m_callCommand);
			int numOfTexts = texts.size();
			for (int i = 0; i < numOfTexts; i++)
			{
				if (actions.containsKey(texts.elementAt(i)))
				{
					TMCommand command = (TMCommand)actions.get(texts.elementAt(i));
					ActionEvent evt = new ActionEvent(command);
					command.actionPerformed(evt);
					if (!evt.isConsumed())
					{
						getCommandListener().actionPerformed(evt);
					}
					break;
				}
			}
		}
		m_sttRunning = false;
	}
	
	public void onVoiceRecognizeAbort()
	{
		m_sttRunning = false;
	}

	/**
	 * Attaches the find-me button as its layer each time the screen is displayed, before the base
	 * class runs.
	 */
	public void onDisplay()
	{
		if (m_findMeButton != null)
		{
			setLayer("FindMeBtn",m_findMeButton);
		}
		super.onDisplay();
	}
	
	// Add zoom in/out buttons
	protected void addZoomButtons()
	{
		// Builds a vertical bar with zoom in (command 1072) and zoom out (command 1071) buttons
		// that report press and release to pressed and released, then shows it according to the
		// map's current mask.
		m_zoomButtonsBar = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		m_zoomButtonsBar.setUIID("NavZoomCont");
		m_zoomInBtn = new ExTouchButton(new Command(null, 1072), this, "ZoomBtnIn");
		m_zoomInBtn.setContentFromStyle(2);
		m_zoomInBtn.setStateListener(this);
		m_zoomButtonsBar.addComponent(m_zoomInBtn);
		m_zoomOutBtn = new ExTouchButton(new Command(null, 1071), this, "ZoomBtnOut");
		m_zoomOutBtn.setContentFromStyle(2);
		m_zoomOutBtn.setStateListener(this);
		m_zoomButtonsBar.addComponent(m_zoomOutBtn);
		int showOnMapMask =  m_app.getOGLMap().showOnNavScreenControls();
		showZoomButtons ((showOnMapMask & 1) != 0, (showOnMapMask & 2)!= 0);
		
	}

	/**
	 * Detaches the bar when neither direction applies. Otherwise it enables each button to match
	 * its flag, attaches the bar as the ZoomBtn layer if needed and lays it out. Example: true,
	 * false keeps the bar with only zoom in enabled.
	 */
	private void showZoomButtons(boolean showIn, boolean showOut)
	{
		if (m_zoomButtonsBar != null)
		{
			if (!showIn && !showOut)
			{
				if (m_zoomButtonsBar.getParent() != null)
				{
					removeLayer(m_zoomButtonsBar);
				}
			}
			else
			{
				if (m_zoomInBtn != null && m_zoomOutBtn != null)
				{
					m_zoomInBtn.setEnabled(showIn);
					m_zoomOutBtn.setEnabled(showOut);
				}
				if (m_zoomButtonsBar.getParent() == null)
				{
					setLayer("ZoomBtn",m_zoomButtonsBar);
				}
				layoutZoomBtn();
			}
		}
	}

	/**
	 * While the loading flag is set, queues doRun with id 0 through callSeriallySafe.
	 */
	public void rendererIsReady()
	{
		if (m_showLoadingPopUp)
		{
			TMRunnable runnable = new TMRunnable(0,this,null);
			m_app.callSeriallySafe(runnable);
		}
	}
	
	
	/**
	 * Holds the map action active while the button is down, 3 for the zoom-in button and 4 for
	 * zoom-out; released turns it off.
	 */
	public void pressed(TouchButton button)
	{
		if (button == m_zoomInBtn)
		{
			m_app.getOGLMap().setAction(3,true);
		}
		else if (button == m_zoomOutBtn)
		{
			m_app.getOGLMap().setAction(4,true);
		}
	}
	
	/**
	 * Resets an enabled button's state to 0 and ends the map action started in pressed.
	 */
	public void released(TouchButton button, boolean contains)
	{
		if (button.isEnabled())
		{
			button.setState((byte)0);
		}
		if (button == m_zoomInBtn)
		{
			m_app.getOGLMap().setAction(3,false);
		}
		else if (button == m_zoomOutBtn)
		{
			m_app.getOGLMap().setAction(4,false);
		}
	}
	
	/**
	 * Runs the work queued by rendererIsReady; clearing the flag here stops later renderer
	 * notifications from queuing it again.
	 */
	public void doRun(int id, Object refData)
	{
		if (id == 0)
		{
			// Remove the loading background
			getStyle().setBackgroundType((byte)10);
			m_navComp.rendererIsReady();
			m_showLoadingPopUp = false;
		}
	}
}
