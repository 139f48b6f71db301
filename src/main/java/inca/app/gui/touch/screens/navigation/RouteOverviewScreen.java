/*
 * Shows the route on a map framed to its bounding box, under a header with a back button and a
 * map/list switch bar. show() stores the options command and rebuilds the header before
 * displaying; actionPerformed, doAlarm and keyReleased later reuse that command. The list switch
 * (command 1011) and the GPS-lost OK path both pop this screen and open screen 536 as a
 * RouteItineraryScreen, passing the same commands. onShowScreen reframes the map unless
 * m_screenInExploreMode is set, and onHideScreen clears that flag, so it only survives one
 * showing.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.location.Location;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.RouteLinkIterator;
import bradavik.common.util.GeomUtils;
import bradavik.map.vector.Box;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.misc.ChocolateOptions;

import java.util.Vector;

public class RouteOverviewScreen extends AMapScreen{
	protected Container m_compHeader;
	protected TMCommand m_optionsCommand;
	public boolean m_screenInExploreMode;
	/**
	 * Set only when switching to the itinerary through command 1011 and cleared on the next
	 * onShowScreen; dayModeChanged uses it to forward the change.
	 */
	AScreen m_loadItineraryScreen;
	
	public RouteOverviewScreen(){
		super(Polaris.m_app, 524);
		m_allowedNotifications = DEFAULT_ALLOWED_NOTIFICATIONS|8;
		m_screenInExploreMode = false;
		
		m_mapComp.setInterActiveMode((byte) 2, false);
		m_mapComp.setMapType((byte) 1);
		setScrollable(false);
        setTintColor(-1308622848);
        m_mapscreenTypeAudit = 31;
        m_bAddBackToHomeCommand = false;
	}

	/**
	 * The header is rebuilt on every call because its styling depends on the day mode at creation
	 * time; dayModeChanged calls this again for that reason.
	 */
	protected void createHeaderComponents() {
		m_compHeader = new Container(new ExtBorderLayout());
		TouchLookAndFeel.getInstanceTouch().styleNavHeaderComponent(m_compHeader, TMLookAndFeel.getInstance().isDayMode());
		
		Container switchBarCont = TouchLookAndFeel.getInstanceTouch().createSwitchBarCont(null,new Command(null,1011),"MapSwitchBtn", "ListSwitchBtn", 1700, 786, this, false);
		
		Command backCommand = new Command(null,1008);
		setBackCommand(backCommand);
        m_compHeader.addComponent("West", TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(backCommand, this, TMLookAndFeel.getInstance().isDayMode()));
        m_compHeader.addComponent("CenterNoStretch", switchBarCont);
	}
	
	/**
	 * Must run before any path that reads m_optionsCommand: doAlarm, command ids 2 and 1011, and a
	 * left soft key press when overrideNativeMenu returns true.
	 */
	public void show(TMCommand optionsCommand, Vector refererCommands) {
		m_optionsCommand = optionsCommand;
		
		initDeviceMenu(refererCommands);

		createHeaderComponents();
		this.setHeader(m_compHeader);		
		super.show();
	}	
	
	
	protected void initDeviceMenu(Vector refererCommands){
		setAllCommands(refererCommands);
	}
	
	/**
	 * For alarm 2 with a countdown of 3, three calls each decrement it and return true; the fourth
	 * sees 0 and runs the same switch to the itinerary as command 2. Other ids return false.
	 */
	public boolean doAlarm(int alarmID) {
		boolean ret = false;
		
		switch (alarmID) {
			case 2:
				if (m_app.m_navController.m_gpsSigLostCountdown == 0) {
					m_app.m_navController.gpsSigLostDialogOkHandler();
					RouteItineraryScreen scr = (RouteItineraryScreen)m_app.getScreen(536);
					scr.m_calledFromOverviewScrGpsLost = true;
					ScreenManager.pop(false);
					scr.show(m_optionsCommand, getAllCommands());
				} else {
					m_app.m_navController.m_gpsSigLostCountdown--;
					ret = true;
				}
				
				break;
		}
		
		return ret;
	}
	
	
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		
		// Ids not handled here return early without consuming the event; handled ids fall through
		// to consume() after the switch.
		if(!evt.isConsumed()) {
			Command cmd = evt.getCommand();
			
			int cmdId = cmd.getId();
			
			switch (cmdId) {
				case 1:
					m_app.m_navController.gpsSigLostDialogCancelHandler();
					break;
				case 2:
					m_app.m_navController.gpsSigLostDialogOkHandler();
					RouteItineraryScreen scr = (RouteItineraryScreen)m_app.getScreen(536);					
					scr.m_calledFromOverviewScrGpsLost = true;
					ScreenManager.pop(false);
					scr.show(m_optionsCommand, getAllCommands());	
					break;												
				case 1008:
					// Back first closes an open popup and leaves the screen only when none is
					// showing.
					if(hasPopup()) {
						removePopup();
					} else {
						setIsBack(true);
						ScreenManager.pop(true);
					}
					break;
				case 1011:	
					// This screen is popped before the itinerary is shown, and the itinerary gets
					// the same options and commands this screen was shown with.
					ScreenManager.pop(false);					
					m_loadItineraryScreen = m_app.getScreen(536);			
					((RouteItineraryScreen)m_loadItineraryScreen).show(m_optionsCommand, getAllCommands());		
					break;
				default:
					return;
			}
			
			evt.consume();
		}
	}
	
	
	public void onShowScreen() {
		// In explore mode the current map view is kept; otherwise the map is reframed on the route
		// each time the screen is shown.
		if (!m_screenInExploreMode) {
			resetMapParams(); 
		}
		super.onShowScreen();		

		setFocused(m_mapComp);
		
		m_loadItineraryScreen = null;
	}
	
	public void onPop() {
		super.onPop();
	}
	
	public void onHideScreen() {
		m_app.setMapAccuracy(false);	
		m_screenInExploreMode = false;
		super.onHideScreen();		
	}	
	
	public void dayModeChanged(boolean isDayMode) {
		super.dayModeChanged(isDayMode);
		createHeaderComponents();
		this.setHeader(m_compHeader);
		repaint();
		
		// The itinerary only gets the change when it is the current screen.
		if (m_loadItineraryScreen != null && ScreenManager.current() == m_loadItineraryScreen) {
			m_loadItineraryScreen.dayModeChanged(isDayMode);
		}
	}
	
	/**
	 * Chooses the whole-route or remaining-route box from m_overviewMapShowAllRoute, then centres
	 * and zooms the map on it. It also sets m_mapscreenTypeAudit to 31 or 32 to match that choice.
	 */
	private void resetMapParams() {
		Box bb;
		if (m_app.m_overviewMapShowAllRoute) {
			bb = calcEntireRouteBoundingBox();
		} else {
			bb = calcRemainingRouteBoundingBox();
		}
		
		// min/max put the corners in order whichever way the box stores them; the remaining-route
		// box pairs x1 with y2 when projecting.
		int top = Math.min(bb.m_y2, bb.m_y1);
		int bottom = Math.max(bb.m_y2, bb.m_y1);
		int left = Math.min(bb.m_x2, bb.m_x1);
		int right = Math.max(bb.m_x2, bb.m_x1);
		Location center = new Location((byte) 11);
		// The centre is the midpoint by arithmetic shift: left 100 and right 300 give 200; an odd
		// sum rounds down, so -3 >> 1 gives -2.
		center.m_xyMixels = GeomUtils.GeoPair_set((left + right) >> 1, 
										 		  (bottom + top) >> 1);
		center.populateLatLon();
		m_app.setMapParams(new MapParams(center, 
										 m_app.calcMapZoomFromBB(top, bottom, left, right), 
										 (byte) 1));
		
		m_mapscreenTypeAudit = m_app.m_overviewMapShowAllRoute ? 31 : 32;
	}
	
	private Box calcEntireRouteBoundingBox() {
		return new Box(m_app.m_navEngine.m_navRoute.m_boundingBoxCalculated);
	}
	
	/**
	 * Walks the route links from the last location result's link and offset, growing the box by
	 * each link's first and last point. The result is in the repository's meter units until the
	 * projection below.
	 */
	private Box calcRemainingRouteBoundingBox() {
		Box bbox = new Box(); // regular Box and not WorldBox because we get 
                              // only x,y values from m_repository segments
		
	    IRepository repository = m_app.m_navEngine.m_navRoute.m_repository;
	    RouteLinkIterator currentRouteIter = new RouteLinkIterator(repository, 
	    						  		   m_app.m_navEngine.m_lastLCResult.m_linkID,
	    						  		   m_app.m_navEngine.m_lastLCResult.m_distanceOnLink, 0, -1);
	    
	    while (currentRouteIter.hasMoreElements()) {
	        int linkId = currentRouteIter.getLinkId();
	        
	        bbox.expandBy(repository.getSegmentFirstX(linkId), repository.getSegmentFirstY(linkId));
	        bbox.expandBy(repository.getSegmentLastX(linkId),  repository.getSegmentLastY(linkId));
	        
	        currentRouteIter.nextElement();
	    }
	    
	    // convert segment borders to mixels
	    long tmpMixels  = m_app.m_navEngine.m_navRoute.m_topoUtil.projectMetersToMixel(bbox.m_x1,
	    									   bbox.m_y2,
	    									   new int[2]);
	    bbox.m_x1  = GeomUtils.GeoPair_getXOrLon(tmpMixels);
	    bbox.m_y2  = GeomUtils.GeoPair_getYOrLat(tmpMixels);
	    tmpMixels  = m_app.m_navEngine.m_navRoute.m_topoUtil.projectMetersToMixel(bbox.m_x2,
	    									   bbox.m_y1,
	    									   new int[2]);
	    bbox.m_x2  = GeomUtils.GeoPair_getXOrLon(tmpMixels);
	    bbox.m_y1  = GeomUtils.GeoPair_getYOrLat(tmpMixels);
	    
		return bbox;
	}
	
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		Component chocolateOptions = getContentPaneLayers().getComponentInLayer("PopUp");
		if (chocolateOptions != null && chocolateOptions instanceof ChocolateOptions) { //Already a popup exist. 
			((ChocolateOptions)chocolateOptions).sizeChanged(w, h);
		}
	}
	
	/**
	 * When the popup layer's bit is set in bmGenericLayers, the ChocolateOptions popup is
	 * stretched over the whole screen at (0,0). That bit is then cleared in the result, so if the
	 * popup is layer 3, bit 8 is removed.
	 */
	public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers) {
		int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
		LayersContainer cp = getContentPaneLayers();
		
		Component chocolateOptions = cp.getComponentInLayer("PopUp");
		if (chocolateOptions != null && chocolateOptions instanceof ChocolateOptions) { //Already a popup exist. 
			int popUp = cp.getLayerNum("PopUp");
			if ((bmGenericLayers & (1 << popUp)) != 0) {
				chocolateOptions.setWidth(getWidth());
				chocolateOptions.setHeight(getHeight());				
				chocolateOptions.setX(0);
				chocolateOptions.setY(0);
				doLayoutLayers &= ~(1 << popUp);
			}
		}
		
		return doLayoutLayers;
	}
	
    public void keyReleased(int keyCode) {
		// overrideNativeMenu returns false here, so the left soft key goes to the superclass
		// unless a subclass overrides it.
		if(keyCode == leftSK && overrideNativeMenu()) {
    		m_optionsCommand.actionPerformed(new ActionEvent(m_optionsCommand));
    	} else {
    		super.keyReleased(keyCode);
    	}
    }


	public boolean overrideNativeMenu() {
		return false;
	}
    
    public void onGps() {
		super.onGps();
					
		// When the GPS check reports true, the menu on screen 529, taken as a NavScreen, is
		// closed.
		if (m_app.m_navController.gpsCheckAndHandle(this)) {
			((NavScreen)ScreenManager.peek(529)).closeMenuAndUgc();
		} 
	}	  
}
