/*
 * Shows one location on a map with its bubble held open. show() stores the location and title;
 * onDisplay then opens the bubble by calling the superclass tap handler directly. The screen's own
 * onMapTap returns false and so ignores user taps. Only the back command 1008 is handled, and
 * onHideScreen removes the bubble.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.location.Location;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;

public class ShowLocOnMapInNavScreen extends AMapScreen {

	private Location m_loc;
	private boolean m_firstTimeInScreen;
	
	public ShowLocOnMapInNavScreen() {
		super(Polaris.m_app, 566, false);
		m_allowedNotifications = 0;
		m_mapComp.setInterActiveMode((byte) 1, false);
		m_mapComp.setMapType((byte) 1);
		setScrollable(false);
		setTitle("", new Command(null,1008));
		m_firstTimeInScreen = true;
	}

	public void show(Location loc) {
		show(loc, ""); 
	}
	
	public void show(Location loc, String screenTitle) {
		m_loc = loc;
		setTitle(screenTitle, new Command(null,1008));
		super.show();
	}	
	
	public void onDisplay() {
		super.onDisplay();
		if(m_loc != null) {
			// The superclass tap is called because this class's onMapTap ignores taps.
			super.onMapTap(m_loc, true);
			if(m_bubble != null) {
				m_bubble.disableAoutoClose();
				
				Location loc = m_bubble.getLocation();
				if (loc != null) {
					loc.setBubbleLoc(true);
					m_app.setMepAttNewPinchedLocToAnimate(loc);
					// Only the first display plays the pin animation; later displays skip it and
					// call onMapAnimationsFinished directly.
					if (m_firstTimeInScreen) {
						m_mapComp.startPinAnimation(loc);
						m_firstTimeInScreen = false;
					} else {
						onMapAnimationsFinished();
					}
				}
			}
		}	
	}
	
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		
		if(!evt.isConsumed()) {
			Command cmd = evt.getCommand();
			
			int cmdId = cmd.getId();
			
			switch (cmdId) {
				case 1008:
					setIsBack(true);
					ScreenManager.pop(true);					
					break;
				default:
					return;
			}
			
			evt.consume();
		}
	}
	
	
	public void onHideScreen() {
		removeLocBubble(false, false);
		m_app.setMapAccuracy(false);
		super.onHideScreen();			
	}
	
	
	public boolean onMapTap(Location loc, boolean pressed) {			
		return false;
	}

	/** No zoom buttons on this screen. */
	protected void addZoomButtons() {
	}

}
