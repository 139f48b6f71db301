/*
 * Runs the shared map screen: it lays the map, zoom buttons, find-me button, search bar, location
 * bubble and traffic details out as named layers over one XY layout, and routes keys, taps,
 * multi-touch, GPS and alarm callbacks to them. A tapped location moves through m_bubbleState:
 * onMapTap builds the bubble (state 2), onMapAnimationsFinished asks the map to slide so it fits
 * (state 3), and jumpOrSlideToNewLocFinished adds the bubble layer over the location (state 4);
 * removeLocBubble returns to state 1. doLayoutLayers positions this class's own layers and clears
 * their bits before handing the rest back. onShowScreen and onHideScreen register and unregister
 * the map, reverse-geocoding and carousel listeners, and onHideScreen saves the pinched map
 * location for setLastPinchedMapLoc.
 */
package inca.app.gui.touch.screens;

import bradavik.common.DeviceConst;
import bradavik.common.app.IMapEventsListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.tile.MapObjectLocation;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.Banner;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Tooltip;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.events.ICarouselListener;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.map.MapComponentTouch;
import inca.app.gui.touch.screens.misc.FindMeButton;
import inca.app.gui.touch.screens.misc.FlexibleBubble;
import inca.app.gui.touch.screens.misc.LocBubble;
import inca.app.gui.touch.screens.misc.TrafficBubble;
import inca.app.gui.touch.screens.misc.UgcBubble;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.handlers.CommunityHandler;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.resources.Country;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.utils.SearchAutoCompleteDictionary;
import inca.engines.mapping.TilingEngine;

public abstract class AMapScreen extends BaseScreen implements IMapEventsListener, DialogListener, ICarouselListener,
        IReverseGeoCodingListener
{

    protected static boolean s_qwertyDevice = false;

    // -------------------------------------------------------------------------------------------------------------------
    // VARIABLES DEFS
    // -------------------------------------------------------------------------------------------------------------------

    ///////// Main Content Component
    protected MapComponentTouch m_mapComp = null;

    // map screen type audit, passed to the map when it is shown
    protected int m_mapscreenTypeAudit = -1;

    ///////// Bubble : either POI Bubble, Traffic Bubble, or UGC Small Bubble
    // it is set for bubbles shown on a map tap
    protected LocBubble m_bubble;
    protected Location m_initBubbleLoc; // can be used to show a bubble after screen shows
    protected Location m_lastPinchedMapLocAtHide; // to re show the last pinched map loc (if we slide to other screen and show it again at old place)
    private int m_bubbleToPinH = 0;
    protected boolean m_firstBackCloseBubble = true; // to close only the bubble if visible on back, not the parent screen :)

    /**
     * Four map paddings read once from the "BubbleMapPadding" UI extension the first time
     * fixPaddingOfMapComponent runs; index 0 gets the top additions, 1 the bottom, and 3 the
     * carousel opener width in landscape.
     */
    private int[] m_BubbleMapPadding;
    /**
     * Horizontal range for UGC bubbles, read from the "UgcBubble" extension on first use; -1 means
     * not yet read.
     */
    private int m_bubbleRangeX = -1;
    // passed to a newly created LocBubble, reset after the screen is displayed
    private boolean m_showCountDown = false;
    /**
     * Starts false; when true, addZoomButtons still creates and layers the bar but leaves it
     * empty, and resetZoomBarState then does nothing because both buttons stay null.
     */
    private boolean m_hideZoomButtons = false;

    /**
     * State 2 is set only in onMapTap, state 3 only in onMapAnimationsFinished, state 4 in
     * jumpOrSlideToNewLocFinished or openTrafficDetails, and removeLocBubble always resets to 1.
     */
    protected byte m_bubbleState; // 1 : map screen , 2 bubble is told to be shown, 3: map is now sliding to it, 4: balloon is active

    ///////// Search Bar
    public SearchBarComponent m_searchCont;
    SearchAutoCompleteDictionary m_autoCompleteDic;

    ///////// Buttons : zoom in zoom out and locateMeBtn
    protected Container m_buttonsBar; // holds the zoom buttons
    private ExTouchButton m_zoomInBtn, m_zoomOutBtn;
    protected FindMeButton m_findMeButton;

    ///////// Traffic details: not null when we show traffic details
    // it is set by openTrafficDetails and removed together with the bubble in removeLocBubble
    private Container m_trafficDetailsContainer;

    ///////// Traffic check
    private IncaAlarm m_CheckForTrafficErrorAlarm;
    /**
     * Counts the traffic checks run by alarm 187 since traffic was switched on; doAlarm stops
     * retrying once it exceeds 10.
     */
    private int m_stopAuotoCheckForTrafficCounter;

    // is the fix right now valid or not
    protected boolean m_hasFix;

    // set while the map pans to the user's location
    private boolean m_isPanToFindMeLocation;

    // -------------------------------------------------------------------------------------------------------------------
    // The constructor
    // -------------------------------------------------------------------------------------------------------------------

    /**
     * The Constructor
     */
    public AMapScreen(Polaris app, int persistentId, boolean addFindMeBtn)
    {

        // The XY layout and the map layer are set up before the content pane and the other layers,
        // so the "Map" layer exists before the zoom bar is added.
        super(app, persistentId);

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// init map
        setLayout(new XYLayout());
        initMapComponent();

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// the content pane itself is not scrollable
        getContentPane().setScrollable(false);

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// starting state ( normal screen )
        m_bubbleState = 1;

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// add main components
        // zoom buttons
        addZoomButtons();

        // find me button only if requested
        if(addFindMeBtn)
        {
            // The find-me button is only created here; it becomes the "FindMeBtn" layer in
            // onDisplay, and its command id is the one actionPerformed routes to
            // performFindMeAction.
            m_findMeButton = new FindMeButton(new Command("", 100057), this);
        }

        setCallCommand(new Command(null, 100078));
    }

    public AMapScreen(Polaris app, int persistentId)
    {
        this(app, persistentId, true);
    }

    /*
     * Creates the map component and sets it as the map layer.
     */
    private void initMapComponent()
    {

        // Called from the constructor and again from onPush, because onPop drops the map component
        // and sets the field to null.
        m_mapComp = new MapComponentTouch(m_app, this);
        m_mapComp.setUIID("MapComponent");
        setLayer("Map", m_mapComp);
    }

    public void keyPressed(int keyCode)
    {

        super.keyPressed(keyCode);

        // The key is first handled by the base class; if a bubble is fully shown (state 4), any of
        // the fire or arrow keys closes it before the same key is also passed to the map.
        if(m_bubbleState == 4 &&
           ((keyCode == TM_FIRE_KEY) || (keyCode == TM_UP_ARROW) || (keyCode == TM_DOWN_ARROW) || (keyCode == TM_LEFT_ARROW) || (keyCode == TM_RIGHT_ARROW)))
        {
            removeLocBubble(true, true);
        }
        if(m_mapComp != null)
        { m_mapComp.keyPressed(keyCode); }

    }

    public void superKeyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
    }

    public void superKeyReleased(int keyCode)
    {
        super.keyReleased(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        // The back key is consumed by the first match in this order: open search bar, saved search
        // results, then an active bubble; only when none applies does it reach the map and the
        // base class.
        if(keyCode == super.backSK)
        {
            if(isSearchControlVisible())
            {
                hideSearchControl(true);
                return;
            }
            else if(m_app.isLastSearchResultAvailable())
            {
                m_app.showSavedSearchStack();
                return;
            }
            else if(m_firstBackCloseBubble && m_bubbleState == 4)
            {
                removeLocBubble(true, true);
                return;
            }
        }

        if(m_mapComp != null)
        { m_mapComp.keyReleased(keyCode); }
        super.keyReleased(keyCode);
    }

    protected void addZoomButtons()
    {
        // Portrait stacks the zoom buttons vertically and landscape lays them side by side;
        // sizeChanged rebuilds this layout when the orientation changes.
        m_buttonsBar = new Container(new BoxLayout(isPortraitDisplay() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        if(!m_hideZoomButtons)
        {
            m_zoomInBtn = new ExTouchButton(new Command(null, 100055), this, "ZoomBtnIn");
            m_zoomInBtn.setContentFromStyle(2);
            m_buttonsBar.addComponent(m_zoomInBtn);

            m_zoomOutBtn = new ExTouchButton(new Command(null, 100056), this, "ZoomBtnOut");
            m_zoomOutBtn.setContentFromStyle(2);
            m_buttonsBar.addComponent(m_zoomOutBtn);
        }
        setLayer("ZoomBtn", m_buttonsBar);
    }

    protected String[] getLayersPriorities()
    {
        // These names must match those passed to setLayer and getLayerNum in this class;
        // doLayoutLayers looks each one up to get the bit index it tests.
        String[] layers = { "Center", "Map", "FindMeBtn", "ZoomBtn", "BackToList", "Widget", "Tooltip",
                            "WhereTo", "Notification", "Bubble", "Header", "Carousel", "CarouselOpener", "Banner",
                            "PopUp", "Dialog", "CustLayer"
        };
        return layers;
    }

    @Override
    public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers)
    {
        // The base class returns a bitmask of layers still needing layout; each layer handled
        // below has its bit cleared so the caller does not lay it out again, and the mask is
        // returned at the end.
        int doLayoutLayers = super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);

        boolean mapLayerShouldLayout;
        boolean zoomBtnShouldLayout;
        boolean bubbleShouldLayout;
        boolean searchBarShouldLayout;
        boolean headerLayerShouldLayout;
        boolean carouselOpenerShouldLayout;
        boolean widgetLayerShouldLayout;
        boolean findMeShouldLayout;
        int layerMap, layerFindMeBtn, layerZoomBtn, layerBubble, layerHeader, layerCarouselOpener, layerWidget;
        boolean trafficShouldLayout;
        int layerWhereTo;
        LayersContainer cp = getContentPaneLayers();

        //////////////////////////////////////////////////////////////////////////////////////////////
        //// Layers to be laid out
        layerMap = cp.getLayerNum("Map");
        layerFindMeBtn = cp.getLayerNum("FindMeBtn");
        layerZoomBtn = cp.getLayerNum("ZoomBtn");
        layerBubble = cp.getLayerNum("Bubble");
        layerWhereTo = cp.getLayerNum("WhereTo");

        //////////////////////////////////////////////////////////////////////////////////////////////
        //// Layers whose layout affects the map padding
        layerHeader = cp.getLayerNum("Header");
        layerCarouselOpener = cp.getLayerNum("CarouselOpener");
        layerWidget = cp.getLayerNum("Widget");

        //////////////////////////////////////////////////////////////////////////////////////////////
        //// which layers should be laid out
        mapLayerShouldLayout = m_mapComp != null && (doLayoutLayers & (1 << layerMap)) != 0;
        findMeShouldLayout = m_findMeButton != null && (doLayoutLayers & (1 << layerFindMeBtn)) != 0;
        zoomBtnShouldLayout = m_buttonsBar != null && (doLayoutLayers & (1 << layerZoomBtn)) != 0;
        bubbleShouldLayout = m_bubble != null && (doLayoutLayers & (1 << layerBubble)) != 0;
        searchBarShouldLayout = m_searchCont != null && (doLayoutLayers & (1 << layerWhereTo)) != 0;
        trafficShouldLayout = m_trafficDetailsContainer != null && (doLayoutLayers & (1 << layerBubble)) != 0;
        headerLayerShouldLayout = getHeader(false) != null && (bmGenericLayers & (1 << layerHeader)) != 0;
        carouselOpenerShouldLayout = m_carouselOpener != null && (bmGenericLayers & (1 << layerCarouselOpener)) != 0;
        widgetLayerShouldLayout = getWidget() != null && (bmGenericLayers & (1 << layerWidget)) != 0;

        //////////////////////////////////////////////////////////////////////////////////////////////
        //// map takes its preferred size
        if(mapLayerShouldLayout)
        {
            doLayoutLayers &= ~(1 << layerMap);
            // Each time the map layer is laid out this screen re-registers itself as the map event
            // listener.
            m_app.setMapEventsListener(this);
            m_mapComp.setSize(m_mapComp.getPreferredSize());
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        // layout our own layers ( findMeButton. zoombtn ...etc )
        if(findMeShouldLayout)
        {
            doLayoutLayers &= ~(1 << layerFindMeBtn);
            // layoutFindMe may return the widget's bit when a tooltip was placed next to the
            // button, so that bit is added back to the mask for the caller to lay out the widget.
            doLayoutLayers |= layoutFindMe(doLayoutLayers, bmGenericLayers);
        }

        // zoom buttons depend on the carousel opener position as well
        if(m_buttonsBar != null && (zoomBtnShouldLayout || carouselOpenerShouldLayout))
        {
            doLayoutLayers &= ~(1 << layerZoomBtn);
            layoutZoomBtn();
        }

        if(searchBarShouldLayout)
        {
            doLayoutLayers &= ~(1 << layerWhereTo);
            layoutWhereTo();
        }

        // place the bubble at its stored position
        if(bubbleShouldLayout)
        {
            doLayoutLayers &= ~(1 << layerBubble);
            m_bubble.setSize(m_bubble.getPreferredSize());
            // The bubble keeps its own m_x and m_y, set through setPosition in
            // jumpOrSlideToNewLocFinished, and is only given its preferred size here.
            m_bubble.setX(m_bubble.m_x);
            m_bubble.setY(m_bubble.m_y);
        }

        // Traffic details share the "Bubble" layer bit with the bubble, so either one being
        // present clears the same bit.
        if(trafficShouldLayout)
        {
            doLayoutLayers &= ~(1 << layerBubble);
            layoutTrafficDetails();
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        /// Did we lay out header, carousel opener or widget? Then fix the map padding to fit
        if(headerLayerShouldLayout || carouselOpenerShouldLayout || widgetLayerShouldLayout)
        {
            // Header, carousel opener and widget cover parts of the map, so whenever any of them
            // was laid out the map padding is recomputed to keep content clear of them.
            fixPaddingOfMapComponent();
        }

        return doLayoutLayers;
    }

    @Override
    public boolean onAnimate(Animation anim)
    {
        boolean res = super.onAnimate(anim);
        // When the notification animates, the find-me button moves with it because layoutFindMe
        // derives its Y from the notification height; the zeros mean no tooltip layout is done
        // here.
        if(anim == getNotification() && m_findMeButton != null)
        {
            layoutFindMe(0, 0);
            addDirty(m_findMeButton);
        }
        return res;
    }

    private void layoutTrafficDetails()
    {
        UIManager um = UIManager.getInstance();
        int[] marginArr = { 0, 0, 0, 0 };
        // On small devices the margins stay at zero and the details fill the whole screen.
        if(!DeviceConst.IS_SMALL_DEVICE)
        {
            if(isPortraitDisplay())
            {
                marginArr = um.getExtensionIntArr("BubbleTrafficDetailsContainer", "marginPortrait");
            }
            else
            {
                marginArr = um.getExtensionIntArr("BubbleTrafficDetailsContainer", "marginLandscape");
            }
        }

        // The margin array is used as top, bottom, left, right. For example, a 480 wide screen
        // with left 10 and right 20 gives x 10 and width 450.
        m_trafficDetailsContainer.setX(marginArr[2]);
        m_trafficDetailsContainer.setY(marginArr[0]);
        int width = getWidth() - marginArr[2] - marginArr[3];
        m_trafficDetailsContainer.setWidth(width);
        int height = getHeight() - marginArr[0] - marginArr[1];
        m_trafficDetailsContainer.setHeight(height);
    }

    /**
     * Layout zoom buttons depending on their placement.
     */
    private void layoutZoomBtn()
    {
        if(m_buttonsBar != null)
        {
            Widget widget = getWidget();
            Style s = m_buttonsBar.getStyle();
            m_buttonsBar.setSize(m_buttonsBar.getPreferredSize());
            m_buttonsBar.setX(s.getMargin(Component.LEFT));

            // calculate the vertical coodinate of zoom buttons. 
            int zoomTopY = getHeight() - m_buttonsBar.getHeight() - s.getMargin(Component.BOTTOM);

            // In portrait the bar is lifted by the carousel opener's preferred height plus its top
            // and bottom margins; otherwise, if a banner exists, the bar is placed right above the
            // banner instead of the screen bottom.
            if(m_carouselOpener != null && isPortraitDisplay())
            {
                // Carousel Opener exists and is on bottom.
                zoomTopY -= (m_carouselOpener.getPreferredH() + m_carouselOpener.getStyle().getMargin(Component.TOP))
                            + m_carouselOpener.getStyle().getMargin(Component.BOTTOM);
            }
            else
            {
                Banner b = getBanner();
                if(b != null)
                {
                    zoomTopY = b.getY() - m_buttonsBar.getHeight() - s.getMargin(Component.BOTTOM) - b.getStyle().getMargin(Component.TOP);
                }
            }

            // Handle bottom placed widget
            // -------------------------
            // Qualification:
            //    - The widget is bottom-placed 
            //    - The widget is overlapping with zoom buttons
            if(widget != null && (widget.getAnchor() & 0x100) != 0)
            {

                int widgetStartY = widget.getY();

                // Otherwise, widget will be at 0 and all we've subtracted below is 
                // meaningless.
                if(widgetStartY > 0)
                {
                    int zoomBarH = m_buttonsBar.getHeight();
                    int intersectingH = (zoomTopY + zoomBarH) - widgetStartY;

                    // Intervene? 
                    if(intersectingH > 0)
                    {
                        zoomTopY -= intersectingH;
                    }
                }
            }
            m_buttonsBar.setY(zoomTopY);
        }
    }

    /**
     * Main routine that calculates size of Find me button, its location. Handles
     * also a special case when Tip is present and overlaps or just enters to top
     * anchored Widget.
     * @param bitmaskLayers
     * @param bmGenericLayers
     * @return bitmask of layers that should be layed out right after call to this routine (top anchored widget)
     */

    private int layoutFindMe(int bitmaskLayers, int bmGenericLayers)
    {
        int bm = 0;
        int findMeButtonY = 0;
        Header header = getHeader(false);
        Component notificationGui = getGuiComponent();
        Notification notification = getNotification();

        // 1. Calculate findmebutton's Y
        if(notificationGui != null && notification != null)
        {
            // With a visible notification the button sits below it; otherwise below the header,
            // and at 0 when neither exists.
            findMeButtonY = getPushNtfyH(true);
        }
        else if(header != null)
        {
            findMeButtonY = header.getY() + getPushHeaderH(true);
        }

        Widget cw = getWidget();
        // Only a widget whose anchor has both bit 0x40 and bit 0x80 set pushes the button down by
        // its height.
        if(cw != null && (cw.getAnchor() & 0x40) != 0 &&
           (cw.getAnchor() & 0x80) != 0)
        {
            findMeButtonY += cw.getHeight();
        }
        m_findMeButton.setY(findMeButtonY);

        // setXPos receives the screen's right edge, and the button derives its own x from that.
        m_findMeButton.setXPos(getX() + getWidth());
        m_findMeButton.setSize(m_findMeButton.getPreferredSize());

        //////////////////////////////////////////
        // 2. Calculate width of tip before
        boolean ttShouldLayout;
        Tooltip tt = getToolTip();
        ttShouldLayout = tt != null && (bmGenericLayers & (1 << getContentPaneLayers().getLayerNum("Tooltip"))) != 0 && ((tt.getAnchor() & 1) != 0);
        // The tooltip is sized only when its layer needs layout, its anchor has bit 1, and no
        // notification is present.
        if(ttShouldLayout & getNotification() == null)
        {

            // Width is capped to the space left of the button. For example, width 480, button 80
            // and two margins of 5 give 390, so a tooltip preferring 450 is set to 390.
            int maxWidth = getWidth() - m_findMeButton.getWidth() - tt.getStyle().getMargin(false, Component.RIGHT) - m_findMeButton.getStyle().getMargin(false, Component.LEFT);
            int prefWidth = tt.getPreferredW();
            tt.setWidth(Math.min(maxWidth, prefWidth));
            tt.invalidate();
            // Width is fixed and the layout run before reading the preferred height, because the
            // wrapped text height depends on the chosen width.
            tt.layoutContainer();

            // 3. Calculate height taking the width found in 2.
            tt.setHeight(tt.getPreferredH());
            tt.invalidate();
            tt.layoutContainer();

            // 4. Set tooltip's y and signal for layout of the widget.
            tt.setY(m_findMeButton.getY() + (m_findMeButton.getHeight() / 2 - tt.getHeight() / 2));
            Widget w = getWidget();
            // A widget with anchor bit 1 must be laid out again after the tooltip moved, so its
            // layer bit is returned to doLayoutLayers.
            if(w != null && ((w.getAnchor() & 1) != 0))
            { bm = 1 << getContentPaneLayers().getLayerNum("Widget"); }
        }
        return bm;
    }

    private void layoutWhereTo()
    {
        m_searchCont.setSize(m_searchCont.getPreferredSize());

        Header header = getHeader(false);
        int y;
        if(header != null)
        {
            // The bar sits just under the header, moved up by the header's overlap area, or at the
            // top when there is no header.
            y = header.getY() + header.getHeight() - header.getOverlapArea();
        }
        else
        {
            y = 0;
        }
        // m_origY keeps the resting position while m_animValue offsets it during the slide
        // animation, so the bar can be placed mid-animation without losing its base.
        m_searchCont.m_origY = y;

        m_searchCont.setY(m_searchCont.m_animValue + y);

        if(header != null)
        {
            int x = header.getX() + header.getEdgeArea();
            m_searchCont.setX(x);
        }
        else
        {
            m_searchCont.setX(m_searchCont.getStyle().getMargin(false, Component.LEFT));
        }
    }

    public void sizeChanged(int w, int h)
    {
        // The map is resized before the base class relayout so it already has the new size when
        // layers are laid out.
        m_mapComp.sizeChanged(w, h);
        if(m_buttonsBar != null)
        {
            m_buttonsBar.setLayout(new BoxLayout(isPortraitDisplay() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        }
        super.sizeChanged(w, h);
        if(m_bubble != null)
        {
            m_bubble.sizeChanged(w, h);
            // A fully shown bubble is taken off and put back into state 2, then
            // onMapAnimationsFinished slides the map again so the bubble fits the new screen size.
            if(m_bubbleState == 4)
            {
                removeLayer(m_bubble);
                m_bubbleState = 2;
                layoutContainer();
                onMapAnimationsFinished();
            }
        }
    }

    private void fixPaddingOfMapComponent()
    {
        if(m_mapComp != null)
        {
            int top = 0;
            int bottom = 0;

            // Loaded lazily once; later calls reuse the cached array.
            if(m_BubbleMapPadding == null)
                m_BubbleMapPadding = UIManager.getInstance().getExtensionIntArr("BubbleMapPadding", null);

            Tooltip toolTip = getToolTip();
            int anchor;
            // Only anchors 0 and 2 count: anchor 0 adds the tooltip height to the top padding and
            // anchor 2 to the bottom; other anchors add nothing.
            if(toolTip != null && toolTip.isVisible())
            {
                anchor = toolTip.getAnchor();
                if(anchor == 0)
                {
                    top += toolTip.getPreferredH();
                }
                else if(anchor == 2)
                {
                    bottom += toolTip.getPreferredH();
                }
            }

            int m_headerPreferredH = 0;
            Header header = getHeader(false);
            if(header != null)
            {
                m_headerPreferredH = getHeader(false).getPreferredH();
            }
            top += m_headerPreferredH;

            Widget widget = getWidget();
            // A widget not attached to a parent is ignored. Anchor bit 0x40 adds its height to the
            // top, otherwise bit 0x100 to the bottom.
            if(widget != null && widget.getParent() != null)
            {
                anchor = widget.getAnchor();
                if((anchor & 0x40) != 0)
                {
                    top += widget.getPreferredH();
                }
                else if((anchor & 0x100) != 0)
                {
                    bottom += widget.getPreferredH();
                }
            }

            // In portrait the carousel opener adds to the bottom padding; in landscape its width
            // adds to the fourth padding. For example, padding {10,10,5,5}, a 60 high header and a
            // 40 high anchor-0 tooltip give a top of 110.
            if(isPortraitDisplay())
            {
                if(m_carouselOpener != null)
                {
                    // The Carousel Opener is bottom
                    bottom += m_carouselOpener.getPreferredH();
                }
                m_mapComp.setPadding(m_BubbleMapPadding[0] + top, m_BubbleMapPadding[1] + bottom, m_BubbleMapPadding[2], m_BubbleMapPadding[3]);
            }
            else
            {
                int cpw = 0;
                if(m_carouselOpener != null)
                {
                    cpw = m_carouselOpener.getPreferredW();
                }
                m_mapComp.setPadding(m_BubbleMapPadding[0] + top, m_BubbleMapPadding[1] + bottom, m_BubbleMapPadding[2], m_BubbleMapPadding[3] + cpw);
            }
        }
    }

    public byte getBannerAdvertiseScreenType()
    {
        return 1;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // AScreen overrides, onShow
    // -------------------------------------------------------------------------------------------------------------------

    public void show(Location loc)
    {
        // The location is kept until onDisplay, where it is opened as a bubble once the screen is
        // on display.
        m_initBubbleLoc = loc;
        show();
    }

    public void show(Location loc, boolean showCountDoun)
    {
        // The flag is read by the LocBubble built in onMapTap during onDisplay and reset to false
        // at the end of onDisplay.
        m_showCountDown = showCountDoun;
        show(loc);
    }

    public void onDisplay()
    {
        super.onDisplay();

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// check init bubble loc to show
        if(m_initBubbleLoc != null)
        {
            // Goes through the normal tap path, so any older bubble and the search bar are closed
            // first; for POI types the new bubble is only in state 2 here.
            onMapTap(m_initBubbleLoc, true); // bubble wise this is the earliest we can start showing it ...
            if(m_bubble != null)
            {
                Location loc = m_bubble.getLocation();

                if(loc != null)
                {
                    // clear the new origin and destination before showing the bubble location
                    m_app.m_locationRepository.setNewDestination(null);
                    m_app.m_locationRepository.setNewOrigin(null);

                    loc.setBubbleLoc(true);
                    m_app.setMepAttNewPinchedLocToAnimate(loc);
                    onMapAnimationsFinished();
                }
            }
            // Cleared after use so a later show without a location does not open the same bubble
            // again.
            m_initBubbleLoc = null; // only one shot
        }

        if(m_findMeButton != null)
        {
            // Added here rather than in the constructor so the button layer is placed once the
            // screen is on display, and again on each display.
            setLayer("FindMeBtn", m_findMeButton);
        }
        m_showCountDown = false;
        repaint();
    }

    public void onShowScreen()
    {
        m_app.setMapEventsListener(this);

        // add the carousel listener if possible
        Carousel carousel = getCarousel();

        if(carousel != null)
        {
            getCarousel().addCarouselListener(this);
        }

        Country currCountry = m_app.getCurrCountry();
        // The autocomplete dictionary follows the current country only when the app flag for a
        // manually set or validly resolved country is true.
        if(m_app.m_lastValidCountryWasSetManuallyByUserOrByValidResolvedLocation && m_autoCompleteDic != null)
        {
            m_autoCompleteDic.setCountry(currCountry.m_code);
        }

        super.onShowScreen();

        m_app.m_locationRepository.setRgcListener(this);
        // The map is shown with the audit type set by the subclass, -1 by default.
        m_mapComp.showMap(m_mapscreenTypeAudit);

        if(m_searchCont != null && m_searchCont.isVisible())
        {
            m_searchCont.hidehint(); // no reason to put the hint on map screens
        }

        if(m_findMeButton != null)
        {
            m_findMeButton.refreshCurrState();
        }
        // Refreshes the zoom buttons for the current map zoom after the map is shown.
        resetZoomBarState(false);
    }

    // -------------------------------------------------------------------------------------------------------------------
    // The IMapEventsListener implementation
    // -------------------------------------------------------------------------------------------------------------------

    public boolean onMapTap(Location loc, boolean pressed)
    {

        // A release resets the find-me button to state 1.
        if(!pressed && m_findMeButton != null)
        {
            m_findMeButton.handleStateUpdate((byte)1);
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        /// 1. close the search text or remove bubble if needed.
        boolean res = true;
        // When the search bar is open a tap only closes it and returns false; no bubble is opened.
        if(m_searchCont != null && m_searchCont.isVisible())
        {
            hideSearchControl(true);
            res = false;
        }
        else
        {
            Location oldInitBubbleLoc = m_initBubbleLoc;
            // Any older bubble or traffic details are removed first, so only one bubble exists at
            // a time; the init location is read beforehand to tell a user tap from the onDisplay
            // one.
            removeLocBubble(true, true); // will set the state back to 1

            ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            //// it's important to let the map know as soon as possible depending on the case
            if(m_bubbleState != 2 && loc != null)
            {

                ////////////////////////////////////////////////////////////////////////////////////////////////
                //// first set the current loc to the tapped location
                bubbleMotionStarted();
                // Disables the find-me button and map pointer actions until bubbleMotionEnded runs
                // after the slide or on removal.
                m_app.m_locationRepository.setBestCurrentLocation(loc, false, (!m_app.m_navigationIsActive));

                ////////////////////////////////////////////////////////////////////////////////////////////////
                //// UGC (21) / Traffic (20) bubble. POI bubbles are shown after the map slides in onMapAnimationsFinished()
                if(loc.m_type == 21 || loc.m_type == 20)
                {
                    m_bubbleToPinH = 0;
                    if(loc.m_type == 21)
                    {
                        // Send an audit report when a UGC point is tapped.
                        // Locations tapped on the map are not the init bubble location.
                        if(!loc.equals(oldInitBubbleLoc))
                        {
                            CommunityHandler.getInstance().sendBubbleAuditReport(loc, 7);
                        }

                        loc.setBubbleLoc(true);
                        m_bubble = new UgcBubble(m_app, loc, this);
                    }
                    else
                    {
                        m_bubble = new TrafficBubble(m_app, loc, this);
                    }

                    m_bubbleState = 2;
                    res = false; // ie. UGC Traffic The flow goes on -> onMapAnimationsFinished()
                    // Called directly so UGC and traffic bubbles go straight into the slide to
                    // state 3.
                    onMapAnimationsFinished(); // both cases (Traffic, UGC) slide to the bubble now
                }
                else
                {
                    if(m_bubbleToPinH == 0)
                    {
                        // Read once from the UI extension and cached; UGC and traffic bubbles set
                        // it back to 0, so the next POI tap reads it again.
                        m_bubbleToPinH = UIManager.getInstance().getExtensionInt("bubbleToPinH", null);
                    }
                    // Flex bubble
                    if(loc.getFaceBookPID() != null)
                    {
                        //////////////////////////////////////////////////////////////////////////////////////////////
                        //// drive, walk and check-in commands
                        int[] commandIdList = { 100007, 100006, 100051 };
                        String[] commandIconsList = { "FlexibleBubbleDrive", "FlexibleBubbleWalk", "FlexibleBubbleCheckIn" };
                        // Locations with a non-null Facebook id get a FlexibleBubble with three
                        // command buttons, whose ids and icon names are matched by position in the
                        // two arrays.
                        m_bubble = new FlexibleBubble(m_app, loc, m_bubbleToPinH, this, commandIdList, commandIconsList);
                    }
                    else
                    {
                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        //// simple poi bubble
                        m_bubble = new LocBubble(m_app, loc, m_bubbleToPinH, this, m_showCountDown);
                    }

                    m_bubbleState = 2;
                }

                ////////////////////////////////////////////////////////////////////////////////////////////////
                //// hide any carousels lets go to map
                Carousel c = getCarousel();
                if(c != null)
                {
                    c.close(false);
                }
            }
        }
        // False when the tap closed search or opened a UGC or traffic bubble, true otherwise,
        // including when loc is null.
        return res;
    }

    /**
     * Take care of any updates related to FlexibleBubble in MapScreen
     */
    public void updateFlexibleBubble()
    {
        if(m_bubble != null && m_bubble instanceof FlexibleBubble)
        { ((FlexibleBubble)m_bubble).resetIcon(); }
    }

    private void bubbleMotionStarted()
    {
        if(m_findMeButton != null)
        {
            m_findMeButton.setEnabled(false);
        }
        if(m_mapComp != null)
        {
            m_mapComp.setAllowPointerActions(false);
        }
    }

    private void bubbleMotionEnded()
    {
        if(m_findMeButton != null)
        {
            m_findMeButton.setEnabled(true);
        }
        if(m_mapComp != null)
        {
            m_mapComp.setAllowPointerActions(true);
        }
    }

    public void onMapAnimationsFinished()
    {
        // Acts only in state 2; with no bubble the motion lock from bubbleMotionStarted is
        // released instead.
        if(m_bubbleState == 2)
        {
            // depends on what we are showing
            if(m_bubble != null)
            {
                Location loc = m_bubble.getLocation();
                // Follow-me is turned off first so GPS updates do not pull the map away from the
                // bubble.
                setFollowMeMode(false);

                //////////////////////////////////////////////////////////////////////////////////////////////
                //// slide the map so that the bubble fits in the screen
                m_bubbleState = 3;
                if(loc.m_type == 21)
                {
                    if(m_bubbleRangeX == -1)
                    { m_bubbleRangeX = UIManager.getInstance().getExtensionInt("UgcBubble", "rangeX"); }
                    // UGC bubbles pass the configured horizontal range; others pass 0. The height
                    // includes m_bubbleToPinH so the space between bubble and pin also fits on
                    // screen.
                    m_mapComp.moveMapToFitBalloonInScreen(loc, m_bubble.getPreferredW(), m_bubble.getPreferredH() + m_bubbleToPinH, m_bubbleRangeX);
                }
                else
                {
                    m_mapComp.moveMapToFitBalloonInScreen(loc, m_bubble.getPreferredW(), m_bubble.getPreferredH() + m_bubbleToPinH, 0);
                }
            }
            else
            {

                bubbleMotionEnded();
            }
        }
    }

    public void setLegDeltaX(int legDeltaX)
    {
        // Type 21 bubbles are always built as UgcBubble in onMapTap, which makes the cast hold.
        if(m_bubble != null && m_bubble.getLocation().m_type == 21)
        {
            ((UgcBubble)m_bubble).setLegDeltaX(legDeltaX);
        }
    }

    public void jumpOrSlideToNewLocFinished()
    {
        // Any map move ending here ends a pan to the user's location as well.
        flagPenToMyLocation(false);
        if(m_bubbleState == 3 && m_bubble != null)
        {

            //////////////////////////////////////////////////////////////////////////////////////////////
            //// make sure it's visible and brought to the right place ie. over the location
            Location loc = m_bubble.getLocation();

            //////////////////////////////////////////////////////////////////////////////////////////////
            //// mark the location as used now
            loc.setUsedDateNow();

            // The layer is added only after the map has finished moving, so the bubble never
            // appears before the slide.
            setLayer("Bubble", m_bubble); // has to be here       

            ////////////////////////////////////////////////////////////////////////////////////////////
            //// the map is now at this position so put the bubble over the location
            long locXYpix = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(loc.m_xyMixels), GeomUtils.GeoPair_getYOrLat(loc.m_xyMixels), m_app.getMapZoomLevel(), m_app.getMapTopLeft());
            m_bubble.setPosition(GeomUtils.GeoPair_getXOrLon(locXYpix), GeomUtils.GeoPair_getYOrLat(locXYpix));
            revalidate();
            m_bubbleState = 4;

            bubbleMotionEnded();
        }
    }

    public byte getBubbleState()
    {
        return m_bubbleState;
    }

    //---------------------------------------------------------------------------------  
    public boolean removeLocBubble(boolean revalidateIfNeeded, boolean resetInitLocBubble)
    {

        // Always resets state to 1 and releases the motion lock, even when nothing is shown; the
        // return value tells whether a bubble or traffic details were removed.
        boolean haveBubble = true;

        bubbleMotionEnded();

        //////////////////////////////////////////////////////////////////////////////////////////////
        // init bubble (which is the bubble to show on next Show)  should be canceled as well
        if(resetInitLocBubble)
        { m_initBubbleLoc = null; }
        m_bubbleState = 1;
        if(m_bubble != null)
        {
            //////////////////////////////////////////////////////////////////////////////////////////////
            //// let the bubble clean up before removing it
            m_bubble.onClose();
            removeLayer(m_bubble); // has to be here
            m_bubble = null;
            if(revalidateIfNeeded)
            {
                revalidate();
            }
        }
        else if(m_trafficDetailsContainer != null)
        {
            // consider traffic details also as a location bubble
            // and remove it as well
            removeLayer(m_trafficDetailsContainer); // remove from gui
            m_trafficDetailsContainer = null;
            if(revalidateIfNeeded)
            {
                revalidate();
            }
        }
        else
        {
            haveBubble = false;
        }

        return haveBubble;
    }

    public void setInitBubbleLoc(Location loc)
    {
        m_initBubbleLoc = loc;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // AScreen overrides,  onHide
    // -------------------------------------------------------------------------------------------------------------------

    public void onHideScreen()
    {

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //// kill traffic alarm if any
        if(m_CheckForTrafficErrorAlarm != null)
        {
            // The traffic check alarm is cancelled first so it cannot fire on a hidden screen.
            IncaTimer.cancelAlarm(m_CheckForTrafficErrorAlarm);
            m_CheckForTrafficErrorAlarm = null;
        }

        super.onHideScreen();

        // resetInitLocBubble is false so a location set for the next show survives hiding.
        removeLocBubble(false, false); // Note sets it to start

        m_app.m_locationRepository.setRgcListener(null);
        m_app.setMapEventsListener(null);

        Carousel carousel = getCarousel();
        if(carousel != null)
        {
            getCarousel().removeCarouselListener(this);
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        //// hide map
        m_lastPinchedMapLocAtHide = m_app.getPinchedMapLoc();
        m_app.setMepAttNewPinchedLocToAnimate(null);
        m_mapComp.popMap();

    }

    public void setLastPinchedMapLoc()
    {
        if(m_lastPinchedMapLocAtHide != null)
        {
            // One-shot: the saved location is cleared after it is handed back to the map.
            m_app.setMepAttNewPinchedLocToAnimate(m_lastPinchedMapLocAtHide);
            m_lastPinchedMapLocAtHide = null;
        }
    }

    // ---------------------------------------------------------------------------------
    // gps callback
    // ---------------------------------------------------------------------------------

    public void onGps()
    {
        super.onGps();
        GPSPacket packet = null;

        if(m_app != null && m_app.m_posEngine != null)
        {
            // Asks the position engine for a valid position with a 30000 limit; a null packet
            // means no fix and is still passed on to the map and the bubble.
            packet = m_app.m_posEngine.getValidPosition(30 * 1000);
        }

        m_app.onMapGps(packet);

        // init basic pos info
        m_hasFix = (packet != null);

        // pass the new position to the bubble
        if(m_bubble != null)
        {
            m_bubble.onNewGps(packet);
        }

        if(m_findMeButton != null)
        {
            if(!m_hasFix)
            {
                // Without a fix the button is moved to state 2 only when panning to the user's
                // location or when the button reports its close state.
                if(isPanToFindMeLoc() || m_findMeButton.isInCloseState()) // search and wait for a fix
                {
                    m_findMeButton.handleStateUpdate((byte)2);
                }
            }
            else if(m_findMeButton.isInSeekState())
            {
                // Once a fix arrives while seeking, the map follows the user, the pan flag is set
                // so onMapPan does not reset the button, and the button moves to state 3.
                setFollowMeMode(true); // sets map to follow me
                flagPenToMyLocation(true);
                m_findMeButton.handleStateUpdate((byte)3); // sets the buttons
            }
        }

    }

    /**
     * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCode(bradavik.common.location.Location)
     */
    public void onRevGeoCode(Location location)
    {
        // Only the bubble whose location equals the geocoded one refreshes its text.
        if(m_bubble != null && m_bubble.getLocation().equals(location))
        {
            m_bubble.resetLocation();
        }
    }

    /**
     * @see inca.app.interfaces.IReverseGeoCodingListener#onRevGeoCodeError(bradavik.common.location.Location, byte, java.lang.String)
     */
    public void onRevGeoCodeError(Location location, byte reqType, String errorDesc)
    {
    }

    // ---------------------------------------------------------------------------------
    // Screen
    // ---------------------------------------------------------------------------------

    /* 
     * @see inca.app.gui.touch.screens.BaseScreen#onKeyReleased(int)
     */
    public boolean onKeyReleased(int action)
    {
        return super.onKeyReleased(action);

    }

    public void onMapObjectFocusGained(MapObjectLocation mapobj)
    {
    }

    public void onMapObjectFocusLost()
    {
    }

    public void onMapCenterMovedByGpsTriggerForTheFirstTime()
    {
    }

    @Override
    public void onZoomBarClose()
    {
    }

    // ---------------------------------------------------------------------------------
    // traffic
    // ---------------------------------------------------------------------------------

    public void onToggleTraffic(boolean showTraffic)
    {
        // Nothing is done when the setting already matches, so repeated calls do not re-add layers
        // or restart the alarm.
        if(showTraffic != AppSettings.s_showTraffic)
        {
            // toggle traffic settings
            AppSettings.s_showTraffic = showTraffic;
            AppSettings.m_bNeedSave = true;

            m_mapComp.onToggleTraffic();

            // send to native
            if(AppSettings.s_showTraffic)
            {
                // show the traffic events
                TilingEngine.getTilingEngine().addTraffic(131072);
                if(!AppSettings.s_showTrafficPolylinesAlways)
                {
                    // polylines are not always on, so add them as well
                    TilingEngine.getTilingEngine().addTraffic(2);
                }
                // and check for a traffic error in 0.5 sec from now            
                m_stopAuotoCheckForTrafficCounter = 0;
                m_CheckForTrafficErrorAlarm = IncaTimer.setAlarm(187, this, 500);
            }
            else
            {
                // The polyline layer is cleared only when polylines are not set to show always,
                // matching how they were added.
                IncaTimer.cancelAlarm(m_CheckForTrafficErrorAlarm);
                m_CheckForTrafficErrorAlarm = null;
                TilingEngine.getTilingEngine().clearTrafficEventsLayer();
                if(!AppSettings.s_showTrafficPolylinesAlways)
                {
                    TilingEngine.getTilingEngine().clearTrafficPolyLayer();
                }
            }
        }
    }

    public boolean doAlarm(int alarmNumber)
    {

        boolean res = false;

        switch(alarmNumber)
        {
                ////////////////////////////////////////////////////////////////
                //// traffic check: show an error in a tooltip
            case 187:
            {
                // Each check counts toward the retry limit whatever the status is.
                m_stopAuotoCheckForTrafficCounter++;
                res = false;

                String msg = null;
                byte status = m_mapComp.getTrafficStatus();
                switch(status)
                {
                    case -1:
                        msg = Translator.getText(340);
                        break;
                    case 1:
                        msg = Translator.getText(1639);
                        break;
                    case 3:
                        msg = Translator.getText(932);
                        break;
                    case 4:
                        msg = Translator.getText(882);
                        break;
                    case 5:
                        msg = Translator.getText(24);
                        break;
                    case 6:
                        // don't care ;)
                        return res;
                    case 7:
                        msg = null;
                        break;
                    default:
                        break;
                }

                // A known error status shows a tooltip and ends the checks; otherwise the check
                // returns true for another round until the counter passes 10, so the eleventh
                // check without a message is the last.
                if(msg != null)
                {
                    Tooltip toolTip = new Tooltip(this, msg, null, false, 1, 3000);
                    setTooltip(toolTip);
                    m_CheckForTrafficErrorAlarm = null;
                }
                else if(m_stopAuotoCheckForTrafficCounter > 10)
                {
                    // give up after 10 checks
                    m_CheckForTrafficErrorAlarm = null;
                }
                else
                {
                    // startover
                    res = true;
                }
                break;
            }
            default:
            {
                // Other alarm numbers go to the base class.
                res = super.doAlarm(alarmNumber); // maybe it's a parent class alarm
                break;
            }
        }

        return res;
    }

    // ---------------------------------------------------------------------------------
    // map motion 
    // ---------------------------------------------------------------------------------

    public void setFollowMeMode(boolean isFollowMe)
    {
        if(isFollowMe)
        {
            // Follow-me moves the map to the user's location with motion mode 2 and clears the app
            // flag for a manually set or resolved country.
            m_app.moveMapToNewLoc(m_app.getUserLocation(true), (byte)2);
            m_app.invalidateLastCountryAsSetManuallyByUserOrValidResolvedLocation();
        }
        else
        {

            m_app.setMapAttMotionMode((byte)1);
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        // Events already consumed by the base class are ignored, and unknown command ids return
        // without consuming.
        if(!evt.isConsumed())
        {
            switch(evt.getCommand().getId())
            {
                case 100095:
                {
                    removeLocBubble(true, true);
                    break;
                }
                case 100055:
                {
                    removeLocBubble(true, true);
                    m_mapComp.doZoom(true);
                    break;
                }

                case 100056:
                {
                    removeLocBubble(true, true);
                    m_mapComp.doZoom(false);
                    break;
                }

                case 100057:
                {
                    // The find action runs only when neither disclaimer dialog is shown; if one
                    // is, dialogClosed continues the flow after the user answers.
                    if(!m_app.showApplicationLocationDisclaimerDialog(this))
                    {
                        if(!m_app.showDeviceLocationDisclaimerDialog(this, false))
                        {
                            performFindMeAction();
                        }
                    }
                    break;
                }
                default:
                {
                    return;
                }
            }
            evt.consume();
        }
    }

    private void performFindMeAction()
    {
        // Does nothing while the button is already seeking, so repeated presses do not restart the
        // search.
        if(m_findMeButton != null && !m_findMeButton.isInSeekState())
        {
            m_app.setMapAccuracy(true);
            removeLocBubble(true, true);
            hideSearchControl(true);
            m_findMeButton.handleStateUpdate((byte)2);
            // onGps runs at once so a position the engine already holds is handled without waiting
            // for the next GPS callback.
            onGps();
            searchingStarted();
        }
    }

    public void resetZoomBarState(boolean forceDisable)
    {
        if(m_buttonsBar != null && m_zoomInBtn != null && m_zoomOutBtn != null)
        {
            int zoom = m_mapComp.getZoom();
            // Zoom 0 disables zoom in and zoom 15 disables zoom out; forceDisable turns both off.
            m_zoomInBtn.setEnabled(!forceDisable && zoom != 0);
            m_zoomOutBtn.setEnabled(!(forceDisable || zoom == 15));
        }
    }

    protected void searchingStarted()
    {
    }

    public void onPop()
    {
        // The map is detached and dropped while the screen is off the stack; onPush rebuilds it
        // when the field is null.
        removeLayer(m_mapComp);
        m_mapComp = null;
        super.onPop();
    }

    public void onPush()
    {
        if(m_mapComp == null)
        {
            initMapComponent();
        }
        super.onPush();
    }

    // the map was panned, so the find me button goes back to seek state
    public void onMapPan(int x, int y)
    {
        // A user pan resets the button to state 1, except during a pan toward the user's own
        // location.
        if(m_findMeButton != null && !isPanToFindMeLoc())
        {
            m_findMeButton.handleStateUpdate((byte)1);
        }
    }

    public boolean isSearchControlVisible()
    {
        return m_searchCont != null && m_searchCont.isVisible();
    }

    /**
     * Hide search control and anything associated with it like on screen keyboard.
     * We assume that behaviour would be exactly the same for Map, Where To? screens and home.
     * 
     * @return true if we indeed did hide something
     */
    public boolean hideSearchControl(boolean doAnimate)
    {
        boolean res = false;
        if(isSearchControlVisible())
        {
            if(doAnimate)
            {
                // Either way the running search is stopped; the return value is true only when the
                // bar was visible.
                m_searchCont.startAnimation(false);
            }
            else
            {
                m_searchCont.hideNoAnimate();
            }
            m_searchCont.stopSearch();
            res = true;

        }
        return res;
    }

    public SearchBarComponent getSearchBar()
    {
        if(m_searchCont == null)
        {
            // Built lazily on first request and reused later.
            m_searchCont = new SearchBarComponent(
                m_app,
                this
            );
            m_searchCont.setSearchInputHint(Translator.getText(250));
        }
        return m_searchCont;
    }

    /**
     * Show where to
     */
    public void showSearchControl()
    {
        m_searchCont = getSearchBar();

        // The bar is added as a layer and key listener only the first time, while it has no
        // parent, so later calls do not register it twice.
        if(m_searchCont.getParent() == null)
        {
            setLayer("WhereTo", m_searchCont);
            layoutWhereTo();
            m_searchCont.hidehint();
            addKeyListener(m_searchCont);
        }
        IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN");
        TouchLookAndFeel.getInstanceTouch().resetMainHeader(1);

        // Hide Carousel (if exists) for touchScreens
        Carousel c = getCarousel();
        if(c != null)
        {
            c.close(false);
        }

        // Starts the show animation on every call, even when the bar was already added.
        m_searchCont.startAnimation(true);
    }

    @Override
    public void onZoomChanged(int newZoom)
    {
        resetZoomBarState(false);
    }

    @Override
    public void onMapDraggedEnd()
    {
    }

    @Override
    public void onMapDraggedStart()
    {
        // Dragging cancels a pan to the user's location and closes any bubble.
        flagPenToMyLocation(false);
        removeLocBubble(true, true);
    }

    public void openTrafficDetails(Location loc)
    {
        // Builds a text container with a short description limited to two lines above the full
        // description, and a close button whose command id actionPerformed handles by calling
        // removeLocBubble.
        m_trafficDetailsContainer = new Container(new BorderLayout());

        m_trafficDetailsContainer.setUIID("BubbleTrafficDetailsContainer");
        Container InlayContainer = new Container(new BorderLayout());
        InlayContainer.setUIID("BubbleTrafficDetailsInlayContainer");

        ScrollableContainer textContainer = new ScrollableContainer(new BorderLayout(), true);
        textContainer.setUIID("BubbleTrafficDetailsTextContainer");

        TMTextArea topTA = new TMTextArea(loc.getShortDescription());
        topTA.setUIID("BubbleTrafficDetailsTopTA");
        topTA.setIsScrollVisible(false);
        topTA.setGrowByContent(true);
        topTA.setMaxDisplayedLines(2);
        topTA.setTickerEnabled(false);
        textContainer.addComponent(BorderLayout.NORTH, topTA);

        TMTextArea middleTA = new TMTextArea(loc.getDescription());
        middleTA.setUIID("BubbleTrafficDetailsMidTA");
        middleTA.setIsScrollVisible(false);
        middleTA.setTickerEnabled(false);
        textContainer.addComponent(BorderLayout.CENTER, middleTA);

        ExTouchButton closeButton = new ExTouchButton(new Command(Translator.getText(570), 100095), this, "BubbleTrafficDetailsCloseButton");
        closeButton.setText(2, Translator.getText(570), 1);

        InlayContainer.addComponent(BorderLayout.CENTER, textContainer);
        InlayContainer.addComponent(BorderLayout.SOUTH, closeButton);

        m_trafficDetailsContainer.addComponent(BorderLayout.CENTER, InlayContainer);

        // Any existing bubble is removed first; the details then take the "Bubble" layer and state
        // 4, so back or tap handling closes them like a bubble.
        removeLocBubble(false, true);

        setLayer("Bubble", m_trafficDetailsContainer);
        m_bubbleState = 4;
        m_trafficDetailsContainer.invalidate();
        repaint();
    }

    public void showWhereTo()
    {
        // stop any bubble animation
        removeLocBubble(true, true);

        showSearchControl();

        m_searchCont.updateControls();
    }

    public void flagPenToMyLocation(boolean state)
    {
        m_isPanToFindMeLocation = state;
    }

    public boolean isPanToFindMeLoc()
    {
        return m_isPanToFindMeLocation;
    }

    public void carouselOpened()
    {
    }

    public void carouselClosed()
    {
    }

    public void carouselMoved(int movementY)
    {
    }

    // Widget listener implementation.
    public void widgetClosed(Widget w)
    {
    }

    public void widgetEntering(Widget w)
    {
    }

    public void widgetOpened(Widget w)
    {
    }

    @Override
    public void scaleGestureOccured(int scaleX, int scaleY, int startDistanceHorizontal, int startDistanceVertical)
    {
    }

    @Override
    public void scaleGestureCompleted(int scaleRatioHorizontal, int scaleRatioVertical)
    {
    }

    /**
     * Handles the closing of the location disclaimer dialogs and continues the find me action.
     */
    public void dialogClosed(TMDialog dialog, Command command)
    {
        // After the app disclaimer closes, location services are turned on only when the answer's
        // command id is 100020; the device disclaimer is then offered with the rejection flag, and
        // the find action runs when it is not shown.
        if(m_app.m_applicationLocationDisclaimerAlertOpened)
        {
            m_app.m_applicationLocationDisclaimerAlertOpened = false;
            boolean applicationeLocationDisclaimerRejected = true;
            if(command.getId() == 100020)
            {
                m_app.activateAppLocationServices();
                applicationeLocationDisclaimerRejected = false;
            }

            if(!m_app.showDeviceLocationDisclaimerDialog(this, applicationeLocationDisclaimerRejected))
            {

                performFindMeAction();
            }
        }
        else
        {
            // After the device disclaimer closes the find action continues whatever the answer.
            if(m_app.m_deviceLocationDisclaimerAlertOpened)
            {
                m_app.m_deviceLocationDisclaimerAlertOpened = false;
                performFindMeAction();
            }
        }
    }

    public void dialogOpened(TMDialog dialog)
    {}

    public void multiPointerDragged(int x[], int y[])
    {
        super.multiPointerDragged(x, y);

        // Multi-touch reaches the map only when no popup or dialog is showing, so gestures on
        // those do not move the map.
        if(m_mapComp != null && !hasPopup() && !ScreenManager.isDialogDisplayed())
        {
            m_mapComp.pointerDragged(x, y);
        }
    }

    public void multiPointerPressed(int x[], int y[])
    {
        super.multiPointerPressed(x, y);

        if(m_mapComp != null && !hasPopup() && !ScreenManager.isDialogDisplayed())
        {
            m_mapComp.pointerPressed(x, y);
        }
    }

    public void multiPointerReleased(int x[], int y[])
    {
        super.multiPointerReleased(x, y);

        if(m_mapComp != null && !hasPopup() && !ScreenManager.isDialogDisplayed())
        {
            m_mapComp.pointerReleased(x, y);
        }
    }

}
