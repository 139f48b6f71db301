/*
 * Lets the user choose a location through a group of buttons: current position, search bar, my
 * places and map. Each show variant first resolves a position (a GPS packet, else a cell-based
 * position when the DIRECTIONS_FROM_CELL_ID customization is on) and records it in m_gpsFixState;
 * onShowScreen then rebuilds the layout through sizeChanged, and createCommandBtn reads that
 * state. Button commands arrive in actionPerformed, while search and my-places results return
 * through SearchFlowFinished. Both dispatch on m_screenType, which persists between showings, to
 * the route origin/destination, FindMyCarEngine, YNetEngine or the main map. The search bar sits
 * in its own "SearchAdressPOI" layer under the header and captures pointer input while visible.
 */
package inca.app.gui.touch.screens.planning;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.Component;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.findmycar.SaveMyLocationScreen;
import inca.app.gui.touch.screens.locations.MyPlacesScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.interfaces.ISearch;
import inca.app.resources.IncaResourceManager;
import inca.engines.widgets.findmycar.FindMyCarEngine;
import inca.engines.widgets.ynet.YNetEngine;

/**
 * Registered under screen id 560, the id checkRealNav looks up in the screen stack.
 */
public class RoutePlannerChooseLocationScreen extends BaseScreen implements ISearch {

        /**
         * Set by sizeChanged from the current width and height; it picks initLandscape or
         * initPortrait.
         */
        private boolean m_isLandscape;
        /**
         * Rebuilt from scratch on every size change, so buttons are recreated and reflect the
         * current m_gpsFixState.
         */
        private Container m_mainContainer;
        private TMLabel m_titleLabel = new TMLabel();
        /**
         * Position resolved when shown; the current-position command falls back to it when a fresh
         * read fails.
         */
        private Location m_approxLocation;
        private Location m_gpsLocation;
        /**
         * Lets onPop clear the search flow listener only when this screen registered it.
         */
        private boolean m_searchListenerWasSet = false;
        /**
         * 0 is the default route origin/destination flow; 1, 2 and 3 select the FindMyCarEngine,
         * main map and YNetEngine branches in actionPerformed, openMap, onGps and
         * SearchFlowFinished.
         */
        private int m_screenType;
        private SearchBarComponent m_searchCont;
	/**
	 * Shared with the my-places and map screens opened from here, so their back button also uses
	 * id 100059.
	 */
	private final Command m_backCmd = new Command(null, 100059);
        boolean m_isOrigin;
        /**
         * Read only when navigation is confirmed: 1 gives nav type 10, anything else 11.
         */
        private byte m_state;

        /**
         * 0 means no position, 1 a GPS packet, 2 a position from getValidPosition under the
         * cell-id customization.
         */
        byte m_gpsFixState;

        /**
         * Constructor
         */
        public RoutePlannerChooseLocationScreen() {
		super(Polaris.m_app, 560);
                setUIID("RoutePlannerScreen");

		setTitle(Translator.getText(1204), m_backCmd);
        }

        /**
         * Stacks the buttons vertically in one decorated group; screen type 2 omits the
         * current-position button.
         */
        private void addCommandsGroup(){
                Container btnsCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		if (m_screenType != 2)
                	btnsCont.addComponent(createCommandBtn(657));

                btnsCont.addComponent(createCommandBtn(183));
                btnsCont.addComponent(createCommandBtn(101));
                btnsCont.addComponent(createCommandBtn(136));

                m_mainContainer.addComponent(TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(btnsCont, "RoutePlannerChooseLocationGroupBox"));

        }

        /**
         * Maps each text id to the command id handled in actionPerformed: 657 to 1007 (current
         * position), 183 to 1008 (search), 101 to 1009 (my places), 136 to 1010 (map).
         */
        private ExTouchButton createCommandBtn(int txtID){
                String txt = Translator.getText(txtID);
		final String uiid = "RoutePlaneerChooseLocationButton";
		ExTouchButton btn = null;
                switch(txtID){
                        case 101:
                                btn = new ExTouchButton(new Command(null, 1009), this, uiid);
				btn.setContentFromStyle(4);
                                break;
                        case 136:
                                btn = new ExTouchButton(new Command(null, 1010), this, uiid);
				btn.setContentFromStyle(4);
                                break;
                        case 183:
                                btn = new ExTouchButton(new Command(null, 1008), this, uiid);
				btn.setContentFromStyle(4);
                                break;
                        case 657:
                                btn = new ExTouchButton(new Command(null, 1007), this, uiid);
				// position known from cell id only
				if (m_gpsFixState == 2) {
					txt = Translator.getText(764);
				}
                                break;
                        default:
                                break;
                }
                // Runs after the switch, so the cell-id text chosen for 657 replaces the default
                // text.
                btn.setText(2, txt, 1, 1);

		// With no position at all the current-position button stays visible but cannot be pressed.
		if (txtID == 657 && m_gpsFixState == 0)
			btn.setEnabled(false);

                return btn;
        }


        /**
         * Tries GPS first; only if no GPS packet is valid and the customization allows does it
         * accept a cell-based position, which is marked as fix state 2.
         */
        public void show(boolean isOrigin, byte state)
        {
		m_isOrigin = isOrigin;
		m_state = state;

		// Reset first so a position from an earlier showing never enables the current-position
		// button.
		m_gpsFixState = 0;
		m_approxLocation = null;
		GPSPacket pos = m_app.m_posEngine.getValidGpsPacket(30000, false);
	        if (pos != null)
		{
                	m_approxLocation = new Location(pos);
                	m_approxLocation.populateMixels();
			m_gpsFixState = 1;
		}
		else if (IncaResourceManager.getInstance().getCustomization().isTrue("DIRECTIONS_FROM_CELL_ID"))
		{
        	        pos = m_app.m_posEngine.getValidPosition(30000);
        		if (pos != null)
			{
                		m_approxLocation = new Location(pos);
                		m_approxLocation.populateMixels();
				m_gpsFixState = 2;
			}
		}

	        if (m_isOrigin)
                        m_titleLabel.setText(Translator.getText(1477));
                else
                        m_titleLabel.setText(Translator.getText(627));

                // The fix state is settled before showing, because the buttons built on show read
                // m_gpsFixState to set the text and enabled state of 657.
                super.show();
        }

	/**
	 * Types 1 and 3 repeat the position lookup of show(boolean, byte) but replace the title and
	 * label instead of using the origin/destination texts; type 2 skips the lookup, so
	 * m_gpsFixState keeps its earlier value, though the button that reads it is not built for that
	 * type.
	 */
	public void show(boolean isOrigin, byte state, int scrnType)
	{
		switch (scrnType)
		{
		case 0:
			// Resetting the type matters because m_screenType otherwise keeps the value from a
			// previous showing.
			setScreenType(0);
			show(isOrigin, state);
			break;
		case 1:
		case 3:
			setScreenType(scrnType);
		        setTitle(Translator.getText(514), m_backCmd);
	            	// The label is replaced, not updated; later layout code reads m_titleLabel and
	            	// so places the new object.
	            	m_titleLabel = new TMLabel(Translator.getText(1036));
			m_gpsFixState = 0;
			m_approxLocation = null;
			GPSPacket pos = m_app.m_posEngine.getValidGpsPacket(30000, false);
	        	if (pos != null)
			{
                		m_approxLocation = new Location(pos);
                		m_approxLocation.populateMixels();
				m_gpsFixState = 1;
			}
			else if (IncaResourceManager.getInstance().getCustomization().isTrue("DIRECTIONS_FROM_CELL_ID"))
			{
        	        	pos = m_app.m_posEngine.getValidPosition(30000);
        			if (pos != null)
				{
                			m_approxLocation = new Location(pos);
                			m_approxLocation.populateMixels();
					m_gpsFixState = 2;
				}
			}
        	        super.show();
			break;
		case 2:
			setScreenType(2);
		        setTitle(Translator.getText(1298), m_backCmd);
	            	m_titleLabel = new TMLabel(Translator.getText(804));
        	        super.show();
			break;
		default:
			break;
		}
	}

        /**
         * Example: 800 by 480 gives landscape, 480 by 800 portrait; a square screen counts as
         * portrait.
         */
        public void sizeChanged(int w, int h) {
                super.sizeChanged(w, h);
                m_isLandscape = (w > h);

                if(m_isLandscape)
                {
                	initLandscape();
                }
                else
                {
                	initPortrait();
                }


                // Needed because both init methods replace the whole component tree.
                revalidate();
        }

        private void initPortrait(){
                m_mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
                addCommandsGroup();

                // Detaching the label from its old container lets it be added to the new layout.
                if(m_titleLabel.getParent() != null)
                        m_titleLabel.getParent().removeComponent(m_titleLabel);
                if(m_mainContainer.getParent() != null)
                        m_mainContainer.getParent().removeComponent(m_mainContainer);
                // Clears the old layout before adding the rebuilt one, so repeated rotations do
                // not stack copies.
                this.removeAll();
                setLayout(new BoxLayout(BoxLayout.Y_AXIS));
                Container outSideContainer = new ScrollableContainer(new BorderLayout(), true);

                m_mainContainer.setUIID("RoutePlaneerChooseLocationContainer");
                m_titleLabel.setUIID("RoutePlannerFromLabel");
                m_titleLabel.setAlignment(Component.LEFT);
                outSideContainer.addComponent(BorderLayout.NORTH, m_titleLabel);
                outSideContainer.addComponent(BorderLayout.CENTER, m_mainContainer);
                this.addComponent(outSideContainer);


        }

        /**
         * Puts the title in a fixed-width column on the left and the button group in the center,
         * inside one vertically scrolling container.
         */
        private void initLandscape(){
                Container outSideContainer = new ScrollableContainer(new BorderLayout(), true);
		m_mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		outSideContainer.setScrollable(true);
	        outSideContainer.setIsScrollVisible(true);
		outSideContainer.setSmoothScrolling(true);
		outSideContainer.setScrollableX(false);

                if(m_titleLabel.getParent() != null)
                        m_titleLabel.getParent().removeComponent(m_titleLabel);
                if(m_mainContainer.getParent() != null)
                        m_mainContainer.getParent().removeComponent(m_mainContainer);

                this.removeAll();
                addCommandsGroup();

                Container labelsContainer;
                setLayout(new BorderLayout());
		m_mainContainer.setUIID("RoutePlaneerChooseLocationContainer_L");

                labelsContainer = new Container(new BorderLayout());
                // The column width comes from the theme extension, so the theme must define it.
                int w = UIManager.getInstance().getExtensionInt("RoutePlannerLablesContainerLw", null);
                labelsContainer.setPreferredW(w);
                labelsContainer.setUIID("RoutePlannerLablesContainer");
                m_titleLabel.setUIID("RoutePlannerChooseLocationLabel_L");
		// The inner container keeps the label at the top of the column, and EAST places it against
		// the button group.
		Container c = new Container(new BorderLayout());
                c.addComponent(BorderLayout.NORTH, m_titleLabel);
                labelsContainer.addComponent(BorderLayout.EAST, c);

                outSideContainer.addComponent(BorderLayout.WEST, labelsContainer);
                outSideContainer.addComponent(BorderLayout.CENTER, m_mainContainer);

                this.addComponent(BorderLayout.CENTER, outSideContainer);
        }

        /**
         * {@inheritDoc}
         */
        protected String[] getLayersPriorities()
        {
                // The layer name must match the one used by setLayer in showSearchControl and by
                // layoutSearchAdressPOI.
                final String[] layerNames = new String[] {"Center", "SearchAdressPOI", "Notification", "Header", "Dialog", "CustLayer"};

                return layerNames;
        }

        /**
         * {@inheritDoc}
         */
        public int doLayoutLayers(Container contentPane, int bmShouldLayoutLayers, int bmGenericLayers)
        {
                super.doLayoutLayers(contentPane, bmShouldLayoutLayers, bmGenericLayers);

                // Positions the search bar after the base layers so it can use the header's final
                // bounds.
                layoutSearchAdressPOI(contentPane, bmShouldLayoutLayers);

                // Returns 0 whatever was laid out.
                return 0;
        }
        /**
         * layout the search bar layer below the header
         * @param contentPane top container
         * @param bitmaskLayers mask of the layers to layout
         */
        private void layoutSearchAdressPOI(Container contentPane, int bitmaskLayers){
                int y = 0;
                LayersContainer lc = getContentPaneLayers();


                boolean isRelayOutLayer = false;
                if (m_searchCont != null)
                {
                        // Each layer owns one bit of the mask; for example, layer number 1 gives
                        // mask 2, and the bar is moved only when that bit is set.
                        int num = lc.getLayerNum("SearchAdressPOI");
                        int lmask = 1 << num;
                        if ((lmask & bitmaskLayers) != 0)
                        {
                                isRelayOutLayer = true;

                        }
                }


                if (isRelayOutLayer)
                {
                        m_searchCont.setSize(m_searchCont.getPreferredSize());

                        Header header = getHeader(false);

                        if (header != null){
                                // The bar starts at the header's bottom minus its overlap; for
                                // example, header y 0, height 60 and overlap 10 give y 50.
                                y = header.getY() + header.getHeight() - header.getOverlapArea();
                        }

                        m_searchCont.m_origY = y;
                        // m_origY keeps the resting position while the animation offset slides the
                        // bar from it.
                        m_searchCont.setY(y + m_searchCont.m_animValue);
                        // Centered horizontally; a 480 wide screen and 400 wide bar give x 40.
                        m_searchCont.setX(getWidth()/2 - m_searchCont.getWidth()/2);
                }
        }

        /**
         * is search control visible
         * @return yes if search control is visible
         */
        public boolean isSearchControlVisible()
        {
                return (m_searchCont != null && m_searchCont.isVisible());
        }

        public void hideSearchControl()
        {
                if (isSearchControlVisible())
                {
                        // Stops the search before animating out, so no results arrive for a hidden
                        // bar.
                        m_searchCont.stopSearch();
                        m_searchCont.startAnimation(false);
                }
        }

        /**
         * Creates the bar lazily, attaches it to its layer once, then animates it in if hidden.
         */
        public void showSearchControl()
        {
                if (m_searchCont == null)
                {
                        createSearchCont();
                }

                if (m_searchCont.getParent() == null)
                {
                        m_searchCont.setSize(m_searchCont.getPreferredSize());
                        setLayer("SearchAdressPOI", m_searchCont);
                        m_searchCont.hidehint();
                }

                if (!m_searchCont.isVisible())
                {
                        Carousel carousel = getCarousel();
                        if (carousel != null)
                        {
                                // Closes the carousel so it does not compete with the bar.
                                carousel.close(false);
                        }
                        m_searchCont.startAnimation(true);
                }

                // Removing first keeps the bar registered as a key listener at most once across
                // repeated calls.
                this.removeKeyListener(m_searchCont);
                this.addKeyListener(m_searchCont);
                // the country of the map, as the map's bar takes it (AMapScreen.showWhereTo)
                m_searchCont.updateControls();
        }

        private void createSearchCont() {
                m_searchCont = new SearchBarComponent(m_app, this);
                m_searchCont.setSearchInputHint(Translator.getText(250));
                // Results from this bar are not pushed to the application's search stack.
                m_searchCont.m_pushResultsToSearchStack = false;


        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent evt) {

                super.actionPerformed(evt);
                // Events the base screen already handled stop here.
                if (evt.isConsumed())
                {
                        return;
                }

		switch (evt.getCommand().getId())
                {
                case 1007:

				// A fresh position is preferred; if none is valid, the position resolved when the
				// screen was shown is used.
				GPSPacket pos = m_app.m_posEngine.getValidPosition(30000);
				if (pos != null)
				{
					// dispose the previous location
					m_approxLocation = null;
	                		m_approxLocation = new Location(pos);
				        m_approxLocation.populateMixels();
				}

			// With no position at all nothing happens, yet the event is still consumed below.
			if (m_approxLocation != null)
                        {
                                if (m_isOrigin)
                                {
                                        m_app.m_locationRepository.setNewOrigin(m_approxLocation);
                                }
                                else
                                        m_app.m_locationRepository.setNewDestination(m_approxLocation);

				// Marks real navigation as already suggested, so checkRealNav will not prompt
				// after this manual choice.
				m_app.m_manualNavSuggestedRealNav = true;
	                        ScreenManager.pop(true);
                        }
                        break;
                case 1008:
			// Registers this screen to receive the result through SearchFlowFinished.
			m_app.setSearchFlowListener(this);
			m_searchListenerWasSet = true;
			showSearchControl();
                        break;
                case 1009:
                	switch (m_screenType)
                	{
		        case 1: case 3:
				m_app.setSearchFlowListener(this);
				m_searchListenerWasSet = true;
                    	        MyPlacesScreen myPlacesScreen = (MyPlacesScreen) m_app.getScreen(552);
				myPlacesScreen.setTitle(Translator.getText(514), m_backCmd);
				myPlacesScreen.show(false);
				break;
			case 2:
			        // For type 2, my places is opened over the main screen instead of over this
			        // one.
			        m_app.popToMainScreen(false);
            	                ((MyPlacesScreen)m_app.getScreen(552)).show(true);
				TouchLookAndFeel.getInstanceTouch().resetMainHeader(2);
				break;
			default:
				m_app.setSearchFlowListener(this);
                        	m_searchListenerWasSet = true;
                    	        myPlacesScreen = (MyPlacesScreen) m_app.getScreen(552);
				myPlacesScreen.setTitle(Translator.getText(1204), m_backCmd);
				myPlacesScreen.show(false);
				break;
			}
                        break;

                case 1010:
                        openMap();
                        break;

		// confirmed from the real navigation dialog
		case 1011:
			if (m_state == 1)
        	                m_app.m_navType = 10;
			else
	                	m_app.m_navType = 11;

			// startNavigate returns an error text or null; only an error is shown.
			String strErr = m_app.startNavigate();
			if (strErr != null)
                        	TMDialog.show(strErr, false);

			break;
		case 1012:
			FindMyCarEngine.getInstance().setCarLocation(m_gpsLocation);
			FindMyCarEngine.getInstance().setGpsLocation(true);
			// Returns to the screen that started the find-my-car flow, then marks it as loading
			// while reverse geocoding runs.
			ScreenManager.popUntil(FindMyCarEngine.getInstance().getStartingScreenId(), true);
			AScreen s = ScreenManager.peek();
			if (s instanceof SaveMyLocationScreen)
			{
				((SaveMyLocationScreen) s).setLoadingLocation();
			}

			m_app.reverseGeoCode(m_gpsLocation);
			break;
		case 100059:
	                ScreenManager.pop(true);
			break;
		default:
			// Unknown commands return without consuming the event.
			return;
                }

                evt.consume();
        }

        /**
         * Chooses how the map is opened by screen type; for type 2 it returns to main screen 501
         * instead of opening the route map screen.
         */
        private void openMap()
        {
		switch (m_screenType)
		{
		case 1:
		case 3:
			RoutePlannerChooseFromMap mapScrn = (RoutePlannerChooseFromMap) m_app.getScreen(562);
			mapScrn.setScreenType(m_screenType);
			mapScrn.setTitle(Translator.getText(514), m_backCmd);
			mapScrn.show();
			break;
		case 2:
			ScreenManager.popUntil(501, true);
			// Assumes the top screen after popping to 501 is a MainScreen, since the cast would
			// fail otherwise.
			MainScreen mainScrn = (MainScreen) ScreenManager.current();
			mainScrn.hideSearchControl(true);
			break;
		default:
			mapScrn = (RoutePlannerChooseFromMap) m_app.getScreen(562);
			mapScrn.setScreenType(m_screenType);
			mapScrn.setTitle(Translator.getText(1204), m_backCmd);
			// Only the default type passes the origin flag on to the map screen.
			mapScrn.show(m_isOrigin);
			break;
		}
        }

        /**
         * Types 1 and 3 ignore GPS updates entirely, including the base screen's handling.
         */
        public void onGps()
        {
                switch (m_screenType)
		{
		case 1:
		case 3:
			break;
		default:
			super.onGps();
			checkRealNav(m_app);
			break;
		}
        }

        /**
         * Handle a new GPS fix. If this screen is in the screen stack, ask the user
         * whether to start real navigation.
         * @param app       - the Polaris application
         */
        public static void checkRealNav(Polaris app)
        {
                // Prompts at most once per suggestion flag, and only when a fix is good enough to
                // navigate.
                if (!app.m_manualNavSuggestedRealNav && app.hasFixForNav())
                {
                    AScreen scrn = ScreenManager.peek(560);

                	// Returns without setting the flag, so a later fix can still prompt once this
                	// screen is on the stack.
                	if (scrn == null)
	        		return;

                	// Set before the dialog so further fixes do not open a second prompt.
                	app.m_manualNavSuggestedRealNav = true;

        	        Command cmd = new Command(Translator.getText(330), 1011);

			String msg = Translator.getText(1697);
	                TMDialog dlgRealNav = new TMDialog(msg, cmd,
                                                                   TMDialog.getDialogCommand(3));
                        // Routes the dialog's 1011 command to this screen's actionPerformed.
                        dlgRealNav.setCommandListener(scrn);
                        dlgRealNav.show();
                }
	}

	public void ChangeCountryFinished(Location loc)
	{
	}


	/**
	 * Receives a chosen location and hands it to the consumer selected by m_screenType, then
	 * clears the listener and leaves the flow, except for type 2, which resets the stack to the
	 * main screen.
	 */
	public void SearchFlowFinished(Location loc)
	{
		switch (m_screenType)
		{
		case 1:
			// The clone, cleared of its special type and with rep type -1, is stored instead of
			// the search result itself.
			Location new_loc = loc.cloneLoc();
			new_loc.clearSpecialType();
			new_loc.setRepType((byte) -1);

			// Both branches store the car location; only the non-override branch also marks it as
			// not from GPS.
			if (FindMyCarEngine.getInstance().isOverrideGpsLocation())
			{
				FindMyCarEngine.getInstance().setCarLocation(new_loc);
			}
			else
			{
				FindMyCarEngine.getInstance().setCarLocation(new_loc);
				FindMyCarEngine.getInstance().setGpsLocation(false);
			}

			m_app.setSearchFlowListener(null);
			ScreenManager.popUntil(FindMyCarEngine.getInstance().getStartingScreenId(), true);
			break;

		case 2:
			m_app.m_bSearchStackFinished = true;
			m_app.setMapParams(new MapParams(loc, (byte) 1, true), true);

			m_app.m_locationRepository.setBestCurrentLocation(loc, false,
								m_app.m_navigationIsActive ? false : true);
			ScreenManager.popAll();
			MainScreen mScrn = (MainScreen)m_app.getScreen(501);
			mScrn.show(loc);
			break;

		case 3:
			YNetEngine.getInstance().setLocation(loc);

			m_app.setSearchFlowListener(null);
	                ScreenManager.popUntil(YNetEngine.getInstance().getStartingScreenId(), true);
			break;
		default:
			if (m_isOrigin)
                                m_app.m_locationRepository.setNewOrigin(loc);
                        else
                                m_app.m_locationRepository.setNewDestination(loc);

			m_app.setSearchFlowListener(null);

			// A null result still reaches the repository above but does not mark real navigation
			// as suggested.
			if (loc != null)
			{
				m_app.m_manualNavSuggestedRealNav = true;
			}
	                // Returns to screen 523.
	                ScreenManager.popUntil(523, true);
			break;
		}
	}

        /**
         * On show screen
         */
        public void onShowScreen()
        {
		Display d = Display.getInstance();
                // Rebuilds the layout for the current display size before the base screen finishes
                // showing.
                sizeChanged(d.getDisplayWidth(this), d.getDisplayHeight(this));

		super.onShowScreen();
	}

	public void keyReleased(int keyCode)
        {
                // Back hides an open search bar instead of leaving the screen.
                if (keyCode == backSK && isSearchControlVisible())
                {
                        hideSearchControl();
                }
                else
                {
                        super.keyReleased(keyCode);
                }
        }

	public void onPointerPressed(int x, int y)
        {
                // While the bar is visible, presses outside it are swallowed so the screen beneath
                // does not react.
                if (isSearchControlVisible() && !m_searchCont.contains(x, y))
                {
                }
                else
                {
                        super.onPointerPressed(x, y);
                }
        }

        public void onPointerDragged(int x, int y)
        {
                if (isSearchControlVisible() && !m_searchCont.contains(x, y))
                {
                }
                else
                {
                        super.onPointerDragged(x, y);
                }
        }

        public void onPointerReleased(int x, int y)
        {
                // A release outside the visible bar hides it; the release is passed on only when
                // it hits the header, so header buttons still respond.
                if (!(isSearchControlVisible() && !m_searchCont.contains(x, y)))
                {
                        super.onPointerReleased(x, y);
                }
                else
                {
                        hideSearchControl();

                        Header header = getHeader(false);
                        if (header != null && (header.contains(x, y)))
                                super.onPointerReleased(x, y);
                }
        }

	public void setScreenType(int type)
	{
		m_screenType = type;
	}

	public void onPop()
	{
		// Only a listener this screen set is cleared, leaving one set by another screen in place.
		if (m_searchListenerWasSet == true)
        	{
	            m_app.setSearchFlowListener(null);
	            m_searchListenerWasSet = false;
        	}

		super.onPop();
	}
}
