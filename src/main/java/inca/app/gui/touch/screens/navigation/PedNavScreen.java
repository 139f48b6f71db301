/*
 * Runs the pedestrian navigation map screen. It stacks an instruction panel under the header, a
 * nav info bar at the bottom, a carousel, and a timed options popup over the map. Route state and
 * most navigation logic live in a shared PedNavCommon instance, and this screen reads and writes
 * its fields directly. Command ids reach actionPerformed, which routes them to navigation, sound,
 * itinerary or popup actions. doLayoutLayers repositions layers using bitmask flags after the base
 * class has laid them out. onShowScreen must run its setup before super.onShowScreen, and the
 * post-super step depends on the start flags set on the shared state.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMToggleCommand;
import com.welrevia.dalranor.Tooltip;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.navigation.IPedNavScreen;
import inca.app.gui.shared.navigation.PedNavCommon;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.misc.BackToRouteButton;
import inca.app.gui.touch.screens.misc.ChocolateOptions;
import inca.app.resources.IncaResourceManager;

/**
 * Map screen for walking routes that also listens for list selection changes and implements the
 * shared pedestrian screen callbacks that PedNavCommon invokes.
 */
public class PedNavScreen extends AMapScreen implements SelectionListener, IPedNavScreen {

    private BackToRouteButton m_backToRouteButton;
    protected TMCommand m_callCommand;	
    private IncaAlarm m_chocolateAlarm;
    private ChocolateOptions m_chocolateOptions;
    /**
     * Read once per instance from the look-and-feel extensions and used as the delay of the alarm
     * that closes the options popup.
     */
    private final int CHOCOLATE_TIMEOUT = UIManager.getInstance().getExtensionInt("NavScreenChocolateOptionsMenuTimeout", null);
    private Container m_instLayerOptionsContainer;
    private Container m_instLayerSwitchContainer;
    protected TMCommand m_muteCommand;
    protected TMCommand m_soundCommand;
    protected TMCommand m_stopNavigationCommand;
    protected TMToggleCommand m_toggleSoundCommand;
    /**
     * Opens the options popup through actionPerformed (id 1012). It is also passed to the
     * itinerary screen and fired by keyReleased.
     */
    protected TMCommand m_optionsCmd = new TMCommand(null, 1012);
    /**
     * Shared navigation state (manual mode, start flags, list model, nav info bar) that is read
     * and mutated throughout this screen.
     */
    PedNavCommon m_common;
    private PedInstructionComponent m_instruction;
    /**
     * Holds the instruction component in its centre and, in landscape only, the map/list switch
     * container on its west side.
     */
    Container m_instLayerContainer;
    protected Command m_backCommand;

    public PedNavScreen() {
        super(Polaris.m_app, 530);
        m_optionsCmd.setActionListener(this);

        m_bAddBackToHomeCommand = false;

        Carousel carousel = new Carousel("pedNav", IncaResourceManager.getInstance().
                getCarousel().getWidgets("pedNav"), this, m_app, m_app.m_carouselStore);
        setCarousel(carousel);

        // Init the map pane:
        m_mapComp.setInterActiveMode((byte) 2, false);

        // Created before the instruction component and before any layout, because doLayoutLayers
        // and sizeChanged dereference m_common and its nav info bar.
        m_common = new PedNavCommon(m_app, this, m_mapComp, carousel, 1016, 1017, 1018);
        m_common.setBrowsingMode(false);
        m_common.m_navInfoBar.setLandscape(!isPortraitDisplay());
        m_instruction = new PedInstructionComponent(this);
        m_instLayerContainer = new Container(new BorderLayout());
        m_instLayerContainer.setUIID("InstLayerCont");
        m_instLayerContainer.setHandlesPointerInput(false);
        m_instLayerContainer.addComponent(BorderLayout.CENTER, m_instruction);
        // The layer name must match an entry in getLayersPriorities so that doLayoutLayers can
        // find its index and place it under the header.
        setLayer("PedInstruction", m_instLayerContainer);

        // Id 1008 stops the navigation flow in actionPerformed. It must exist before
        // initOrientation, which installs it as the back command and in the portrait header.
        m_backCommand = new Command(null, 1008);
        initOrientation();
        initMenuCommands();
    }

    @Override
    public void onPush() {
        super.onPush();
        // The listener is registered only while the screen is pushed, so selection changes
        // contract the instruction panel only then; onPop removes it again.
        m_common.m_listModel.addSelectionListener(this);
    }

    @Override
    public void onPop() {
        super.onPop();
        m_common.m_listModel.removeSelectionListener(this);
        // Stops the info bar's ETA toggle timer so it does not fire after the screen leaves the
        // stack.
        m_common.m_navInfoBar.cancelToggleEtaAlarm();
    }

    /**
     * Builds the menu commands from scratch. onShowScreen calls this again after
     * removeAllCommands, so each show gets fresh command objects whose sound toggle matches the
     * controller.
     */
    protected void initMenuCommands() {
        m_muteCommand = new TMCommand(Translator.getText(234), 1014, Images.getImage("/i/menus/mi_mute.png"), this);

        // Mute and sound commands share id 1014 and the same label, so actionPerformed treats
        // either as a single sound toggle; only the icon differs.
        m_soundCommand = new TMCommand(Translator.getText(234), 1014, Images.getImage("/i/menus/mi_sound.png"), this);

        m_toggleSoundCommand = new TMToggleCommand(1014, m_soundCommand, m_muteCommand);

        m_stopNavigationCommand = new TMCommand(Translator.getText(1766), 1015, Images.getImage("/i/menus/mi_stop_navigation.png"), this);

        m_callCommand = new TMCommand(Translator.getText(781), 100078, Images.getImage("/i/menus/mi_call.png"), this);

        // Syncs the toggle's displayed state with the nav controller's current sound setting
        // before the command is added.
        m_toggleSoundCommand.setCurrentState(m_app.m_navController.isSoundOn());

        addCommand(m_toggleSoundCommand);
        
        addCommand(m_callCommand);

        addCommand(m_stopNavigationCommand);

    }

    /**
     * Rebuilt every time id 1012 fires, so the buttons reflect the current manual mode and sound
     * state. The close button sends id 1013.
     */
    private void initChocolateMenu() {
        ExTouchButton closeBtn = new ExTouchButton(new Command(null, 1013), this, "PedNavScreenOptionsCloseBtn");
        closeBtn.setText(2, Translator.getText(570), 1);
        m_chocolateOptions = new ChocolateOptions("NavScreenChocolateOptionsMenu", 2, 2, 2, 2, isPortraitDisplay(), closeBtn);
        TouchLookAndFeel laf = TouchLookAndFeel.getInstanceTouch();

        // Manual-mode routes get no sound button. Otherwise the offered action is the opposite of
        // the current state: mute while sound is on, unmute while it is off.
        if (!m_common.m_isManualMode) {
            if (m_app.m_navController.isSoundOn()) {
                m_chocolateOptions.addChocolateButton(this, laf, m_muteCommand, "/i/navopt/navopt_mute_icon.png");
            } else {
                m_chocolateOptions.addChocolateButton(this, laf, m_soundCommand, "/i/navopt/navopt_unmute_icon.png");

            }
        }

        m_chocolateOptions.addChocolateButton(this, laf, m_callCommand, "/i/navopt/navopt_call_icon.png");
        m_chocolateOptions.addChocolateButton(this, laf, m_stopNavigationCommand, "/i/navopt/navopt_stop_icon.png");

    }

    /**
     * Layer names are listed in order. doLayoutLayers turns each name's number from getLayerNum
     * into a bit (1 << n) and tests it against the layout masks.
     */
    protected String[] getLayersPriorities() {
        String[] layers = new String[]{"Center", "Map", "FindMeBtn", "BackToRouteBtn", "ZoomBtn", "Widget", "PedInstruction", "Header", "NavInfoBar", "Carousel",
                    "CarouselOpener", "Tooltip", "Bubble", "Banner", "Notification", "PopUp", "Dialog", "CustLayer"};
        return layers;
    }

    /**
     * Lets super lay out first, then repositions this screen's own layers and clears each handled
     * bit from bm. The result is ANDed with super's mask, so a bit survives only if both still
     * report it. Example: if PedInstruction is layer 6, its flag is 1 << 6 = 64.
     */
    public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers) {

        int bmSuper = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);
        int bm = bmShouldLayoutLayers;
        LayersContainer layers = getContentPaneLayers();
        Tooltip toolTip = getToolTip();
        int popUp = layers.getLayerNum("PopUp");
        int layerToolTip = layers.getLayerNum("Tooltip");
        int layerFindMe = layers.getLayerNum("FindMeBtn");
        int layerPedInst = layers.getLayerNum("PedInstruction");
        int layerBackToRoute = layers.getLayerNum("BackToRouteBtn");
        int layerNavInfoBar = layers.getLayerNum("NavInfoBar");
        int layerCarousel = layers.getLayerNum("Carousel");
        int layerOpener = layers.getLayerNum("CarouselOpener");
        int layerZoomBtn = layers.getLayerNum("ZoomBtn");

        // Check for which layers the layout was called.
        boolean toolTipShouldLayout = (toolTip != null && (1 << layerToolTip & bmGenericLayers) != 0);
        // Tooltip, carousel and opener are tested against the generic mask, while find-me,
        // instruction, back-to-route, nav info bar and zoom are tested against the should-layout
        // mask.
        boolean findMeShouldLayout = (m_findMeButton != null && (1 << layerFindMe & bm) != 0);
        boolean instructionShouldLayout = (m_instLayerContainer != null && (1 << layerPedInst & bm) != 0);
        boolean backToRouteShouldLayout = (m_backToRouteButton != null && (1 << layerBackToRoute & bm) != 0);
        boolean navInfoBarShouldLayout = (m_common.m_navInfoBar != null && (1 << layerNavInfoBar & bm) != 0);
        boolean carouselLayerShouldLayout = (getCarousel() != null && (1 << layerCarousel & bmGenericLayers) != 0);
        boolean carouselOpenerLayerShouldLayout = ((1 << layerOpener) & bmGenericLayers) != 0;
        boolean zoomBtnShouldLayout = ((1 << layerZoomBtn) & bmShouldLayoutLayers) != 0 && m_buttonsBar != null;

        int instructionCompY = 0, instructionCompH = 0;
        // handle instruction component
        Header header = getHeader(false);
        if (header != null) {
            // The instruction panel starts where the header ends, minus the part the header
            // overlaps. Example: header at y 0 with height 60 and overlap 10 gives y 50.
            instructionCompY = header.getY() + header.getHeight() - header.getOverlapArea();
        }

        // Check if we need to update the amount of margin under the header.
        if (instructionShouldLayout || findMeShouldLayout) {
            // A find-me request also forces the instruction layout, because the button's y depends
            // on the instruction height computed here.
            bm &= ~(1 << layerPedInst);
            m_instLayerContainer.setY(instructionCompY);
            instructionCompH = m_instLayerContainer.getPreferredH();
            m_instLayerContainer.setWidth(getWidth());
            // The container is re-laid only when its height actually changes, which avoids a
            // relayout on every pass.
            if (m_instLayerContainer.getHeight() != instructionCompH) {
                m_instLayerContainer.setHeight(instructionCompH);

                m_instLayerContainer.setShouldLayout(true);
                m_instLayerContainer.layoutContainer();
            }

            // Slot 0 remembers the instruction height. When it changes, a widget anchored with bit
            // 2 has its layer bit added so it is laid out again against the new margin.
            if (m_paneMarginWidget[0] != instructionCompH) {
                m_paneMarginWidget[0] = instructionCompH;
                Widget w = getWidget();
                bm |= (w != null && (w.getValidAnchor() & 2) != 0) ? (1 << parent.getComponentIndex(w)) : 0;
            }
        }

        if (findMeShouldLayout) {
            bm &= ~(1 << layerFindMe);
            // Placed directly below the instruction panel. Example: y 50 plus a 40 pixel panel
            // gives 90.
            m_findMeButton.setY(instructionCompY + instructionCompH);
            int i = m_findMeButton.getY() + m_findMeButton.getHeight();


        }
        // Only a tooltip with anchor 1 is moved, to the same y under the instruction panel;
        // tooltips with other anchors keep super's placement.
        if (toolTipShouldLayout && toolTip.getAnchor() == 1) {
            int i = bmShouldLayoutLayers & ~(1 << layerToolTip);
            toolTip.setY(instructionCompH + instructionCompY);

            Widget widget = getWidget();
            if (widget != null && (widget.getValidAnchor() & 2) != 0) {
                bm |= 1 << parent.getComponentIndex(widget);
            }
        }
        // Despite its name, this flag tracks the PopUp layer: the options popup is stretched over
        // the whole screen from 0,0.
        boolean mapLayerShouldLayout = (m_chocolateOptions != null && (1 << popUp & bmGenericLayers) != 0);

        // Layout the chocolate options layer:
        if (mapLayerShouldLayout) {
            m_chocolateOptions.setWidth(getWidth());
            m_chocolateOptions.setHeight(getHeight());
            m_chocolateOptions.setX(0);
            m_chocolateOptions.setY(0);
            bm &= ~(1 << popUp);
        }
        // Layout the nav info bar:
        if (navInfoBarShouldLayout) {

            // The bar spans the full width at its preferred height and sits on the bottom edge.
            // Example: screen height 480 and preferred height 70 put it at y 410.
            m_common.m_navInfoBar.setWidth(getWidth());
            m_common.m_navInfoBar.setHeight(m_common.m_navInfoBar.getPreferredH());
            m_common.m_navInfoBar.setY(getHeight() - m_common.m_navInfoBar.getHeight());
            bm &= ~(1 << layerNavInfoBar);
        }

        Carousel c = getCarousel();
        int pushHBottom = 0;
        // The push is nonzero only while the bar is attached. It is detached in manual mode and
        // when GPS is lost, and then nothing below is shifted.
        if (m_common.m_navInfoBar != null && m_common.m_navInfoBar.getParent() != null) {
            pushHBottom = m_common.m_navInfoBar.getPreferredH();
        }
        if (carouselLayerShouldLayout && c != null && pushHBottom > 0) {
            // In portrait the carousel is moved up by the bar height, including its stored origin
            // y. In landscape it keeps its y and is shortened by the same amount.
            if (isPortraitDisplay()) {
                c.m_origY -= pushHBottom;
                c.setY(c.getY() - pushHBottom);

            } else {
                c.setHeight(c.getHeight() - pushHBottom);
            }
        }
        Component opener = layers.getComponentAt(layerOpener);
        if (carouselOpenerLayerShouldLayout && opener != null && pushHBottom > 0) {
            // The carousel opener is lifted by the same amount as the carousel so it stays clear
            // of the nav info bar.
            opener.setY(opener.getY() - pushHBottom);
        }
        // In landscape, lift the zoom buttons above the nav info bar whenever super placed them
        // this pass (for the zoom layer or for the carousel opener).
        if (m_buttonsBar != null && (zoomBtnShouldLayout || (carouselOpenerLayerShouldLayout && m_carouselOpener != null))
                && !isPortraitDisplay() && pushHBottom > 0) {
            // Uses the bar's current height, which the block above has just set to the preferred
            // height whenever the bar was laid out in this pass.
            m_buttonsBar.setY(m_buttonsBar.getY() - m_common.m_navInfoBar.getHeight());
        }
        return bm & bmSuper;
    }

    /**
     * On rotation this tells the info bar the new orientation, rebuilds the header and switch
     * controls for it, and resizes the panel and popup. It then re-lays the screen and the
     * instruction layer.
     */
    public void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        if (m_common.m_navInfoBar != null) {
            m_common.m_navInfoBar.orientationChanged(!isPortraitDisplay());
        }
        initOrientation();
        m_instruction.sizeChanged(w, h);
        if (m_chocolateOptions != null) {
            m_chocolateOptions.sizeChanged(w, h);
        }
        layoutContainer();

        reLayout(m_instLayerContainer);
    }

    public boolean onMapTap(Location loc, boolean pressed) {
        if (!pressed) {
            // Acts only on release: the instruction panel contracts, and a tap that resolves to a
            // map location also calls setPanMode(false).
            m_instruction.contract();
            if (loc != null) {
                m_common.setPanMode(false);
            }
        }
        return super.onMapTap(loc, pressed);
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // While auto-mode browsing is active for any nav type other than 17, each key press
        // restarts the alarm that returns the view to the route.
        if (m_app.m_isBrowsingMode && !m_common.m_isManualMode && m_app.m_navType != 17) {
            m_common.reSetAutoBackAlarm();
        }
    }

    public void onMapDraggedStart() {
        super.onMapDraggedStart();
        // The shared state is put into setPanMode(false) as soon as a drag begins, before any map
        // movement is handled.
        m_common.setPanMode(false);
    }

    public void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        // Same rule as keyPressed: pointer input during auto-mode browsing, except nav type 17,
        // restarts the return alarm.
        if (m_app.m_isBrowsingMode && !m_common.m_isManualMode && m_app.m_navType != 17) {
            m_common.reSetAutoBackAlarm();
        }
    }

    /**
     * Portrait puts the map/list switch in the header and removes any landscape switch controls.
     * Landscape gets no header component, since createHeaderComponent returns null, and adds a
     * switch button on the west side of the instruction layer.
     */
    private void initOrientation() {
        byte decorateTypes = isPortraitDisplay() ? (byte) 1 : (byte) 0;
        setHeader(createHeaderComponent(), decorateTypes);
        setBackCommand(m_backCommand);

        if (isPortraitDisplay()) {
            if (m_instLayerSwitchContainer != null) {
                m_instLayerContainer.removeComponent(m_instLayerSwitchContainer);
                m_instLayerSwitchContainer = null;
            }
            if (m_instLayerOptionsContainer != null) {
                m_instLayerContainer.removeComponent(m_instLayerOptionsContainer);
                m_instLayerOptionsContainer = null;
            }
        } else {
            // Id 1010 opens the route itinerary screen. Each of the two labels gets half the
            // button's preferred height; for example, an 80 pixel button gives 40 each.
            ExTouchButton switchButton = new ExTouchButton(new Command(null, 1010), this, "PedVerticalSwitchBtn");
            TMTextArea mapLabel = new TMTextArea(Translator.getText(1700));
            mapLabel.setConstraint(6);
            mapLabel.setPreferredH(switchButton.getPreferredH() / 2);

            TMTextArea listLabel = new TMTextArea(Translator.getText(786));
            listLabel.setConstraint(6);
            listLabel.setPreferredH(switchButton.getPreferredH() / 2);

            switchButton.addComponent(0, mapLabel);
            switchButton.addComponent(1, listLabel);
            m_instLayerSwitchContainer = new Container(new BorderLayout());
            m_instLayerSwitchContainer.setHandlesPointerInput(false);
            m_instLayerSwitchContainer.addComponent(BorderLayout.NORTH, switchButton);

            m_instLayerContainer.addComponent(BorderLayout.WEST, m_instLayerSwitchContainer);
        }
    }

    /**
     * Returns null outside portrait, so landscape shows no header content.
     */
    protected Container createHeaderComponent() {
        Container headerComp = null;
        if (isPortraitDisplay()) {
            headerComp = new Container(new ExtBorderLayout());

            TouchLookAndFeel.getInstanceTouch().styleNavHeaderComponent(headerComp, TMLookAndFeel.getInstance().isDayMode());
            Container switchBarCont = TouchLookAndFeel.getInstanceTouch().createSwitchBarCont(null, new Command(null, 1010),
                    "MapSwitchBtn", "ListSwitchBtn", 1700, 786, this, false);
            headerComp.addComponent("West", TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(m_backCommand, this, TMLookAndFeel.getInstance().isDayMode()));
            headerComp.addComponent("CenterNoStretch", switchBarCont);
        }
        return headerComp;
    }

    /**
     * Id 100057 switches to nav mode before super sees the event. If super consumes the event, the
     * popup and its alarm are dropped. Ids handled by the switch are consumed at the end; id
     * 100006 and unknown ids return unconsumed.
     */
    public void actionPerformed(ActionEvent evt) {
        int id = evt.getCommand().getId();

        boolean alarmArmed = false;

        if (id == 100057) {
            m_common.setNavMode();
        }

        super.actionPerformed(evt);

        if (evt.isConsumed()) {
            IncaTimer.cancelAlarm(m_chocolateAlarm);
            removeChocolate();
            return;
        }

        switch (id) {
            case 1008:
                m_app.stopNavFlow(true);
                break;

            case 1009:
                break;

            case 1010:
                ((RouteItineraryScreen)m_app.getScreen(536)).show(m_optionsCmd, getAllCommands());
                break;

            case 1011: {
                    removeLocBubble(true, true);
                    m_common.returnToRoute();
                    showBackToRouteButton(false);
                    showInstruction(true);

                    break;
                }
            case 1012:
                initChocolateMenu();
                ScreenManager.current().setPopup(m_chocolateOptions);
                // The alarm handle is kept so that doAlarm can match its ID and so other commands
                // can cancel it.
                m_chocolateAlarm = IncaTimer.setAlarm(-1, this, CHOCOLATE_TIMEOUT);
                alarmArmed = true;
                break;

            case 1013:
                removeChocolate();
                break;


            case 1014:
                m_app.m_navController.toggleSoundOn();
                removeChocolate();
                break;

            case 1015:
                removeChocolate();
                m_app.stopNavFlow(true);
                break;

            case 100006:
                m_app.m_navigationStartedFromSelectOnNav = true;
                return;

            default:
                return;
        }

        // The alarm armed by id 1012 must survive. Any other handled id cancels the alarm and
        // clears the handle.
        if (!alarmArmed) {
            IncaTimer.cancelAlarm(m_chocolateAlarm);
            m_chocolateAlarm = null;
        }

        evt.consume();

        return;
    }

    /**
     * Clearing the field makes repeated calls do nothing, and doLayoutLayers stops laying out the
     * popup layer once it is null.
     */
    private void removeChocolate() {
        if (m_chocolateOptions != null) {
            ((ScreenTouch) ScreenManager.current()).removePopup();
            m_chocolateOptions = null;
            // update soft keys
            ScreenManager.current().actionPerformed(new ActionEvent(new Command(null, 100102)));
        }
    }

    public boolean doAlarm(int alarmID) {
        // Reacts only to the popup's own alarm: it clears the handle first and then closes the
        // popup. It returns false for every alarm.
        if (m_chocolateAlarm != null && m_chocolateAlarm.m_ID == alarmID) {
            m_chocolateAlarm = null;
            removeChocolate();
        }
        return false;
    }

    /**
     * Order matters here: it resets shared state and sets map parameters and the audit type before
     * super.onShowScreen, then selects the starting maneuver and mode after it. Commands are
     * rebuilt last.
     */
    public void onShowScreen() {

        m_common.onShowScreen();

        if (m_common.m_startAsNav && !m_common.m_startAsBrowse) {
            m_common.m_startAsNav = false;
            if (!m_common.m_isInNavState) {
                m_common.m_isInNavState = true;
                m_common.moveToMyLocation(false);
            }
        }



        Location startLoc = null;
        if (!m_common.m_startAsPan) {
            m_common.m_hasGpsOrCellFix = false;
            // Nav types 13, 14 and 15 are treated as manual; manual routes hide the nav info bar
            // and skip the GPS start location.
            m_common.m_isManualMode = m_app.m_navType == 14 || m_app.m_navType == 15 || m_app.m_navType == 13;

            m_common.m_showingStartRealNavDialog = false;

            m_common.m_navMode = -1;
            if (m_common.m_isManualMode) {
                removeLayer(m_common.m_navInfoBar);
            } else {
                setLayer("NavInfoBar", m_common.m_navInfoBar);
            }

            if (m_common.m_startAsBrowse) {
                int selectedIndex = m_common.m_listModel.getSelectedIndex();
                // Both flags come from the same selection but are set the opposite way. Example:
                // index 0 sets app browsing true and common browsing false; index 3 does the
                // reverse.
                m_app.m_isBrowsingMode = (selectedIndex == 0);
                m_common.setBrowsingMode(selectedIndex != 0);
                m_common.m_listModel.setSelectedIndex(selectedIndex);

                m_common.m_isInNavState = true;
                m_common.m_allowSetNavModeDialog = false;
                showInstruction(true);
                showBackToRouteButton(false);
            } else {
                if (!m_common.m_isManualMode) {
                    startLoc = m_app.getUserLocation(false);
                }

                if (startLoc == null) {
                    // Falls back to the stored origin when the route is manual or no user location
                    // is available.
                    startLoc = m_app.m_locationRepository.m_currOrigin;
                }

                m_app.setMapParams(new MapParams(startLoc, 0, m_common.m_isManualMode ? (byte) 1 : (byte) 2));
            }
        }

        // Nav types 11 and any unlisted type both map to audit value 41.
        switch (m_app.m_navType) {
            case 11:
                m_mapscreenTypeAudit = 41;
                break;

            case 14:
                m_mapscreenTypeAudit = 34;
                break;

            case 15:
                m_mapscreenTypeAudit = 42;
                break;

            case 17:
                m_mapscreenTypeAudit = 45;
                break;

            default:
                m_mapscreenTypeAudit = 41;
                break;
        }

        super.onShowScreen();

        if (m_common.m_startAsBrowse) {
            m_common.updateRouteArrowOnManeuver();
            m_common.updateScreenData(true);
        } else if (!m_common.m_startAsPan) {
            // Outside browsing, the first maneuver is selected, and nav type 11 also centres the
            // map on the user's location.
            if (!m_app.m_isBrowsingMode) {
                if (m_app.m_navType == 11) {
                    m_app.moveMapToNewLoc(m_app.getUserLocation(true), (byte) 2);
                }
                m_common.m_listModel.setSelectedIndex(0);
            }
            // Browsing is then set to follow manual mode. Non-manual routes reselect the first
            // maneuver and show the navigation engine's current maneuver.
            m_app.m_isBrowsingMode = m_common.m_isManualMode;
            if (!m_common.m_isManualMode) {
                m_common.m_listModel.setSelectedIndex(0);
                m_common.updateDisplayedManuver(m_app.m_navEngine.m_navigationData);
            }

            m_common.updateScreenData(true);
        } else {
            m_app.m_isBrowsingMode = m_common.m_isManualMode;
            m_common.setPanMode(true);
            // The pan-start flag is consumed here, so the next show takes the normal path unless
            // the flag is set again.
            m_common.m_startAsPan = false;
        }

        m_instruction.setManualMode(m_common.m_isManualMode);

        removeAllCommands();
        initMenuCommands();

    }

    public void onHideScreen() {
        m_common.onHideScreen(false);
        super.onHideScreen();
    }

    public void onGps() {
        super.onGps();
        m_common.onGps();
        // Repaints only when the shared state reports a fix and the engine says the pedestrian is
        // on the route.
        if (m_common.m_hasGpsOrCellFix && m_app.m_navEngine.isPedestrianOnRoute()) {
            repaint();
        }
    }

    /**
     * Restores the info bar and removes the no-GPS tooltip, reversing onGpsLostWhileNavigating.
     */
    public void onGpsGainedWhileNavigating() {
        removeTooltip();
        setLayer("NavInfoBar", m_common.m_navInfoBar);

        m_instruction.setManualMode(false);
    }

    public void onGpsLostWhileNavigating() {
        m_instruction.setManualMode(true);

        removeLayer(m_common.m_navInfoBar);
        // Anchor 1 makes doLayoutLayers place this tooltip directly under the instruction panel.
        Tooltip toolTip = new Tooltip(this, Translator.getText(91), null, false, 1, 0);
        setTooltip(toolTip);
    }

    public void onMoveToMyLocation() {
        removeLocBubble(true, true);
    }

    public void onSetNavMode() {
        showBackToRouteButton(false);
        showInstruction(true);
    }

    public void onSetPanMode(boolean forcePanMode) {
        showInstruction(false);
        showBackToRouteButton(true);
    }

    /**
     * Next is enabled unless the last maneuver is selected. Previous is enabled past index 0, or
     * always during auto-mode browsing. Example: size 5 with index 4 selected gives no next. An
     * empty model disables both buttons.
     */
    public void onUpdateScreenData() {
        boolean hasNext = false, hasPrev = false;
        final int modelSize = m_common.m_listModel.getSize();
        if (modelSize > 0) {
            if (m_common.m_listModel.getSelectedIndex() < (modelSize - 1)) {
                hasNext = true;
            } else {
                hasNext = false;
            }
            if ((!m_common.m_isManualMode && m_app.m_isBrowsingMode) || m_common.m_listModel.getSelectedIndex() > 0) {
                hasPrev = true;
            } else {
                hasPrev = false;
            }
        }
        m_instruction.enableNextBtn(hasNext);
        m_instruction.enablePrevBtn(hasPrev);
        repaint();
    }

    public void setBackToMyLocation(boolean on) {
    }

    public void setInstructionText(String text, boolean contract) {
        m_instruction.setText(text, contract);
    }

    private void showBackToRouteButton(boolean show) {
    }

    private void showInstruction(boolean show) {
        m_instruction.setVisible(show);
    }

    /**
     * Any change of the selected maneuver collapses the expanded instruction text.
     */
    public void selectionChanged(int oldSelected, int newSelected) {
        m_instruction.contract();
    }

    public void keyReleased(int keyCode) {
        // overrideNativeMenu returns false here, so the left soft key goes to super unless a
        // subclass overrides it.
        if (keyCode == leftSK && overrideNativeMenu()) {
            m_optionsCmd.actionPerformed(new ActionEvent(m_optionsCmd));
        } else {
            super.keyReleased(keyCode);
        }
    }

    public boolean overrideNativeMenu() {
         return false;
    }

}
