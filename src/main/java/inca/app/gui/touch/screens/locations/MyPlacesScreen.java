/*
 * Shows stored locations in a touch list, filtered by one of four states held in a static field
 * that outlives each screen instance. A filter bar of tab buttons sends command ids to
 * actionPerformed, which updates that state and rebuilds the list through reloadScreen and init.
 * Picking a row opens its details, opens it on the main screen, hands it to a search flow
 * listener, or, for a home or work entry, starts a define flow on another screen. That flow
 * reports back through onHomeWorkLocationDefined. An unresolved location is reverse geocoded
 * first, and the result arrives in onRevGeoCode before a confirmation dialog whose OK command may
 * create an app shortcut.
 */
package inca.app.gui.touch.screens.locations;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TabBar;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.commute.HomeWorkDefineScreen;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen;
import inca.app.handlers.AbstractSocialHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.interfaces.IDefineHomeWorkListener;
import inca.app.interfaces.IRemoteLocationImportFinished;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

/**
 * Screen meant to show the list of locations for specific location type
 */
public class MyPlacesScreen
        extends BaseScreen
        implements DialogListener,
        IDefineHomeWorkListener,
        IRemoteLocationImportFinished,
        IReverseGeoCodingListener {


    /** The current selected filter state (0 = all, 1 = saved, 2 = recent, 3 = received) */
    private static byte m_state = 0;
    /**
     * Checkbox of the latest home/work dialog that offered one; command 1014 reads it to decide
     * whether to create a shortcut.
     */
    private CheckBoxTouch m_addShortcutCheckBox;



    /**
     * Rows of the current list model, rebuilt by init on every reload from the repository query
     * that matches m_state.
     */
    private Location[] m_locationList;
    private boolean m_showingTip;
    /**
     * Read only in remoteLocationImportFinished, where a non-null dialog is disposed before the
     * list reloads.
     */
    TMDialog m_updatingDialog;
    /**
     * When true, onShowScreen and sizeChanged install the main header, and onShowScreen replaces
     * all commands with the menu; set by show.
     */
    protected boolean m_useDefaultHeaderAndMenu;
    TMDialog m_waitRGCDialog;
    /**
     * Starting at -1 makes onAnimate mark the list dirty on the first notification state it sees
     * that is not -1.
     */
    private int m_notificationLastState = -1;
    /**
     * Set only when the defined location is unresolved, and reset to -1 by both geocode callbacks,
     * so a later geocode result with nothing pending shows no dialog.
     */
    private int m_lastFlowWaitingForRGC = -1; // flow of home / work we wait for its reverse geo code before showing confirmation dialog
    /**
     * Location the next shortcut would open; set when the confirmation dialog is built, cleared
     * after command 1014 runs with the box ticked, or when geocoding fails.
     */
    protected Location m_locationShortcut = null;

    /**
     * True when AppSettings.s_rmsID is -1; then no list, renderer or filter bar is built and
     * m_list stays null, so show, reloadScreen and the key handlers check this flag before
     * touching the list.
     */
    private boolean m_noUdm;

    // Controls
    private Container m_listContainer;
    /**
     * Layer drawn just above the filter bar in portrait; added on each show and placed by
     * layoutShadow.
     */
    private ExTouchButton m_shadow;
    protected TMList m_list;
    protected MyPlacesCellRenderer m_cellRenderer;
    /**
     * Rebuilt on every size change so its grid shape and button styles follow the new orientation.
     */
    private Container m_filterBar;

    public MyPlacesScreen() {
        super(Polaris.m_app, 552);

        setUIID("MyPlacesScreen");


        // Runs on each construction, so with the commute feature a new instance always starts on
        // the saved filter; without it the filter last chosen on any instance carries over through
        // the static field.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_COMMUTE_FEATURE")) {
            // With the commute feature the default filter is the 'saved' one.
            m_state = 1;
        }

        m_noUdm = AppSettings.s_rmsID == -1;

        m_listContainer = new Container(new BorderLayout());
        if (!m_noUdm) {
            m_list = new TMList();
            m_list.setUIID("MyPlacesList");
            m_cellRenderer = new MyPlacesCellRenderer(this);
            m_list.setListCellRenderer(m_cellRenderer);

            m_listContainer.addComponent(BorderLayout.CENTER, new ScrollableContainer(m_list, true));
            m_filterBar = createFilterBar();
            // Portrait puts the bar below the list and landscape to its right; sizeChanged repeats
            // this placement after rotation.
            m_listContainer.addComponent(isPortraitDisplay() ? BorderLayout.SOUTH : BorderLayout.EAST, m_filterBar);
            setContentPane(m_listContainer);

            // create empty list message
            TMTextArea emptyList = new TMTextArea();
            emptyList.setUIID("MyPlacesEmptyList");
            emptyList.setConstraint(2);
            emptyList.setGrowByContent(true);
            emptyList.setText(Translator.getText(301));

            m_list.setMessageComponent(emptyList);
        }

        // Shadow button. Meant to display shadow between filter bar and list scrollable area.
        m_shadow = new ExTouchButton(null, null, "MyPlacesPortraitBtnSeparator");
    }


    @Override
    public boolean onAnimate(Animation anim) {

        // Base animation handling runs first and its result is returned unchanged; the check below
        // only adds a repaint.
        boolean res = super.onAnimate(anim);

        Notification notification = getNotification();

        // Force repaint on each notification change.
        if (null != m_listContainer && notification == anim) {
            int newState = notification.getNtfyState();
            // Only a change of state marks the container dirty, so repeated frames with the same
            // state cause no extra repaint.
            if (m_notificationLastState != newState) {
                addDirty(m_listContainer);
                m_notificationLastState = newState;
            }
        }

        return res;
    }

    private Container createFilterBar() {
        final boolean isPortrait = isPortraitDisplay();
        TabBar filterTabBar = new TabBar();
        boolean isRtl = TMLookAndFeel.getInstance().isRTL();
        // center, last and first button styles
        String middleBtnStyle = isPortrait ? "MyPlacesPortraitBtn" : "MyPlacesLandscapeBtn";
        // Button styles follow position: firstBtnStyle marks the first button, lastBtnStyle the last
        // and middleBtnStyle the middle ones. In portrait, right-to-left swaps the left and right end
        // styles.
        String lastBtnStyle = isPortrait ? isRtl ? "MyPlacesPortraitLeftBtn" : "MyPlacesPortraitRightBtn" : "MyPlacesLandscapeBtmBtn";
        String firstBtnStyle = isPortrait ? isRtl ? "MyPlacesPortraitRightBtn" : "MyPlacesPortraitLeftBtn" : "MyPlacesLandscapeTopBtn";
        // Worked example without the commute feature, received shown: four buttons in order all,
        // received, saved, recent, styled first, middle, middle, last. If received is removed,
        // countButtns is 4 so the else branch below only decrements, leaving all first, saved
        // middle, recent last.
        int countButtns = 4;

        String allStyle = firstBtnStyle;
        String receivedStyle = middleBtnStyle;
        String storedStyle = middleBtnStyle;
        String returnStyle = lastBtnStyle;

        // With the commute feature, three buttons run saved, recent, received, styled first,
        // middle, last.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_COMMUTE_FEATURE")) {
            countButtns--;

            // displays 3 buttons: Saved, Recents and Received
            storedStyle = firstBtnStyle;
            returnStyle = middleBtnStyle;
            receivedStyle = lastBtnStyle;
        }

        Customization cust = IncaResourceManager.getInstance().getCustomization();
        ExTouchButton receivedButton = null;
        // removes the "Received Location" filter if the REMOVE_RECEIVED_IF_NO_SHARE is true and the USE_SHARE_LOCATION is false
        if (!cust.isTrue("USE_SHARE_LOCATION")
                && cust.isTrue("REMOVE_RECEIVED_IF_NO_SHARE")) {

            // countButtns is 3 here only in commute mode; dropping received leaves two buttons, so
            // saved becomes first and recent becomes last.
            if (countButtns == 3) {
                countButtns--;
                storedStyle = firstBtnStyle;
                returnStyle = lastBtnStyle;
            } else {
                countButtns--;
            }
        } else {
            // Only this branch creates the received button; otherwise receivedButton stays null
            // and the add and selection steps below skip it.
            receivedButton = new ExTouchButton(new Command(null, 1009), this, receivedStyle);
            receivedButton.setText(2, Translator.getText(808), 1);
            receivedButton.setStateListener(filterTabBar);
        }

        // One row in portrait, one column in landscape
        Container filterBar = new Container(new GridLayout(isPortrait ? 1 : countButtns, isPortrait ? countButtns : 1));

        // Each button carries the command id that actionPerformed maps to a filter state: 1007 to
        // 1, 1008 to 2, 1009 to 3 and 1010 to 0.
        ExTouchButton storedButton = new ExTouchButton(new Command(null, 1007), this, storedStyle);
        storedButton.setText(2, Translator.getText(229), 1);
        storedButton.setStateListener(filterTabBar);

        ExTouchButton returnButton = new ExTouchButton(new Command(null, 1008), this, returnStyle);
        returnButton.setText(2, Translator.getText(224), 1);
        returnButton.setStateListener(filterTabBar);

        ExTouchButton allButton = new ExTouchButton(new Command(null, 1010), this, allStyle);
        allButton.setText(2, Translator.getText(1266), 1);
        allButton.setStateListener(filterTabBar);

        // In commute mode the all button is created but not added, so only saved, recent and
        // received can appear.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_COMMUTE_FEATURE")) {
            filterBar.addComponent(storedButton);
            filterBar.addComponent(returnButton);
            if (null != receivedButton) {
                filterBar.addComponent(receivedButton);
            }
        } else {
            filterBar.addComponent(allButton);
            if (null != receivedButton) {
                filterBar.addComponent(receivedButton);
            }
            filterBar.addComponent(storedButton);
            filterBar.addComponent(returnButton);
        }

        // Set the current button from the filter's tab bar based on the current filter's state.
        switch (m_state) {
            case 0:
                filterTabBar.setCurrentButton(allButton);
                break;

            case 1:
                filterTabBar.setCurrentButton(storedButton);
                break;

            case 2:
                filterTabBar.setCurrentButton(returnButton);
                break;

            case 3:
                // If state is 3 but the received button was removed, no button is marked current.
                if (null != receivedButton) {
                    filterTabBar.setCurrentButton(receivedButton);
                }
                break;
        }

        return filterBar;
    }

    /**
     * initialize the screen
     */
    protected void init() {
        // State 1 sorts type 60 with getSorted, states 2 and 3 sort types 62 and 64 by used date,
        // and state 0 merges all three types by used date. Any other value, reachable through
        // setstate, gives an empty list. init dereferences m_list, so it is only called where
        // m_noUdm is false.
        switch (m_state) {
            case 0:
                m_locationList = m_app.m_locationRepository.getSortedByUsedDate(new byte[]{
                    62,
                    60,
                    64
                });
                break;

            case 1:
                m_locationList = m_app.m_locationRepository.getSorted((byte) 60);
                break;

            case 2:
                byte[] types_return = {62};
                m_locationList = m_app.m_locationRepository.getSortedByUsedDate(types_return);
                break;

            case 3:
                byte[] types_received = {64};
                m_locationList = m_app.m_locationRepository.getSortedByUsedDate(types_received);
                break;

            default:
                m_locationList = new Location[0];
                break;
        }

        // A new model replaces the old one on every call, so the selection the old model held is
        // dropped; reloadScreen then selects row 0.
        m_list.setModel(new DefaultListModel(m_locationList));

        repaint();
    }

    /**
     * Init the menu commands of the home screen
     */
    private void initMenuCommands() {
        // Runs after removeAllCommands in onShowScreen, so each show rebuilds the menu without
        // duplicates. About, settings, exit and support are always added; help, store and account
        // depend on customization flags, and profiles on available social networks.
        this.addCommand(new Command(Translator.getText(1221), Images.getImage("/i/menus/mi_about.png"), 100082));

        if (IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED")) {
            this.addCommand(new Command(Translator.getText(1351), Images.getImage("/i/menus/mi_help.png"), 100083));
        }

        if (AbstractSocialHandler.areNetworksAvilable()) {
            this.addCommand(new Command(Translator.getText(750), Images.getImage("/i/menus/mi_my_profiles.png"), 100101));
        }

        this.addCommand(new Command(Translator.getText(1550), Images.getImage("/i/menus/mi_settings.png"), 100074));

        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_STORE_OPTION")) {
            this.addCommand(new Command(Translator.getText(1582), Images.getImage("/i/menus/mi_store.png"), 100085));
        }

        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION")) {
            this.addCommand(new Command(Translator.getText(60), Images.getImage("/i/menus/mi_my_account.png"), 100081));
        }

        this.addCommand(new Command(Translator.getText(1164), Images.getImage("/i/menus/mi_exit.png"), 100076));
        this.addCommand(new Command(Translator.getText(493), Images.getImage("/i/menus/mi_support.png"), 100075));
    }

    /**
     * Show the screen
     *
     * @param useDefaultHeaderAndMenu Flag used to determine if we want to use default header and menu to this screen.
     */
    public void show(boolean useDefaultHeaderAndMenu) {
        // The back-to-home command is requested only when the default header and menu are not
        // used.
        m_bAddBackToHomeCommand = !useDefaultHeaderAndMenu;
        m_useDefaultHeaderAndMenu = useDefaultHeaderAndMenu;
        // The model is built before super.show; onShowScreen then rebuilds it again through
        // reloadScreen.
        if (!m_noUdm) {
            this.init();
        }
        super.show();
    }

    @Override
    public void onShowScreen() {
        // Header is rebuilt on every show, anchored with 2 in portrait and 8 in landscape, as in
        // sizeChanged.
        if (m_useDefaultHeaderAndMenu) {
            setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false, false, !isPortraitDisplay()), (byte) 1, "TabBarBottomShadow");
            getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8);
        }

        // Makes this screen the receiver of reverse geocode results, so onRevGeoCode and
        // onRevGeoCodeError get them.
        m_app.m_locationRepository.setRgcListener(this);

        this.reloadScreen();
        super.onShowScreen();

        if (m_useDefaultHeaderAndMenu) {
            // Commands are replaced after super.onShowScreen, so the menu built here is the one
            // left in place.
            this.removeAllCommands();
            this.initMenuCommands();
        }

        // The shadow layer is added on each show; its position comes later from layoutShadow
        // during layer layout.
        addLayer(m_shadow);
    }

    @Override
    public boolean onKeyPressed(int keyCode) {
        boolean handled = false;
        if (!m_noUdm) {
            // Keys reach the list only with no dialog open and at least one row; otherwise false
            // is returned so the caller can handle the key.
            if (!ScreenManager.isDialogDisplayed() && m_list.getModel().getSize() > 0) {
                if (keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW || keyCode == TM_FIRE_KEY || keyCode == AScreen.TM_RIGHT_ARROW || keyCode == AScreen.TM_LEFT_ARROW) {
                    this.m_list.setHandlesInput(true);
                    this.m_list.keyPressed(keyCode);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyReleased(int keyCode) {
        boolean handled = false;
        if (!m_noUdm) {
            if (!ScreenManager.isDialogDisplayed() && m_list.getModel().getSize() > 0) {
                // Releases forward only up, down and fire, unlike presses which also forward left
                // and right; left and right releases return false.
                if (keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW || keyCode == TM_FIRE_KEY) {
                    this.m_list.setHandlesInput(true);
                    this.m_list.keyReleased(keyCode);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Reload data on the current screen
     */
    public void reloadScreen() {
        if (!m_noUdm) {
            // init the location list = re-sort it
            m_locationList = null;
            init();

            // While a tip is showing, the list data is reloaded but the content pane and selection
            // are left alone.
            if (!m_showingTip) {
                setContentPane(m_listContainer);
                m_list.setSelectedIndex(0);
            }
        }
    }

    @Override
    public void remoteLocationImportFinished() {
        // Does nothing unless an updating dialog exists and the list was built.
        if ((m_updatingDialog != null) && (!m_noUdm)) {
            m_updatingDialog.dispose();
            this.reloadScreen();
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The base class sees every event first; once it consumes one, this screen ignores it.
        super.actionPerformed(evt);
        if (!evt.isConsumed()) {
            // Filter commands reload only when the state actually changes, so tapping the current
            // filter does nothing.
            switch (evt.getCommand().getId()) {
                case 1007:
                    if (m_state != 1) {
                        m_state = 1;
                        reloadScreen();
                    }
                    break;

                case 1008:
                    if (m_state != 2) {
                        m_state = 2;
                        reloadScreen();
                    }
                    break;
                case 1009:
                    if (m_state != 3) {
                        m_state = 3;
                        reloadScreen();
                    }
                    break;

                case 1010:
                    if (m_state != 0) {
                        m_state = 0;
                        reloadScreen();
                    }
                    break;

                case 1012:
                    // Commands 1012 and 1013 act on the model's selected row, which handleDetails
                    // and handleSelect dereference, so a row must be selected.
                    Location loc = (Location) m_list.getModel().getItemAt(m_list.getModel().getSelectedIndex());
                    handleDetails(loc);
                    break;

                case 1013:
                    loc = (Location) m_list.getModel().getItemAt(m_list.getModel().getSelectedIndex());
                    handleSelect(loc);
                    break;

                case 1014:
                    // Command 1014 is the OK button built in showHomeWorkDialog; nothing happens
                    // unless its checkbox exists and is ticked.
                    boolean proceedToAddShortcut = m_addShortcutCheckBox != null && m_addShortcutCheckBox.isChecked();

                    if (proceedToAddShortcut) {
                        // Add new home\work shortcut
                        if (m_locationShortcut != null) {
                            String titleShortcut;

                            if (m_locationShortcut.isHomeLocation()) {
                                titleShortcut = Translator.getText(228); //"Home"
                            } else { // work
                                titleShortcut = Translator.getText(648); //"Work"
                            }

                            m_app.getAppServices().createApplicationShortcut(titleShortcut, m_locationShortcut);
                        }

                        // Both fields are cleared only when a shortcut was requested; otherwise
                        // they stay until the next dialog or geocode error replaces them.
                        m_locationShortcut = null;
                        m_addShortcutCheckBox = null;
                    }


                    break;

                default:
                    // Unknown commands return before consume, so the event stays unconsumed.
                    return;
            }
            evt.consume();
        }
    }

    /**
     * Handle details selection
     *
     * @param loc
     */
    protected void handleDetails(Location loc) {
        // Handle home or work selection
        if (((loc.isHomeLocation() && m_app.m_locationRepository.isHomeLocationSet()) || (loc.isWorkLocation() && m_app.m_locationRepository.isWorkLocationSet()))) {

            // We're going to define home/work flow
            HomeWorkDefineScreen screen = (HomeWorkDefineScreen) m_app.getScreen(605);
            // A home or work row whose slot is already set reopens the define screen with false,
            // while handleSelect passes true for an unset slot; with this screen as listener the
            // outcome returns through onHomeWorkLocationDefined. All other rows get a plain audit
            // report and the details screen.
            screen.setLocationDefinedListener(this);

            LocationAuditHandler.addGeneralAuditReport(loc, null,
                    loc.isHomeLocation() ? 9 : 13);

            screen.show(loc, false);
        } else {
            // Show regular details
            LocationAuditHandler.addGeneralAuditReport(loc, null, 4);

            showLocationDetails(loc);
        }
    }

    /**
     * Take action on location selection
     *
     * @param loc
     */
    public void handleSelect(Location loc) {
        // Does nothing without the app or its repository. Example: a home row while no home is set
        // goes to screen 605 with true; once a home is set, the same row gets an audit report and
        // goes to goToLocation.
        if (m_app != null && m_app.m_locationRepository != null) {
            // Handle home or work selection
            if (((loc.isHomeLocation() && !m_app.m_locationRepository.isHomeLocationSet()) || (loc.isWorkLocation() && !m_app.m_locationRepository.isWorkLocationSet()))) {

                // We're going to define home/work flow
                HomeWorkDefineScreen screen = (HomeWorkDefineScreen) m_app.getScreen(605);
                screen.setLocationDefinedListener(this);

                LocationAuditHandler.addGeneralAuditReport(loc, null,
                        loc.isHomeLocation() ? 6 : 10);

                screen.show(loc, true);
            } else {
                // Take regular screen selection
                if (loc.isHomeLocation() || loc.isWorkLocation()) {
                    LocationAuditHandler.addGeneralAuditReport(loc, null,
                            loc.isHomeLocation() ? 8 : 12);
                }

                goToLocation(loc);
            }
        }
    }

    /**
     * Show location details in LocationDetailsScreen
     *
     * @param loc
     */
    public void showLocationDetails(Location loc) {
        LocationDetailsScreen details = (LocationDetailsScreen) m_app.getScreen(540);
        details.show(loc);
    }

    /**
     * Go to the selected location
     *
     * @param loc
     */
    public void goToLocation(Location loc) {
        if (loc != null) {
            if (loc.getZoomLevel() == -1) {
            }

            // Map parameters are applied before either branch, so both paths share them.
            MapParams mp = new MapParams(loc, (byte) 1, true);
            m_app.setMapParams(mp, true);

            // Without a search flow listener the location becomes the best current location, the
            // screen stack is cleared and the main screen opens, told whether a valid navigation
            // GPS packet exists. With a listener, an unresolved location is sent for reverse
            // geocoding and then handed to the listener.
            if (m_app.getSearchFlowListener() == null) {

                m_app.m_locationRepository.setBestCurrentLocation(loc, false, !m_app.m_navigationIsActive);
                ScreenManager.popAll();
                MainScreen mainScreen = (MainScreen) m_app.getScreen(501);
                GPSPacket packet = null;
                if (m_app != null && m_app.m_posEngine != null) {
                    packet = m_app.m_navEngine.getValidGpsPacketForNavigation();
                }
                mainScreen.show(loc, packet != null);
            } else {
                if (!loc.m_isResolved) {
                    m_app.reverseGeoCode(loc);
                }
                m_app.getSearchFlowListener().SearchFlowFinished(loc);
            }
        }
    }

    @Override
    public void sizeChanged(int w, int h) {
        // The old bar is removed before a new one is added, so the container never holds two bars.
        super.sizeChanged(w, h);

        if (m_useDefaultHeaderAndMenu) {
            setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false, false, !isPortraitDisplay()), (byte) 1, "TabBarBottomShadow");
            getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8);
        }

        if (null != m_filterBar) {
            m_listContainer.removeComponent(m_filterBar);
        }

        m_filterBar = createFilterBar();
        m_listContainer.addComponent(isPortraitDisplay() ? BorderLayout.SOUTH : BorderLayout.EAST, m_filterBar);
        // Invalidation makes the container lay out again with the bar in its new position.
        m_listContainer.invalidate();
    }

    @Override
    public void onGps() {
        super.onGps();
        RoutePlannerChooseLocationScreen.checkRealNav(m_app);
    }


    /**
     * The value is not checked; anything outside 0 to 3 yields an empty list through init's
     * default branch. Being static, the choice also applies to later instances.
     */
    public void setstate(byte stateReceived) {
        m_state = stateReceived;
        this.reloadScreen();
    }


    /**
     * Flow ids 1 to 4 pick a message and any other id leaves the text empty. The location becomes
     * the shortcut target, and the checkbox is always offered.
     */
    protected void showHomeWorkSetDialog(int homeWorkDialogId, Location homeLocation) {

        String text = "";
        m_locationShortcut = homeLocation;

        switch (homeWorkDialogId) {
            case 1:
                text = Translator.getText(969);
                break;
            case 2:
                text = Translator.getText(1195);
                break;
            case 3:
                text = Translator.getText(979);
                break;
            case 4:
                text = Translator.getText(1759);
                break;
        }
        showHomeWorkDialog(text, true, Translator.getText(1525));
    }

    /**
     * Places the message on top and, when requested, an unticked checkbox at the bottom; the only
     * command is OK with id 1014. When no checkbox is requested, m_addShortcutCheckBox keeps
     * whatever it held before.
     */
    protected void showHomeWorkDialog(String text, boolean addHomeShortcutCheckBox, String checkBoxText) {
        Container cont = new Container(new BorderLayout());

        cont.getStyle().setBgTransparency(0);

        TMTextArea msg = TMLookAndFeel.getInstance().createTextArea(text, true, false);
        msg.setConstraint(4);

        cont.addComponent(BorderLayout.NORTH, msg);

        if (addHomeShortcutCheckBox) {
            m_addShortcutCheckBox = new CheckBoxTouch("TMCheckBoxNoBorder");
            m_addShortcutCheckBox.setChecked(false);

            TMTextArea txt = new TMTextArea(checkBoxText);
            txt.setEditable(false);
            txt.setUIID("TMDialogContent");
            txt.setConstraint(4);
            m_addShortcutCheckBox.getStyle().setBgTransparency(0);
            m_addShortcutCheckBox.addComponent(BorderLayout.CENTER, txt);

            cont.addComponent(BorderLayout.SOUTH, m_addShortcutCheckBox);
        }

        Command okCommand = new Command(Translator.getText(1247), 1014);
        TMDialog homeWorkDialog = new TMDialog(cont, okCommand, null);

        homeWorkDialog.showPacked();
    }

    /**
     * Shows the text over a loading sprite whose frame rate comes from the WaitSprite theme
     * extension; the dialog is kept in m_waitRGCDialog and registered with this screen, whose
     * dialog callbacks do nothing.
     */
    protected void showWaitDialog(String text) {
        Container cont = new Container();
        cont.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        cont.getStyle().setBgTransparency(0);

        Component textArea = TMLookAndFeel.getInstance().createTextArea(text, true, true);
        cont.addComponent(textArea);

        TMSprite waitSprite = new TMSprite(null, "/i/loading_sprite_large/loading_sprite_large_<frame>.png", UIManager.getInstance().getExtensionInt("WaitSprite", "frameRate"));
        waitSprite.setEnabled(true);
        waitSprite.setUIID("MyPlacesVerifyingLocDialogAnim");

        cont.addComponent(waitSprite);

        m_waitRGCDialog = new TMDialog(cont, null, null);
        m_waitRGCDialog.addDialogListener(this);
        // no timeout
        m_waitRGCDialog.setTimeout(-1);

        m_waitRGCDialog.showPacked();

        // The sprite animation starts only after the dialog is shown.
        waitSprite.startAnimation(true);
    }

    /**
     * No action; the method exists because DialogListener requires it.
     */
    @Override
    public void dialogOpened(TMDialog dialog) {
    }

    @Override
    public void dialogClosed(TMDialog dialog, Command command) {

    }

    @Override
    public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers) {
        // The base layout runs first, then the shadow is placed; the base result is returned
        // unchanged.
        final int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
        layoutShadow();
        return doLayoutLayers;
    }

    /**
     * The shadow height comes from border image 8, and the Y position is set only while it is
     * still 0. Example: screen height 800, bar height 100 and shadow height 10 give Y 690, with
     * the width spanning the screen. In landscape the shadow is hidden.
     */
    private void layoutShadow() {
        if (isPortraitDisplay()) {
            m_shadow.setVisible(true);
            int shadowY = m_shadow.getY();
            int shadowH = m_shadow.getStyle().getBorder().images[8].getHeight();
            if (shadowY == 0) {
                shadowY = getHeight() - (m_filterBar == null ? 0 : m_filterBar.getPreferredH()) - shadowH;
                m_shadow.setX(0);
                m_shadow.setY(shadowY);
            }
            m_shadow.setSize(new Dimension(getWidth(), shadowH));
        } else {
            m_shadow.setVisible(false);
        }
    }


    /**
     * Home and work results are stored and the list reloaded even with no flow pending, such as
     * after goToLocation geocodes a row. When a flow is waiting, the confirmation dialog follows
     * and the pending state is cleared, so a second result does not reopen it.
     */
    @Override
    public void onRevGeoCode(Location location) {
        if (location.isHomeLocation() || location.isWorkLocation()) {
            if (location.isHomeLocation()) {
                m_app.m_locationRepository.setHomeLocation(location);
            } else if (location.isWorkLocation()) {
                m_app.m_locationRepository.setWorkLocation(location);
            }
            this.reloadScreen();

            if (m_lastFlowWaitingForRGC != -1) {
                showHomeWorkSetDialog(m_lastFlowWaitingForRGC, location);
                m_waitRGCDialog = null;
                m_lastFlowWaitingForRGC = -1;
            }
        }
    }

    @Override
    public void onRevGeoCodeError(Location location, byte code, String msg) {
        // The failure message has no checkbox, and with the target cleared command 1014 creates no
        // shortcut even if an older checkbox is still ticked.
        if (location.isHomeLocation() || location.isWorkLocation()) {
            m_locationShortcut = null;
            String text = Translator.getText(715);
            showHomeWorkDialog(text, false, "");
            m_waitRGCDialog = null;
            m_lastFlowWaitingForRGC = -1;
        }
    }

    /**
     * Flow types 1 and 3 mark a home and 2 and 4 a work location; any other type marks neither but
     * still reaches the steps below. The repository is updated here only for resolved locations.
     */
    @Override
    public void onHomeWorkLocationDefined(Location loc, int flowType) {
        // Set home location
        if (flowType == 1 || flowType == 3) {
            loc.markAsHomeLocation();
            loc.setSavedName(Translator.getText(228)); //"Home"

            // If resolved - update repository
            if (loc.m_isResolved) {
                m_app.m_locationRepository.setHomeLocation(loc);
            }
        }
        // Set work location
        else if (flowType == 2 || flowType == 4) {
            loc.markAsWorkLocation();
            loc.setSavedName(Translator.getText(648)); //"Work"

            // If resolved - update repository
            if (loc.m_isResolved) {
                m_app.m_locationRepository.setWorkLocation(loc);
            }
        }

        // Pops screens until id 552, the id this screen passes to its base constructor, so the
        // following dialog appears over this list.
        ScreenManager.popUntil(552, true);

        // Example: flow 3 with an unresolved location marks it home without storing it, sets the
        // pending flow to 3 and shows the wait dialog; onRevGeoCode later stores it with
        // setHomeLocation and shows the dialog for flow 3.
        if (!loc.m_isResolved) {
            m_app.reverseGeoCode(loc);
            m_lastFlowWaitingForRGC = flowType;
            showWaitDialog(Translator.getText(315));
        } else {
            showHomeWorkSetDialog(flowType, loc);
        }
    }
}
