/*
 * Lets the user pick a location by tapping the map, and hands it to whichever flow opened the
 * screen. setScreenType must be set before a tap: type 1 stores a car location for find-my-car,
 * type 3 a location for the YNet engine, and any other value, including the default 0, sets the
 * planner's origin or destination. show centres the map on a known route end, and each flow then
 * pops back to its own starting screen.
 */
package inca.app.gui.touch.screens.planning;

import bradavik.common.location.Location;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.findmycar.SaveMyLocationScreen;
import inca.engines.widgets.findmycar.FindMyCarEngine;
import inca.engines.widgets.ynet.YNetEngine;

public class RoutePlannerChooseFromMap extends AMapScreen {

	public boolean m_isOrigin;
	private Location m_gpsLocation;
	private int m_screenType;
	
	public RoutePlannerChooseFromMap() {
		super(Polaris.m_app, 562);
		m_mapComp.setInterActiveMode((byte) 2, false);
		
		
		m_mapComp.setMapType((byte) 1);
	}
	
	@Override
	public void actionPerformed(ActionEvent evt){
		super.actionPerformed(evt);
		// Commands the base screen already consumed are not handled again here.
		if(evt.isConsumed())return;
		
		Command cmd = evt.getCommand();
		int cmdID = cmd.getId();
		
		switch(cmdID){
		case 100059:
			ScreenManager.pop(true);
			break;

		case 1008:
			// Stores the GPS location as the car location, passes true to setGpsLocation, and
			// starts a reverse geocode before returning to the find-my-car start screen.
			FindMyCarEngine.getInstance().setCarLocation(m_gpsLocation);
			FindMyCarEngine.getInstance().setGpsLocation(true);
			m_app.reverseGeoCode(m_gpsLocation);
			
			ScreenManager.popUntil(FindMyCarEngine.getInstance().getStartingScreenId(), true);
			break;

		}
	}
	
	public boolean onMapTap(Location loc, boolean searchFlag) {
		boolean ret = false;
		removeLocBubble(true, true);
		if (loc != null) {
			// Taps on type-20 locations go to the base map handling; all other taps are taken as
			// the chosen point.
			if ( loc.m_type == 20) {
				return super.onMapTap(loc, searchFlag);
			} else {
				AScreen screen;
				
				switch (m_screenType) {
				case 1:
					// The clone is stripped of its special type and given rep type -1, so the
					// tapped location itself is not changed.
					Location clonedLocation = loc.cloneLoc();
					clonedLocation.clearSpecialType();
					clonedLocation.setRepType((byte)-1);
					FindMyCarEngine.getInstance().setCarLocation(clonedLocation);
					ScreenManager.popUntil(FindMyCarEngine.getInstance().getStartingScreenId(), true);
					screen = ScreenManager.peek();
					// Marks the save screen as loading while the reverse geocode for the new car
					// location runs.
					if(screen instanceof SaveMyLocationScreen){
						((SaveMyLocationScreen)screen).setLoadingLocation();
					}
					m_app.reverseGeoCode(clonedLocation);
					break;
				case 3:
					YNetEngine.getInstance().setLocation(loc);
										
					ScreenManager.popUntil(YNetEngine.getInstance().getStartingScreenId(), true);
					screen = ScreenManager.peek();
					m_app.reverseGeoCode(loc);
					break;
				default:
					
					if (m_isOrigin)
						m_app.m_locationRepository.setNewOrigin(loc);
					else
						m_app.m_locationRepository.setNewDestination(loc);

					// Set after the origin or destination is stored, just before returning to
					// screen 523.
					m_app.m_manualNavSuggestedRealNav = true;
					
					ScreenManager.popUntil(523, true);					
					break;
				}
			}
			
		}

		// Stays false for every tap handled here; only the type-20 path returns the base result.
		return ret;
	}

	public void show(boolean isOrigin){
		if (m_findMeButton != null) {
			m_findMeButton.handleStateUpdate((byte) 1);
		}
		
		m_isOrigin=isOrigin;
		
		Location toMoveTo;
		// For example, when the origin is being picked and no origin is set yet, the map moves to
		// the current destination instead.
		if (isOrigin)
			toMoveTo = m_app.m_locationRepository.m_currOrigin;
		else
			toMoveTo = m_app.m_locationRepository.m_currDestination;
		
		// fall back to the other end of the route
		if (toMoveTo == null){
			if (isOrigin)
			toMoveTo = m_app.m_locationRepository.m_currDestination;
			else
			toMoveTo = m_app.m_locationRepository.m_currOrigin;
		}
			
		

		if(toMoveTo != null){
			m_app.moveMapToNewLoc(toMoveTo, (byte) 1, true);
		}
		super.show();
	}

	public void onGps(){
		// For the find-my-car and YNet flows, GPS presses are ignored; route planning also runs
		// checkRealNav after the base handling.
		switch (m_screenType) {
		case 1:
		case 3:					
			break;
		default:
			super.onGps();
			RoutePlannerChooseLocationScreen.checkRealNav(m_app);
			break;
		}
	}

	public void setScreenType(int screenType) {
		m_screenType=screenType;		
	}
}
