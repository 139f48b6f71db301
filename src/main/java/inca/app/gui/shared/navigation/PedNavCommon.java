/*
 * Runs the shared logic of a pedestrian navigation screen. It keeps the route's itinerary list
 * selection, the app's browsing flag and its own nav/pan state in step, and pushes instruction
 * text, carousel data and the maneuver arrow to the owning screen through IPedNavScreen callbacks.
 * GPS ticks enter through onGps, which updates fix state, instructions and the info bar, and may
 * raise a dialog offering real navigation or a return to nav mode. List changes arrive through
 * dataChanged, timer expiry through doAlarm, and dialog buttons through actionPerformed;
 * onShowScreen must run before list changes are heard.
 */
package inca.app.gui.shared.navigation;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMTextArea;

import inca.app.Polaris;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.map.MapComponent;
import inca.app.storage.AppSettings;
import inca.app.utils.AppUtils;
import inca.engines.navigation.ItineraryInfo;
import inca.engines.navigation.NavigationData;

public class PedNavCommon implements IAlarmWaiter, ActionListener, DataChangedListener{

	/**
	 * Gates checkAndShowSetNavModeDialog; it is cleared once that dialog shows, on setNavMode, on
	 * cancel and on list change type 1, and set when browsing or panning starts before the
	 * pedestrian maneuver is reached.
	 */
	public boolean m_allowSetNavModeDialog;	
	private IncaAlarm m_autoBackToMyLocAlarm;
	private boolean m_dataChangeListenerAdded;

	public boolean m_hasGpsOrCellFix;
	public boolean m_isManualMode;
	/**
	 * Distance to destination captured when the auto-back alarm is armed, the baseline doAlarm
	 * measures progress against.
	 */
	private int m_lastDistanceToDest;
	/**
	 * Head itinerary item last shown in nav mode, compared by reference so the carousel refreshes
	 * only when a different item object heads the list.
	 */
	private ItineraryInfo m_lastInfo;
	public boolean m_showingStartRealNavDialog;
	public boolean m_startAsBrowse;
	public boolean m_startAsNav;
	public boolean m_startAsPan;
	
	private final int AUTO_BACT_TO_MY_LOC_ALARM_TIME = 10000;
	/**
	 * Progress threshold in doAlarm: the distance to destination must drop by more than this since
	 * the alarm was armed.
	 */
	private final int DELTA_DISTANCE_FOR_KEEP_MOVING = 20;
	private final int MAX_PACKET_WAIT_TIME = 10000;
	
	public boolean m_isInNavState = true;
	private boolean m_noGpsNotified = false;
	/**
	 * Scratch buffers reused on every arrow update to avoid allocation; index 2 of the route
	 * result carries the arrow angle.
	 */
	private int[] m_resultPoint = new int[3];
	
	
	private Polaris m_app;
	private IPedNavScreen m_screen;
	private MapComponent m_mapComp;
	private Carousel m_carousel;
	
	private final int m_startRealNavCmdId;
	private final int m_autoSetNavModeCmdId;
	private final int m_cancelAutoSetNavModeCmdId;
	
	
	public byte m_navMode;
	private int[] m_tmpGeoPair;
	/**
	 * Filled from the selected itinerary item while browsing or in manual mode, so the carousel
	 * shows that step instead of live navigation data.
	 */
	private NavigationData m_dummyNavData;
	
	public NavInfoBar2 m_navInfoBar;
	public ListModel m_listModel;
	
	
	public PedNavCommon(Polaris app, IPedNavScreen screen, MapComponent mapComp,
			Carousel carousel, int startCarNavCmdId, int autoSetNavModeCmdId,
			int cancelAutoSetNavModeCmdId) {
		m_app = app;
		m_screen = screen;
		m_mapComp = mapComp;
		m_carousel = carousel;
		
		m_startRealNavCmdId = startCarNavCmdId;
		m_autoSetNavModeCmdId = autoSetNavModeCmdId;
		m_cancelAutoSetNavModeCmdId = cancelAutoSetNavModeCmdId;
		
		m_mapComp.setMapType((byte) 1);
		
		// -1 makes the next updateDisplayedManuver see any other mode as a change and reset the
		// change flags.
		m_navMode = -1;
		m_tmpGeoPair = new int[2];
		m_dummyNavData = new NavigationData();
		m_navInfoBar = new NavInfoBar2(m_app , false , false , false);
		// Same list object as the route's itinerary, so selection changes here move the route list
		// selection too.
		m_listModel = m_app.m_navEngine.m_navRoute.m_itineraryList;
	}
	
	public void setStartAsPan(){ m_startAsNav = false; m_startAsPan = true; m_startAsBrowse = false; }
	public void setStartAsNav(){ m_startAsNav = true; m_startAsPan = false; m_startAsBrowse = false; }
	public void setStartAsBrowse(){ m_startAsNav = false; m_startAsPan = false; m_startAsBrowse = true; }

	public void setBrowsingMode(boolean setOn) {
		// Manual mode forces browsing on whatever setOn is, jumping to the first step only when
		// browsing was off.
		if(m_isManualMode){
			if(!m_app.m_isBrowsingMode) m_listModel.setSelectedIndex(0);
			m_app.m_isBrowsingMode = true;
		} else {
			if(m_app.m_isBrowsingMode != setOn) {
				// The flag is set before moveToMyLocation runs; its nested setBrowsingMode(false)
				// then finds no transition and returns without recursing further.
				m_app.m_isBrowsingMode = setOn;
				if(m_app.m_isBrowsingMode){
					m_listModel.setSelectedIndex(0);
					if(!m_isManualMode){
						// Arms the timer that snaps back to the user's position while browsing,
						// except for nav type 17.
						if(m_app.m_navType != 17) reSetAutoBackAlarm();
						if(!m_allowSetNavModeDialog) m_allowSetNavModeDialog = m_app.m_navEngine.m_navRoute.isPedManeuverReached() ? false : true;
					}
				} else {
					if(!m_isManualMode && m_app.m_navType != 17) IncaTimer.cancelAlarm(m_autoBackToMyLocAlarm);
					moveToMyLocation(true);
				}
			}
		}
		// Runs on every call, even without a transition, so the back-to-my-location control tracks
		// the current state.
		resetBackToMyLocation();
	}

	public void moveToMyLocation(boolean moveToStartLocation) {
		m_isInNavState = true;
		m_screen.onMoveToMyLocation();
		setBrowsingMode(false);
		m_app.moveMapToNewLoc(m_app.getUserLocation(true), (byte) 2);
		if(moveToStartLocation) m_listModel.setSelectedIndex(0);
		// Forces the mode-change path in the following updateDisplayedManuver.
		m_navMode = -1;
		updateDisplayedManuver(m_app.m_navEngine.m_navigationData);
		updateScreenData(true);
	}
	
	public void updateScreenData(boolean slideMap) {
		boolean updateCarousel = false;
		int modelSize = m_listModel.getSize();
		if (modelSize > 0) {
			int selectedIndex = m_listModel.getSelectedIndex();
			ItineraryInfo info = (ItineraryInfo)m_listModel.getItemAt(selectedIndex);
			m_app.setDisplayedManeuver(info.m_center);
			if(slideMap && m_app.m_isBrowsingMode) m_app.moveMapToNewLoc(m_app.m_pedestrianManeuverLocation, (byte) 1);
		}
		// In nav mode the first list item is the live instruction; browsing or manual mode shows
		// the selected item instead.
		if (!m_app.m_isBrowsingMode && !m_isManualMode) {
			if (modelSize > 0) {
				ItineraryInfo info = (ItineraryInfo) m_listModel.getItemAt(0);
				updateCarousel = (m_lastInfo == null || m_lastInfo != info);
				m_screen.setInstructionText(info.m_textRich, updateCarousel);
				m_lastInfo = info;
			}
		} else {
			String instText = null;
			if (modelSize > 0) {
				int selectedIndex = m_listModel.getSelectedIndex();
				ItineraryInfo info = (ItineraryInfo) m_listModel.getItemAt(selectedIndex);
				instText = info.m_textRich;
				if (m_carousel != null) {
					m_dummyNavData.setDistanceToManeuver(info.m_distToManeuver);
					m_dummyNavData.setInstIconData(info.m_iconCode, -1);
					m_dummyNavData.setDistanceToDestination(info.m_distToDestination);
					m_dummyNavData.setTimeToDestination(info.m_timeToDestination);
				}
			} else {
				// With an empty list only the instruction text is cleared; the distance and time
				// fields keep earlier values when passed to the carousel.
				m_dummyNavData.setInstructionText(null);
			}
			m_screen.setInstructionText(instText, true);
			if (m_carousel != null) {
				m_carousel.onNavigationData(m_dummyNavData);
			}
		}
		m_screen.onUpdateScreenData();
	}

	public void updateDisplayedManuver(NavigationData navData){
		if(m_navMode != navData.getMode()){
			m_navMode = navData.getMode();
			navData.resetDataChanges(true);
		}
		int flags = navData.getDataChanges();
		// While browsing, the displayed maneuver follows the list selection set in
		// updateScreenData, so live data must not override it.
		if (!m_app.m_isBrowsingMode && (flags & 0x8000) != 0){
			m_app.setDisplayedManeuver(navData.getManeuverCenter());
		}
	}

	public void reSetAutoBackAlarm() {
		// Cancelling first keeps only one pending auto-back alarm.
		IncaTimer.cancelAlarm(m_autoBackToMyLocAlarm);
		m_autoBackToMyLocAlarm = IncaTimer.setAlarm(m_autoBackToMyLocAlarm, this, AUTO_BACT_TO_MY_LOC_ALARM_TIME);
		m_lastDistanceToDest = m_app.m_navEngine.m_navigationData.getDistanceToDestination();
	}
	
	public void onShowScreen() {
		AMap.m_isPedestrianMap = true;
		// Guard keeps the listener from being registered twice across repeated shows.
		if(!m_dataChangeListenerAdded){
			m_listModel.addDataChangedListener(this);
			m_dataChangeListenerAdded = true;
		}
	}
	
	public void onHideScreen(boolean keepActive) {
		AMap.m_isPedestrianMap = false;
		m_lastInfo = null;
		// Records the current state so the next show starts in nav or pan accordingly.
		if(m_isInNavState) setStartAsNav(); 
		else setStartAsPan();
		// keepActive leaves the alarm and list listener running while the screen is hidden.
		if(!keepActive){
			IncaTimer.cancelAlarm(m_autoBackToMyLocAlarm);
			m_listModel.removeDataChangedListener(this);
			m_dataChangeListenerAdded = false;
		}
	}
	
	public void updateRouteArrowOnManeuver(){
		// Zero position with angle -1 means no arrow, kept unless browsing or manual mode selects
		// an item with a link and icon code other than 23.
		m_app.m_pedestrianArrowX = 0;
		m_app.m_pedestrianArrowY = 0;
		m_app.m_pedestrianArrowAngle = -1;
		
		if ((m_app.m_isBrowsingMode || m_isManualMode) && m_listModel.getSize() > 0) {
			int selectedIndex = m_listModel.getSelectedIndex();
			ItineraryInfo itin=(ItineraryInfo)m_listModel.getItemAt(selectedIndex);
			if((itin.m_iconCode!=23) && (itin.m_maneuverLinkID!=0)){
				long centerGeo= GeomUtils.mixelsToGeoMercator(itin.m_center);
				int mapLat = GeomUtils.GeoPair_getYOrLat(centerGeo);
				long metersPerPixel = TopologyUtil.getScaleMetersPerPixel(mapLat, m_mapComp.getZoom());
				// Converts a fixed on-screen length to meters at the current zoom and latitude, so
				// at 3 meters per pixel the arrow lands three times ROUTE_ARROW_DISTANCE meters
				// along the route from the maneuver link.
				int distToGo = (int) (AppUtils.ROUTE_ARROW_DISTANCE * metersPerPixel);
				int[] pos = m_app.m_navEngine.m_navRoute.m_topoUtil.moveForwardOnRoute(itin.m_maneuverLinkID, 0, distToGo, m_resultPoint);
				
				long xyp = m_app.m_navEngine.m_navRoute.m_topoUtil.projectMetersToMixel(pos[0], pos[1], m_tmpGeoPair);
				m_app.m_pedestrianArrowX = GeomUtils.GeoPair_getXOrLon(xyp);
				m_app.m_pedestrianArrowY = GeomUtils.GeoPair_getYOrLat(xyp);
				m_app.m_pedestrianArrowAngle = pos[2];
			}
		}
	}

	public void returnToRoute() {
		if (m_app.m_isBrowsingMode) updateScreenData(true); 
		else setNavMode();
	}
	
	public void setNavMode(){
		m_isInNavState = true;
		moveToMyLocation(false);
		m_allowSetNavModeDialog = false;
		m_screen.onSetNavMode();
	}
	
	public void setPanMode(boolean forcePanMode){
		boolean doResetBackToMyLoc = false;
		// Dialog permission and the back control are refreshed only when entering pan from nav or
		// when forced.
		if (forcePanMode || m_isInNavState){
			doResetBackToMyLoc = true;
			if (!m_allowSetNavModeDialog) m_allowSetNavModeDialog = m_app.m_navEngine.m_navRoute.isPedManeuverReached() ? false: true;
		}
		m_screen.onSetPanMode(forcePanMode);
		// Cleared after the screen callback and before the reset, so the back control sees the pan
		// state.
		m_isInNavState = false;
		if (doResetBackToMyLoc) resetBackToMyLocation();
	}

	private void resetBackToMyLocation() {
		// Enabled only while browsing or panning, for nav types 11 or 17, with a known fix.
		boolean enabled = (m_app.m_isBrowsingMode || !m_isInNavState) && (m_app.m_navType == 11 || m_app.m_navType == 17) && m_hasGpsOrCellFix? true : false;
		m_screen.setBackToMyLocation(enabled);
	}
	
	public void onGps() {
		if(!m_showingStartRealNavDialog) {
			// For nav types 13 to 15 the first pass only looks for a moment to offer real
			// navigation; once suggested, later ticks take the tracking branch.
			if(!m_app.m_manualNavSuggestedRealNav && (m_app.m_navType == 15 || m_app.m_navType == 14 || m_app.m_navType == 13) ){
				GPSPacket packet = m_app.m_navEngine.getValidGpsPacketForNavigation();
				if(packet!=null && !ScreenManager.isDialogDisplayed() && 
					((m_app.m_navType == 15 && AppSettings.V_pedestrianPermit) ||
					 (m_app.m_navType == 14 && AppSettings.V_inCarPermit) ||
					 (m_app.m_navType == 13 && AppSettings.V_trafficPermit)) && 
					m_app.m_navEngine.inRouteBB(packet.m_lat, packet.m_lon)) {
					// Both flags are set before showing, so the offer is not repeated while they
					// stay set.
					m_app.m_manualNavSuggestedRealNav = true;
					m_showingStartRealNavDialog = true;
					Command startCarNav = new Command(Translator.getText(330), m_startRealNavCmdId);
					TMTextArea msg = new TMTextArea(Translator.getText(1754) , 2);
					msg.setGrowByContent(true);
					msg.setEditable(false);
					msg.setConstraint(6);
					msg.setAlignment(Component.CENTER);
					msg.setUIID("TMDialogMainText");
					TMDialog m_startCarNavDialog = new TMDialog(msg, startCarNav, TMDialog.getDialogCommand(3));
					m_startCarNavDialog.setCommandListener(this);
					m_startCarNavDialog.show();
				}
			} else {
				GPSPacket packet;
				// On route any valid position counts as a fix; off route only a GPS packet does.
				if(m_app.m_navEngine.isPedestrianOnRoute()) packet = m_app.m_posEngine.getValidPosition(MAX_PACKET_WAIT_TIME);
				else packet = m_app.m_posEngine.getValidGpsPacket(MAX_PACKET_WAIT_TIME, false);
				// The back control is recomputed only when fix availability flips.
				if(m_hasGpsOrCellFix != (packet != null)){
					m_hasGpsOrCellFix = (packet != null);
					resetBackToMyLocation();
				} 
				if(m_app.m_posEngine.getValidGpsPacket(MAX_PACKET_WAIT_TIME, true) == null){ 
					// Lost and regained notices fire once per transition through m_noGpsNotified;
					// the lost notice only for nav type 11.
					if(m_app.m_navType == 11 && !m_noGpsNotified) {
						m_screen.onGpsLostWhileNavigating();
						m_noGpsNotified = true;
					}
				} else {
					if(m_noGpsNotified){
						m_screen.onGpsGainedWhileNavigating();
						m_noGpsNotified = false;
					}
					if(!m_isManualMode && !m_app.m_isBrowsingMode){
						// The screen refreshes only when the route reports changed instructions.
						if(m_app.m_navEngine.m_navRoute.updateInstructions()) updateScreenData(false);
						checkAndShowSetNavModeDialog();
					}
				}
				if(!m_app.m_isBrowsingMode){
					updateDisplayedManuver(m_app.m_navEngine.m_navigationData);
					AppUtils.updateRouteArrowOnGPS(m_app ,m_mapComp.getZoom(), m_tmpGeoPair, m_resultPoint);
				}
				// packet may be null here when no fix was obtained.
				m_app.onMapGps(packet);
				m_navInfoBar.onNavigationData(m_app.m_navEngine.m_navigationData);
			}
		}
	}

	private void checkAndShowSetNavModeDialog() {
		if(m_allowSetNavModeDialog && !m_isInNavState && !ScreenManager.isDialogDisplayed()){
			// The dialog appears only in pan state, with permission, no other dialog open, and the
			// pedestrian maneuver reached; permission is then spent.
			boolean update = m_app.m_navEngine.m_navRoute.isPedManeuverReached();
			if(update) {
				TMCommand startNavMode = new TMCommand(Translator.getText(330), m_autoSetNavModeCmdId);
				startNavMode.setActionListener(this);
	
				TMCommand cancelstartNavMode = new TMCommand(Translator.getText(1238), m_cancelAutoSetNavModeCmdId);
				cancelstartNavMode.setActionListener(this);
	
				TMDialog autoSetNavModeDialog = new TMDialog(Translator.getText(498), startNavMode, cancelstartNavMode);
				autoSetNavModeDialog.setCommandListener(this);
				autoSetNavModeDialog.show(); 
				m_allowSetNavModeDialog = false;
			}
		}		
	}

	public void changeInstruction(boolean next) {
		boolean doSlide = true;
		int selected = m_listModel.getSelectedIndex();
		int size = m_listModel.getSize();
		// In nav mode next enters browsing at the first step rather than advancing; with 5 items
		// and index 4 selected, next stays put without sliding the map.
		if(next) {
			if(m_app.m_isBrowsingMode){
				if(selected<size-1) m_listModel.setSelectedIndex(selected+1);
				else doSlide = false;
			} else setBrowsingMode(true);
		} else if(m_app.m_isBrowsingMode){
			if(selected>0) m_listModel.setSelectedIndex(selected-1);
			else {
				// Going back from the first step leaves browsing, which already moves the map, so
				// no slide follows.
				setBrowsingMode(false);
				doSlide = false;
			}
		}
		updateRouteArrowOnManeuver();
		updateScreenData(doSlide);	
	}
	
	// ##########################################################
	// ######################### ALARM ##########################
	// ##########################################################
	public boolean doAlarm(int alarmID) {
		// With a baseline of 500 and a current distance of 470, progress is 30, above 20, so the
		// view snaps back; at 490 it stays and true is returned.
		if(m_lastDistanceToDest - m_app.m_navEngine.m_navigationData.getDistanceToDestination() > DELTA_DISTANCE_FOR_KEEP_MOVING) {
			moveToMyLocation(true);
			return false;
		}
		return true;
	}
	
	
	// ############################################################
	// ###################### LISTENERS ###########################
	// ############################################################
	public void dataChanged(int type, int index) {
		// Type 1 drops browsing and clears dialog permission; type 0 refreshes and re-allows the
		// dialog; other types are ignored.
		if (type == 1) {
			setBrowsingMode(false);
			updateRouteArrowOnManeuver();
			updateScreenData(true);
			m_allowSetNavModeDialog = false;
		} else if (type == 0){
			updateScreenData(true);
			m_allowSetNavModeDialog = true;
		}
	}
	
	// ############################### Dialogs Dialogs Dialogs Dialogs ############################### 
	public void actionPerformed(ActionEvent evt) {
		// Already consumed events are skipped; each command handled here consumes its event.
		if (!evt.isConsumed()) {
			int id = evt.getCommand().getId();
			if (id == m_startRealNavCmdId) {
				ScreenManager.disposeDialog();
				// The next show starts in nav only if real navigation actually started.
				if(AppUtils.startRealNavFromDir(m_app)) {
					m_startAsNav = true;
				}
				evt.consume();
			} else if (id ==  m_autoSetNavModeCmdId) {
				ScreenManager.disposeDialog();
				setNavMode();
				evt.consume();
			} else if (id ==  m_cancelAutoSetNavModeCmdId) {
				m_allowSetNavModeDialog = false;
				// Cancel keeps the current browse or pan view for the next show.
				if (m_app.m_isBrowsingMode) setStartAsBrowse();
				else if (!m_isInNavState) setStartAsPan();
				ScreenManager.disposeDialog();
				evt.consume();
			}
		}
	}
}
