/*
 * Main map screen of the app: it builds the back and search commands, the header, the show-results
 * button and the carousel, and then drives startup through show(), onDisplay() and timer alarms.
 * On the first screen, show() places the map at the last GPS fix, the last displayed location or a
 * configured default. If no fix was available then, onGps() later refines the zoom. Flags such as
 * m_screenAfterNavMode, m_shouldReCalcZoomOnNextGps and the alarm fields link these callbacks.
 * show() sets the state that onDisplay() reads, and onHideScreen() undoes the tooltip, alarm and
 * route state.
 */
package inca.app.gui.touch.screens.main;

import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.Tooltip;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.handlers.AbstractSocialHandler;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class MainScreen extends AMapScreen {
	private Tooltip		m_GpsUnAvailableToolTip;
	private IncaAlarm	m_alarmGpsUnAvailable;
	private Tooltip		m_findingLocationToolTip;
	/**
	 * Set in show() when a navigation instruction message is pending; clearRoute() uses it to
	 * clear the message and the post-navigation map only once.
	 */
	private boolean		m_screenAfterNavMode;
	protected IncaAlarm m_alarmIdle = null;
	private boolean		m_isFirstPaint = true;
	/**
	 * Set when the first screen opened without a GPS packet; onGps() clears it once it has
	 * recomputed the zoom from a packet and a map centre.
	 */
	private boolean		m_shouldReCalcZoomOnNextGps = false;
	
	protected boolean	m_useHomeScreen = false;
	private ExTouchButton m_showResultButton;

	public MainScreen() {
		super(Polaris.m_app, 501);

		m_bAddBackToHomeCommand = false;// we dont need this screen to take care
		// of back to home

		m_useHomeScreen = IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN");

		//if using home screen, redirect back button to go to home screen
		setBackCommand(!m_useHomeScreen ? new Command(Translator.getText(1164), 100076) : new Command(Translator.getText(1164), 1008));	
		
		setSearchCommand(new Command(Translator.getText(1300), 100071));

		m_mapComp.setInterActiveMode((byte) 2, false);
		m_mapComp.setMapType((byte) 2);
		m_mapscreenTypeAudit = 22;

		m_showResultButton = new ExTouchButton(new Command(Translator.getText(1140), 100091), this, "ShowResultButton");
		m_showResultButton.setText(2, Translator.getText(1140), 1);
		// The button is layered in here only if a previous search exists;
		// checkAndSetLastSearchResults() re-evaluates this on every onShowScreen().
		if (m_app.isLastSearchResultAvailable()) {
			setLayer("BackToList", m_showResultButton);
		}

		boolean useToolsButtonText = IncaResourceManager.getInstance().getCustomization().isTrue("USE_TOOLS_BUTTON_TEXT");
		// The two header variants differ only in the second command id, the order of the first two
		// index values, and the button style name and label.
		if (m_useHomeScreen) {
			TouchLookAndFeel.getInstanceTouch().createMainHeader(this, false, useToolsButtonText,
					100070, 100103, 100072, 100073,
					1, 0, 2, 3,
					"HomeBtn", Translator.getText(562));
		} else {
			TouchLookAndFeel.getInstanceTouch().createMainHeader(this, false, useToolsButtonText,
					100070, 100071, 100072, 100073,
					0, 1, 2, 3,
					"WhereToBtn", Translator.getText(1300));
		}

		Carousel carousel = new Carousel("map", IncaResourceManager.getInstance().getCarousel().getWidgets("map"), this, m_app, m_app.m_carouselStore);
		setCarousel(carousel);
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	public boolean hideSearchControl(boolean animate) {
		boolean toReturn = false;
		if (super.hideSearchControl(animate)) {
			//reset header only if home screen is not used
			if (ScreenManager.current() == this && !m_useHomeScreen) {
				TouchLookAndFeel.getInstanceTouch().resetMainHeader(-1);
			}
			toReturn = true;
		}
		return toReturn;
	}

	public int doLayoutLayers(Container content, int validBitmask, int layersBitMask) {
		// The base returns a bitmask of layers still needing layout; this override lays out the
		// BackToList layer itself and clears its bit so it is not laid out twice. Example: if
		// BackToList is layer 3 its mask is 8, and a valid mask of 10 becomes 2 after
		// layoutShowResults().
		validBitmask = super.doLayoutLayers(content, validBitmask, layersBitMask);

		int showResultsBitmask = 1 << getContentPaneLayers().getLayerNum("BackToList");
		boolean isShowresultVisable = m_showResultButton != null && (showResultsBitmask & validBitmask) != 0;
		if (isShowresultVisable) {
			validBitmask &= ~showResultsBitmask;
			layoutShowResults();
		}

		return validBitmask;
	}

	private void layoutShowResults() {
		m_showResultButton.setX(m_showResultButton.getStyle().getMargin(false, Component.LEFT));
		m_showResultButton.setSize(m_showResultButton.getPreferredSize());

		// upperY is the lowest y the button may take: below the header's bottom margin, a
		// top-anchored tooltip and an anchored widget, whichever reaches furthest down.
		int y = 0;
		int upperY = 0;
		Header h = getHeader(false);
		if (h != null) {
			upperY += h.getY() + h.getHeight() + h.getStyle().getMargin(false, Component.BOTTOM);
		}
		Tooltip t = getToolTip();
		if (t != null && (t.getAnchor() & 1) != 0) {
			// A top-anchored tooltip's bottom edge is compared with the header bound.
			upperY = Math.max(t.getY() + t.getHeight(), upperY);
		}
		Widget w = getWidget();
		if (w != null && (w.getValidAnchor() & 2) != 0 && w.getX() >= 0) {
			upperY = Math.max(w.getY() + w.getHeight(), upperY);
		}

		// align the button's center with the find-me button's center
		if (m_findMeButton != null) {
			// Example: a find-me button at y 200 with height 60 and this button 40 high gives y =
			// 200 + 30 - 20 = 210; if upperY is 250 the button goes to 250 instead.
			y += m_findMeButton.getY() + m_findMeButton.getHeight() / 2;
			y -= m_showResultButton.getHeight() / 2;
		} else {
			// Without a find-me button y stays 0, so the button sits at upperY plus its own top
			// margin.
			upperY += m_showResultButton.getStyle().getMargin(false, Component.TOP);
		}

		m_showResultButton.setY(y > upperY ? y : upperY);

		// Only the button's own area is repainted.
		repaint(m_showResultButton.getX(), m_showResultButton.getY(), m_showResultButton.getWidth(), m_showResultButton.getHeight());
	}

	/**
	 * Picks the start location in this order: the last valid GPS packet while GPS is connected,
	 * then the last displayed location, then a default from customization. It then stores the
	 * location and zoom as map params and as the best current location, flagged as not valid.
	 */
	private void moveMapToInitLocation() {
		Location initialLoc = null;

		// Try the init loc to be the last gps
		GPSPacket p = null;
		if (!m_app.m_posEngine.gpsDisconnected()) {
			p = m_app.m_posEngine.getLastValidGpsPacket(false /* firstFix */);
			if (p != null) {
				initialLoc = new Location(p);
				initialLoc.populateMixels();
			}
		}

		if (initialLoc == null) {
			initialLoc = m_app.m_locationRepository.getLastDisplayedLocation();
		}
		if (initialLoc == null) {
			// No current gps and no last known loc. Use default init loc
			initialLoc = new Location((byte) 11);
			Customization cust = IncaResourceManager.getInstance().getCustomization();
			// If either field is missing or not a number, the catch sets both built-in
			// coordinates, so latitude and longitude never come from two different sources.
			try {
				initialLoc.m_latitude = Integer.valueOf(cust.getCustomizationField("INITIAL_MAP_LATITUDE"));
				initialLoc.m_longitude = Integer.valueOf(cust.getCustomizationField("INITIAL_MAP_LONGITUDE"));
			} catch (Exception e) {
				initialLoc.m_latitude = 32164819;
				initialLoc.m_longitude = 34812170;
			}
			initialLoc.populateMixels();
		}// else: take the last known loc or gps's loction.
		int zoom = initialLoc.getZoomLevel();

		// The location's own zoom is replaced only on the first screen: from the GPS accuracy if a
		// packet was used, otherwise from the startup radius, with a retry deferred to onGps().
		if (m_app.m_isInFirstScreen) {
			if (p != null) {
				zoom = calcZoomByGpsCell(initialLoc.m_latitude, p);
			} else {
				// No gps, re-calc zoom when we get the first gps fix
				m_shouldReCalcZoomOnNextGps = true;
				int radiusToDisplay = 0;
				radiusToDisplay = IncaResourceManager.getInstance().getCustomization().getInt("MAP_STARTUP_MINIMUM_RADIUS");
				// A radius of 0 or less keeps the location's own zoom.
				if (radiusToDisplay > 0)
				{
					zoom = calcZoomLevelFromRadius(initialLoc.m_latitude, radiusToDisplay);
				}
			}
		}
		
		
		byte style = 2;
		MapParams msp = new MapParams(initialLoc, zoom, style);
		m_app.setMapParams(msp);
		m_app.m_locationRepository.setBestCurrentLocation(initialLoc, false /* valid */);
	}

	/**
	 * Starts at zoom 0 with a span of the shorter of width and (height minus menu) times meters
	 * per pixel, and doubles the span per step until it covers twice the radius, capped at 17.
	 * Example: a 1000 m span and a radius of 3000 give minScale 6000; 1000, 2000, 4000, 8000 ends
	 * at zoom 3.
	 */
	private int calcZoomLevelFromRadius(int lat, int radiusToDisplay) {
		int zoom = 0;
		int w = getWidth();
		int h = getHeight() - getMenuHeight();
		int screenDim = w < h ? w : h;
		long scaleInMeters = screenDim * TopologyUtil.getScaleMetersPerPixel(lat, zoom);
		int minScale = 2 * radiusToDisplay;
		// double the displayed distance per zoom level until the requested diameter fits
		while (minScale > scaleInMeters && zoom < 17) {
			scaleInMeters <<= 1;
			zoom++;
		}
		return zoom;
	}

	private int calcZoomByGpsCell(int lat, GPSPacket p) {
		int zoom = 0;
		// Packets from any source other than 1 yield zoom 0.
		if (p.m_source == 1) {
			zoom = calcZoomLevelFromRadius(lat, p.m_posAccuracy);
		}
		return zoom;
	}

	/**
	 * Rebuilt on each onShowScreen() after removeAllCommands(), so the customization flags and
	 * network availability are rechecked every time; about, settings, exit and support are added
	 * unconditionally.
	 */
	protected void initMenuCommands() {

		addCommand(new Command(Translator.getText(1221), Images.getImage("/i/menus/mi_about.png"), 100082));

		if (IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED"))
		{
			addCommand( new Command(Translator.getText(1351), Images.getImage("/i/menus/mi_help.png"), 100083));
		}

		if (AbstractSocialHandler.areNetworksAvilable()){
			addCommand(new Command(Translator.getText(750), Images.getImage("/i/menus/mi_my_profiles.png"), 100101));
		}

		addCommand(new Command(Translator.getText(1550), Images.getImage("/i/menus/mi_settings.png"), 100074));

		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_STORE_OPTION"))
		{
			addCommand( new Command(Translator.getText(1582), Images.getImage("/i/menus/mi_store.png"), 100085));
		}
		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION"))
		{
			addCommand(new Command(Translator.getText(60), Images.getImage("/i/menus/mi_my_account.png"), 100081));
		}
		addCommand(new Command(Translator.getText(1164), Images.getImage("/i/menus/mi_exit.png"), 100076));

		addCommand(new Command(Translator.getText(493), Images.getImage("/i/menus/mi_support.png"), 100075));

	}

	public void actionPerformed(ActionEvent evt) {
		int cmd = evt.getCommand().getId();

		// The search pane is closed before the base class handles these ids.
		if ((cmd == 1004 ||
				cmd == 100055 ||
				cmd == 100056 ||
				cmd == 100103)
				&& m_searchCont != null && m_searchCont.isVisible())
		{
			//close search pane (if opened) when back or search results are displayed
			hideSearchControl(true);
		}

		super.actionPerformed(evt);
		// If the base consumed the event, this screen's own ids are not handled.
		if (evt.isConsumed())
			return;

		switch (cmd) {
		case 1008:
			openHomeScreen();
			break;
		case 100006:
		case 100007:
			clearRoute();
			// Route-clear ids return without consuming the event, as do unknown ids below; only
			// 1008 and 100091 reach evt.consume().
			return;
		case 100091:
			m_app.showSavedSearchStack();
			break;
		default:
			return; //does nothing
		} 
		evt.consume();
	}

	public void show() {
		// first check if we are coming back from navigation mode
		if (m_app.m_navInstructionMessage != null)
		{
			m_screenAfterNavMode = true;
			m_initBubbleLoc = m_app.m_locationRepository.m_currDestination;
		}
		else
		{
			m_screenAfterNavMode = false;
		}

		// set to initial loc if needed
		if (m_app.m_isInFirstScreen && m_initBubbleLoc==null)
		{
			moveMapToInitLocation();
		}

		super.show();
	}

	public void onDisplay()
	{
		m_app.m_isPostMainScreen = true;

		// show instructions if we are coming back from navigation mode
		if (m_app.m_navInstructionMessage != null && m_app.m_navInstructionMessage.length() > 0)
		{
			// The tooltip shows the pending navigation message, with 15000 passed as its last
			// argument.
			Tooltip toolTip = new Tooltip(this, m_app.m_navInstructionMessage, null, false, 1, 15000);
			setTooltip(toolTip);
			revalidate();
		}

		if (m_initBubbleLoc != null && m_findMeButton != null) {
			setFollowMeMode(false);
			m_findMeButton.handleStateUpdate((byte) 1);
		}

		if (m_app.m_isInFirstScreen) {
			Location	loc;

			loc = m_app.getMapCenter();
			if (AppSettings.V_showAdvertisementPermit) {
				if (loc != null) { // Ligth crash on missing mapcenter.
					m_app.reverseGeoCode(loc);
				}
			}

			// Alarm 10 later calls inFirstScreen() and alarm 20 starts the idle check; both are
			// handled in doAlarm().
			IncaTimer.setAlarm(10, this, 2000);
			IncaTimer.setAlarm(20, this, 5000);
		}

		// isBack() is read before super.onDisplay(), so the later check uses the value from before
		// the base call.
		final boolean isBack = isBack();
		super.onDisplay();
		
		//open home tab on first display or when returning back
		if ((m_app.m_isInFirstScreen) || ((isBack) && !TouchLookAndFeel.getInstanceTouch().isCurrentTab(1)))
		{
			openHomeScreen();
		}
		else
		{
			//If home screen is not used, keep the sandwich button in the header
			TouchLookAndFeel.getInstanceTouch().resetMainHeader(!m_useHomeScreen ? 0 : 1);
		}
		// Cleared after use, so the first-screen branches in show() and onDisplay() do not run
		// again.
		m_app.m_isInFirstScreen = false;

		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_OPEN_CAROUSEL_ON_MAIN_SCREEN"))
		{
			Carousel carousel = getCarousel();
			if (carousel != null)
			{
				carousel.open();
			}
		}
	}

	public void onShowScreen() {
		// Portrait uses header style 1 with anchor 2, landscape uses style 2 with anchor 4;
		// sizeChanged() repeats this choice.
		if (isPortraitDisplay()) {
			setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false, isBack() && !TouchLookAndFeel.getInstanceTouch().isCurrentTab(1), false),
					(byte) 1,
					"TabBarBottomShadow");
			getHeader(false).setAnchor(2);
		} else {
			setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(true, isBack() && !TouchLookAndFeel.getInstanceTouch().isCurrentTab(1), false),
					(byte) 2,
					"TabBarBottomShadow");
			getHeader(false).setAnchor(4);
		}

		super.onShowScreen();
		m_app.setMapAccuracy(true);

		checkAndSetLastSearchResults();

		removeAllCommands();
		initMenuCommands();
	}

	public void checkAndSetLastSearchResults() {
		// Add the back search to the map screen only (when not showing the new location of the result)
		if (m_app.isLastSearchResultAvailable()) {
			// Detaching first keeps the button from being added under a second parent when it is
			// layered again.
			if (m_showResultButton.getParent() != null) {
				m_showResultButton.getParent().removeComponent(m_showResultButton);
			}
			setLayer("BackToList", m_showResultButton);
		} else if (m_showResultButton.getParent() != null) {
			m_showResultButton.getParent().removeComponent(m_showResultButton);
		}
	}

	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		boolean isPort = isPortraitDisplay();
		byte headerAnchor = (byte) (isPort ? 2 : 4);
		byte headerStyle = (byte) (isPort ? 1 : 2);

		// Unlike onShowScreen(), the header is rebuilt here with the back flag false.
		setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(isPort ? false : true, false, false), headerStyle, "TabBarBottomShadow");
		getHeader(false).setAnchor(headerAnchor);
	}

	public void onHideScreen() {
		// Cancels the pending GPS-unavailable alarm so it cannot fire while the screen is hidden.
		if (m_alarmGpsUnAvailable != null) {
			IncaTimer.cancelAlarm(m_alarmGpsUnAvailable);
			m_alarmGpsUnAvailable = null;
		}
		Tooltip curTooltip = getToolTip();
		// Only tooltips this screen created are removed; a tooltip set elsewhere stays.
		if ((m_findingLocationToolTip != null && m_findingLocationToolTip == curTooltip) ||
				(m_GpsUnAvailableToolTip != null && m_GpsUnAvailableToolTip == curTooltip)) {
			removeTooltip();
		}
		clearRoute();
		super.onHideScreen();
		m_app.setMapAccuracy(false);
	}

	private void clearRoute() {
		if (m_screenAfterNavMode) {
			m_screenAfterNavMode = false;
			m_app.m_navInstructionMessage = null;
			m_app.clearMapAfterNav();
		}
	}

	protected void searchingStarted() {
		// Only one 30000 ms GPS alarm is pending at a time; alarm 30 in doAlarm() and
		// onHideScreen() reset the field, so a later search can arm it again.
		if (m_alarmGpsUnAvailable == null) {
			m_alarmGpsUnAvailable = new IncaAlarm(30);
			IncaTimer.setAlarm(m_alarmGpsUnAvailable, this, 30000);
		}
	}

	public boolean doAlarm(int alarmID) {
		switch (alarmID) {
			case 10:
				m_app.inFirstScreen();
				break;
			case 20: {
					// In push idle mode alarm 6577 is armed for 60000 ms; a key or pointer press
					// before it fires cancels it through cancelIdleMode().
					if (m_app.m_isJavaPushIdleMode) {
						m_alarmIdle = new IncaAlarm(6577);
						IncaTimer.setAlarm(m_alarmIdle, this, 60000);
					}
					if (!m_app.m_isJavaPushIdleMode && AppSettings.s_needRedisplaySMSNotification) {
						m_app.redisplaySMSNotification();
					}
				}
				break;

			case 30: {
					m_alarmGpsUnAvailable = null;
					// The unavailable tooltip appears only if the find-me button is still seeking
					// and there is neither a GPS nor a cell fix.
					if (m_findMeButton != null && m_findMeButton.isInSeekState() && !m_app.hasGpsOrCellFix()) {
						m_GpsUnAvailableToolTip = new Tooltip(this, Translator.getText(56),
								null, false, 1, 10000);
						setTooltip(m_GpsUnAvailableToolTip);
					}
				}
				break;

			case 6577:
				
					// Both settings flags are set under the settings lock before the app exits,
					// marking the notification redisplay for saving.
					synchronized (AppSettings.m_rmsLock) {
						AppSettings.s_needRedisplaySMSNotification = true;
						AppSettings.m_bNeedSave = true;
					}
					m_app.exitImmediate(false);
				break;
			default:
				super.doAlarm(alarmID);
		}// if not one of the above then call super
		// Always returns false, including after the base handled an unknown id.
		return false;
	}

	protected void notifyKeyEvent(int type, int keyCode) {
		super.notifyKeyEvent(type, keyCode);
		cancelIdleMode();
	}

	public void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
		cancelIdleMode();
	}

	/**
	 * Does nothing unless the idle alarm is pending; otherwise it cancels the alarm and notifies
	 * the app once.
	 */
	private void cancelIdleMode() {
		if (m_alarmIdle != null)
		{
			IncaTimer.cancelAlarm(m_alarmIdle);
			m_alarmIdle = null;
			m_app.onSwitchOffStartupIdleAlarm();
		}
	}

	public void onGps() {
		super.onGps();
		Tooltip curTooltip = getToolTip();
		if ((m_findingLocationToolTip != null && m_findingLocationToolTip == curTooltip) ||
				(m_GpsUnAvailableToolTip != null && m_GpsUnAvailableToolTip == curTooltip)) {
			// The screen's own tooltip is removed only once a GPS or cell fix exists.
			if (m_app.hasGpsOrCellFix()) {
				removeTooltip();
			}
		}
		if (m_shouldReCalcZoomOnNextGps && m_app.m_posEngine != null) {
			// The flag stays set until both a packet and a map centre are available, so later
			// onGps() calls retry.
			GPSPacket p = m_app.m_posEngine.getValidPosition(30000); // last fix
			// in 30 sec
			if (p != null) {
				Location loc = m_app.getMapCenter();
				if (loc != null) {
					m_shouldReCalcZoomOnNextGps = false;
					int zoom = calcZoomByGpsCell(loc.m_latitude, p);
					m_app.setMapParams(new MapParams(zoom), true);
					m_app.mapInvokeUpdateSoon();
				}
			}
		}
	}

	public void openHomeScreen()
	{
		// Without the home screen this does nothing.
		if (m_useHomeScreen)
		{
			setIsBack(true);
			m_app.getScreen(594).show();
		}
	}

	/**
	 * show the main map screen and select a specific carousel widget
	 * 
	 * @param widgetId
	 * @param execute
	 *            - whether the command of the widget should be executed
	 */
	public void showAndSelectWidget(String widgetId, boolean execute)
	{
		show();
		openCarousel(true, widgetId, execute);
	}

	protected void addZoomButtons() {
		super.addZoomButtons();
		boolean showSearchOnMap = IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_SEARCH_ON_MAP_BUTTON");
		if (showSearchOnMap) {
			//add search button at the beginning of buttons
			ExTouchButton Search = new ExTouchButton(new Command(null, 100071), this, "SearchBtn");
			Search.setContentFromStyle(2);
			// Index 0 puts the search button ahead of the buttons the base added.
			m_buttonsBar.addComponent(0, Search);
		}
	}

	public void onPop(){
		super.onPop();
		cancelIdleMode();
		TouchLookAndFeel.getInstanceTouch().clearMainHeader();	
	}

	/**
	 * make sure map tab is selected when model dialog opens in main screen
	 */
	public void setMainHeaderToMap() {
		// Index 1 with the home screen and 0 without, matching the choice made in onDisplay().
		TouchLookAndFeel.getInstanceTouch().resetMainHeader(m_useHomeScreen ? 1 : 0);
	}
	
}
