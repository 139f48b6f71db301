package inca.app.gui.touch.screens.facebook;

import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.interfaces.IChooseLocationListener;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.interfaces.ISearch;
import inca.app.resources.IncaResourceManager;

public class FacebookChooseLocationScreen extends BaseScreen implements IReverseGeoCodingListener, ISearch  {
	
	private Container m_mainContainer;
	private SearchBarComponent m_searchCont;
	
	IChooseLocationListener m_listener;;
	private final Command m_backCmd = new Command(null, 100059);
	private boolean m_searchListenerWasSet = false;
	private boolean m_isLandscape;
	private Location m_approxLocation;
	byte m_gpsFixState;
	

	public FacebookChooseLocationScreen() {
		super(Polaris.m_app, 590);

		this.setUIID("RoutePlannerScreen");
		this.setTitle(Translator.getText(1109), m_backCmd);
	}


	/**
	 * Add the 4 commnads to the UI in a balloon container in one group
	 */
	private void addCommandsGroup() {
		Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		cont.addComponent(createCommandBtn(657));
		cont.addComponent(createCommandBtn(183));
		cont.addComponent(createCommandBtn(101));
		cont.addComponent(createCommandBtn(136));

		m_mainContainer.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(cont, "RoutePlannerChooseLocationGroupBox"));
	}


	private ExTouchButton createCommandBtn(int txtID) {
		String title = Translator.getText(txtID);
		String uiid = "RoutePlaneerChooseLocationButton";
		ExTouchButton touchBtn = null;

		switch (txtID) {
		case 101:
			touchBtn = new ExTouchButton(new Command(null, 1009), this, uiid);
			touchBtn.setContentFromStyle(4);
			break;

		case 136:
			touchBtn = new ExTouchButton(new Command(null, 1010), this, uiid);
			touchBtn.setContentFromStyle(4);
			break;
		case 183:
			touchBtn = new ExTouchButton(new Command(null, 1008), this, uiid);
			touchBtn.setContentFromStyle(4);

			break;
		case 657:
			touchBtn = new ExTouchButton(new Command(null, 1007), this, uiid);
			if (m_gpsFixState == 2) {
				title = Translator.getText(764);
			}


			break;
		}

		touchBtn.setText(2, title, 1, 1);
		// State 0 means show() found neither a GPS packet nor a fallback position.
		if (txtID == 657 && m_gpsFixState == 0) {
			touchBtn.setEnabled(false);
		}

		return touchBtn;
	}

	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#show()
	 */
	@Override
	public void show() {
		// check for valid/approx fix
		m_gpsFixState = 0;
		m_approxLocation = null;
		GPSPacket currentGps = m_app.m_posEngine.getValidGpsPacket(30000, false);
		if (currentGps != null) {
			m_approxLocation = new Location(currentGps);
			m_approxLocation.populateMixels(); //to get the street and country

			m_gpsFixState = 1;
		} else if (IncaResourceManager.getInstance().getCustomization().isTrue("DIRECTIONS_FROM_CELL_ID")) {
			// Fallback only when the customization flag is on. A position found here sets state 2,
			// which changes the title of button 657.
			currentGps = m_app.m_posEngine.getValidPosition(30000);
			if (currentGps != null) {
				m_approxLocation = new Location(currentGps);
				m_approxLocation.populateMixels(); //to get the street and country
				m_gpsFixState = 2;
			}
		}

		// The fix state must be set before the screen is shown, because createCommandBtn reads
		// m_gpsFixState whenever sizeChanged rebuilds the buttons.
		super.show();
	}

	
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#sizeChanged(int, int)
	 */
	@Override
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		// Save orientation
		m_isLandscape = w > h;

		//handle the orientation
		if (m_isLandscape) {
			initLandscape();
		} else {
			initPortrait();
		}
		// Both branches discard and rebuild the whole content, so every size change recreates the
		// buttons with the current fix state.
		revalidate();

	}
	
	private void initPortrait() {
		//in portrait we have a santatic centered container
		m_mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		addCommandsGroup();

		if (m_mainContainer.getParent() != null) {
			m_mainContainer.getParent().removeComponent(m_mainContainer);
		}
		removeAll();

		setLayout(new com.sun.lwuit.layouts.BoxLayout(BoxLayout.Y_AXIS));
		Container outSideContainer = new Container(new BorderLayout());

		m_mainContainer.setUIID("RoutePlaneerChooseLocationContainer");
		outSideContainer.addComponent(BorderLayout.CENTER, m_mainContainer);

		addComponent(outSideContainer);
	}
	
	private void initLandscape() {

		Container outSideContainer = new ScrollableContainer(new BorderLayout(), true);

		//in landscape we have a scrollable container with two sub containers (labels, commands)
		m_mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		((ScrollableContainer) outSideContainer).setScrollable(true);
		((ScrollableContainer) outSideContainer).setIsScrollVisible(true);
		((ScrollableContainer) outSideContainer).setSmoothScrolling(true);
		((ScrollableContainer) outSideContainer).setScrollableX(false);

		//clean the old stuff
		if (m_mainContainer.getParent() != null) {
			m_mainContainer.getParent().removeComponent(m_mainContainer);
		}
		removeAll();

		addCommandsGroup();
		
		setLayout(new BorderLayout());

		m_mainContainer.setUIID("RoutePlaneerChooseLocationContainer_L");


		//builds the labels container
		Container labelsContainer = new Container(new BorderLayout());
		int w = UIManager.getInstance().getExtensionInt("RoutePlannerLablesContainerLw", null);
		labelsContainer.setPreferredW(w);

		outSideContainer.addComponent(BorderLayout.WEST, labelsContainer);
		outSideContainer.addComponent(BorderLayout.CENTER, m_mainContainer);
		addComponent(BorderLayout.CENTER, outSideContainer);
	}
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#getLayersPriorities()
	 */
		@Override
		protected String[] getLayersPriorities() {
			final String[] sLayers = { "Center",
										"SearchAdressPOI",
										"Header",
										"CustLayer"};

			return sLayers;
		}
		
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#doLayoutLayers(com.sun.lwuit.Container, int, int)
	 */
	@Override
	public int doLayoutLayers(Container contentPane, int layersToLayout,
			int layersStateChange) {
		// Call super
		super.doLayoutLayers(contentPane, layersToLayout, layersStateChange);
		layoutSearchAdressPOI(contentPane, layersToLayout);
		return 0;
	}
	
	
	
	private void layoutSearchAdressPOI(Container content, int bitmaskLayers) {
		// Layout the search address/poi searchbox layer rectangle
		// What's the Y offset for the popup?
		int yOffset = 0;

		final LayersContainer layers = getContentPaneLayers();

		boolean layoutNeeded = (m_searchCont != null)
				&& ((1 << layers.getLayerNum("SearchAdressPOI") & bitmaskLayers) != 0);

		if (layoutNeeded) {
			m_searchCont.setSize(m_searchCont.getPreferredSize());

			final Header header = getHeader(false);
			if (header != null) {
				// Puts the bar just below the header minus its overlap: header y 0, height 60,
				// overlap 10 gives 50.
				yOffset = header.getY() + header.getHeight() - header.getOverlapArea();
			}
			m_searchCont.m_origY = yOffset;
			// m_origY keeps the resting position, and the animation offset is added on top of it.
			m_searchCont.setY(m_searchCont.m_animValue + yOffset);
			// Centres horizontally: width 480 and bar width 400 give x 40.
			m_searchCont.setX(getWidth() / 2 - m_searchCont.getWidth() / 2);
		}
	}
	
	public boolean isSearchControlVisible() {
		return (m_searchCont != null) && m_searchCont.isVisible();
	}

	public void hideSearchControl() {
		if (isSearchControlVisible()) {
			m_searchCont.stopSearch();
			m_searchCont.startAnimation(false);
		}
	}


	public void showSearchControl() {

		if (m_searchCont == null) {
			m_searchCont = new SearchBarComponent(m_app, this);
			// Results are not pushed to the search stack.
			m_searchCont.m_pushResultsToSearchStack=false;
		}

		if (m_searchCont.getParent() == null) {
			m_searchCont.setSize(m_searchCont.getPreferredSize());
			//here we must add as a new Layer to the LWUIT ( as a Layer will scroll with the rest of the content - you can not scroll over the title!
			setLayer("SearchAdressPOI", m_searchCont);
			m_searchCont.hidehint();
		}
		if (!m_searchCont.isVisible()) {
			
			final Carousel c = getCarousel();
			if (c != null) {
				// Closes the carousel before the bar slides in.
				c.close(false);
			}
			
			m_searchCont.startAnimation(true);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Call super
		super.actionPerformed(evt);

		// If we haven't been consumed already
		if (!evt.isConsumed()) {
			// Only the default case clears this, so unknown commands pass through unconsumed.
			boolean consumed = true;

			// Switch on the command key
			int id = evt.getCommand().getId();
			switch (id) {
			case 1007:
				//get values from GPS Engine (the current GpsPacket)
				GPSPacket currentGps =  m_app.m_posEngine.getValidPosition(30000);
				// With no position, m_approxLocation keeps the value from show(). If that is null,
				// verifyLocationForPostScreen only logs it.
				if (currentGps != null) {
					m_approxLocation=null;
					m_approxLocation = new Location(currentGps);
					m_approxLocation.populateMixels(); //to get the street and country
				}
				verifyLocationForPostScreen(m_approxLocation);
				break;

			case 1008:
				// The flag lets onPop unregister this screen. SearchFlowFinished unregisters it
				// too.
				m_app.setSearchFlowListener(this);
				m_searchListenerWasSet = true;
				showSearchControl();
				break;

			case 1009:
				// Same registration as 1008: My Places hands its result back through
				// SearchFlowFinished.
				m_app.setSearchFlowListener(this);
				m_searchListenerWasSet = true;

				MyPlacesScreen myPlacesScreen = ((MyPlacesScreen)m_app.getScreen(552));
				myPlacesScreen.setTitle(Translator.getText(1109), m_backCmd);
				myPlacesScreen.show(false);

				break;


			case 1010:
				openMap();

				break;

			case 100059:
				ScreenManager.pop(true);
				break;

			default:
				consumed = false;

			}

			if (consumed) {
				// Consume the event
				evt.consume();
			}
		}
	}
	
	private void openMap() {

		FacebookChooseFromMap scrn = (FacebookChooseFromMap) m_app.getScreen(591);
		scrn.setTitle(Translator.getText(1109), m_backCmd);
		// The map screen keeps its own reference, so nulling m_listener in onPop does not clear it
		// there.
		scrn.setListener(m_listener);
		
		scrn.show();

	}

	/* (non-Javadoc)
	 * @see inca.app.interfaces.ISearch#ChangeCountryFinished(bradavik.common.location.Location)
	 */
	@Override
	public void ChangeCountryFinished(Location loc) {
		// not used by this screen

	}		

	/* (non-Javadoc)
	 * @see inca.app.interfaces.ISearch#SearchFlowFinished(bradavik.common.location.Location)
	 */
	@Override
	public void SearchFlowFinished(Location loc) {

		m_app.setSearchFlowListener(null);
		verifyLocationForPostScreen(loc);

	}
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Container#onShowScreen()
	 */
	@Override
	public void onShowScreen() {
		Display disp = Display.getInstance();
		// Applies the layout for the current display size on each show, before super.onShowScreen.
		sizeChanged(disp.getDisplayWidth(getComponentForm()), disp.getDisplayHeight(getComponentForm()));

		super.onShowScreen();
	}
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Container#keyReleased(int)
	 */
	@Override
	public void keyReleased(int keyCode) {
		/**
		 * If the BACK key was pressed and the search submit control is visible
		 * then close it otherwise we call super
		 */
		if (keyCode == this.backSK && isSearchControlVisible()) {
			hideSearchControl();
		}else{
			super.keyReleased(keyCode); 
		}
	}
	
	/* (non-Javadoc)
	 * @see inca.app.gui.touch.screens.BaseScreen#onPointerPressed(int, int)
	 */
	@Override
	public void onPointerPressed(int x, int y) {
		/**
		 * If the search submit control is visible then IGNORE clicks that are not on it
		 */
		if( !isSearchControlVisible() || m_searchCont.contains(x,y) ) {
			super.onPointerPressed(x, y); 
		}
	}
	
	/* (non-Javadoc)
	 * @see inca.app.gui.touch.screens.BaseScreen#onPointerReleased(int, int)
	 */
	@Override
	public void onPointerReleased(int x, int y) {
		// A release outside the visible bar closes it instead of reaching the screen, matching the
		// press filter in onPointerPressed.
		if (isSearchControlVisible() && !m_searchCont.contains(x,y)) {
			hideSearchControl();
		} else {
			super.onPointerReleased(x, y);
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCode(bradavik.common.location.Location)
	 */
	@Override
	public void onRevGeoCode(Location location) {
		sendLocationToPostScreen(location);

	}



	/* (non-Javadoc)
	 * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCodeError(bradavik.common.location.Location, byte, java.lang.String)
	 */
	@Override
	public void onRevGeoCodeError(Location location, byte errorCode,
			String errorMessage) {
		
	}
	
	private void verifyLocationForPostScreen(Location location) {


		if (location != null) {
			//check if it has a full description
			final String address =  location.getFullDescription();

			// Only locations without a full description are reverse geocoded. The result returns
			// through onRevGeoCode, and an error leaves this screen open.
			if (address == null) { // geo code again
				m_app.reverseGeoCode(location, this);
			}  else {  // we got an address just set it

				sendLocationToPostScreen(location);
			}
		}	else {
			Logger.error("Error: m_approxLocation = null ");
		}
	}
	
	private void sendLocationToPostScreen(Location location) {
		if(m_listener!=null) {
			m_listener.setLocation(location, true);
			
		}
		// Unwinds to screen 567 even when no listener is set.
		ScreenManager.popUntil(567, true);
	}
	
	public void setListener(IChooseLocationListener listener) {
		m_listener=listener;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.sun.lwuit.Form#onPop()
	 */
	@Override
	public void onPop() {
		if (m_searchListenerWasSet) {
			m_app.setSearchFlowListener(null);
		}
		// Dropped on pop, so setListener must be called again before the screen is reused.
		m_listener=null;
		
		super.onPop();
	}

}
