/*
 * Lets the user pick a location by tapping the map. Each non-null tap is reverse geocoded with
 * this screen as callback, and a success goes to the listener from setListener, then pops back to
 * screen 567. A failed lookup only shows its message and leaves the map open.
 */
package inca.app.gui.touch.screens.facebook;

import bradavik.common.location.Location;

import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.interfaces.IChooseLocationListener;
import inca.app.interfaces.IReverseGeoCodingListener;

public class FacebookChooseFromMap extends AMapScreen implements IReverseGeoCodingListener {

	IChooseLocationListener m_listener;


	public FacebookChooseFromMap() {
		super(Polaris.m_app, 591);
		m_mapComp.setInterActiveMode((byte) 2, false);
		m_mapComp.setMapType((byte) 1);
	}



	@Override
	public void actionPerformed(ActionEvent evt) {

		// The superclass handles commands first, so only events it leaves unconsumed reach the
		// back command below.
		super.actionPerformed(evt);
		if (!evt.isConsumed()) {
			switch (evt.getCommand().getId()) {
			case 100059:
				ScreenManager.pop(true);
				break;
			}
		}
	}

	@Override
	public boolean onMapTap(Location loc, boolean isClusterMode) {
		boolean result = false;
		removeLocBubble(true, true);

		// If the user tapped on a place on map then reverse geo code it and
		//select it

		if (loc != null) {
			m_app.reverseGeoCode(loc, this);
		}

		// Always false, since the lookup runs through the callbacks.
		return result;
	}



	/* (non-Javadoc)
	 * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCode(bradavik.common.location.Location)
	 */
	@Override
	public void onRevGeoCode(Location location) {
		if(m_listener!=null) {
			m_listener.setLocation(location, true);
			
		}
		// The stack pops even when no listener was set.
		ScreenManager.popUntil(567, true);
		

	}



	/* (non-Javadoc)
	 * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCodeError(bradavik.common.location.Location, byte, java.lang.String)
	 */
	@Override
	public void onRevGeoCodeError(Location location, byte errorCode,
			String errorMessage) {
		TMDialog.show(errorMessage, false);

	}

	/**
	 * @param listener the listener to notify about the chosen location
	 */
	public void setListener(IChooseLocationListener listener) {
		m_listener = listener;
	}



}
