/*
 * Shows the current route's traffic events as a collapsed summary: a header with the event count,
 * the first event's delay and icon, or, when there are no events, a status message with an icon.
 * Tapping the header expands a scrollable event list with a close button beneath it. init
 * subscribes the widget to the route's shared events model, and onShow, dataChanged and
 * UpdateDayMode each rebuild the collapsed view by clearing every child and calling
 * initCollapsedMode again. Without a traffic permit, execute opens a teaser dialog instead, and
 * command 1 in actionPerformed leads to a package purchase.
 */
package widgets;

import bradavik.common.repository.TrafficEvent;
import bradavik.common.util.Images;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.NotificationManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.handlers.LoginHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A widget to display the traffic events on the current route. Without a traffic permit it shows a teaser dialog
 * offering a traffic package instead.
 */
@SuppressWarnings({ "rawtypes" })
public class TrafficWidgetTouch extends TeaserWidget implements ActionListener, DataChangedListener {
    /** Command id of the close button under the traffic list */
    private static final int CMD_CLOSE_TRAFFIC_LIST = 100095;

    /** Command id of the traffic events header, opens the traffic list */
    private static final int CMD_OPEN_TRAFFIC_LIST = 100096;

    // Translated text returned by getDescription; set only when init accepts the widget.
    private String m_desc;

    // Application controller cast from init's argument; gives access to the navigation engine,
    // system services and the login handler.
    private Polaris m_app;

    private Image m_imgFocus;

    // Tappable header built anew by every collapsed rebuild when events exist; it sends
    // CMD_OPEN_TRAFFIC_LIST to this widget.
    private TouchButton m_trafficEventsHeader;

    // Arrow shown at the header's east edge; hidden while the list is expanded and shown again on
    // close.
    private TMLabel m_moreIcon;

    // Created once, on the first expansion, and then reused; whether it currently has a parent is
    // the test used throughout for whether the list is open.
    private ExTouchButton m_closeButton;

    // Route repository's events model; this widget listens to it from init until onPop.
    private ListModel m_model;

    // Holds the separators and the scrollable list; built lazily by createListContainer and kept
    // across close and reopen.
    private Container m_listContainer;

    // Receives the model each time the list opens; onPop detaches it.
    private TMList m_trafficList;

    // Top and bottom separator holders; UpdateDayModeStyle restyles both.
    private Container m_topSeparatorContainer;
    private Container m_bottomSeparatorContainer;

    /*************************************************************************************************************
     ** Widget implementation
     *************************************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see com.welrevia.dalranor.Widget#init(java.lang.Object, java.util.Hashtable)
     */
    @Override
    public boolean init(Object app, Hashtable properties) {
        boolean result = false;

        // Must run before the check below, because it sets m_showTeaser.
        initTeaserProperties(properties);

        // The widget is accepted with a traffic permit or when a teaser is configured; otherwise
        // init returns false and no other field is set, so the other methods rely on this having
        // succeeded.
        if (AppSettings.V_trafficPermit || m_showTeaser) {
            m_desc = Translator.getText(645);

            m_imgFocus = getImage("/i/carousel/carousel_common/traffic_cicon.png", true); //$NON-NLS-1$
            m_app = (Polaris) app;

            m_model = m_app.m_navEngine.m_navRoute.m_repository.getCurrentTrafficEventsModel();
            // Registering here makes every change to the model rebuild the view through
            // dataChanged.
            m_model.addDataChangedListener(this);

            setAnimateEntry(false);

            // Regions used: WEST and CENTER for the no-events message, NORTH for the events
            // header, CENTER for the expanded list and SOUTH for its close button.
            setLayout(new BorderLayout());

            result = true;
        }

        return result;
    }

    @Override
    public void onShow() {
        // Clearing first keeps repeated shows from stacking a second copy of the collapsed
        // content.
        deinitCollapsedMode();
        initCollapsedMode();
    }

    private void initCollapsedMode() {
        if (m_model.getSize() == 0) {
            String iconPath = null;
            int msgId;
            String noTrafficIconPath = "/i/widgets/traffic/traffic_common/trafficwidg_icon_no_reports.png";
            String trafficUnavailableIconPath = "/i/widgets/traffic/traffic_common/trafficwidg_icon_no_service.png";
            boolean unitedDrawable = false;
            // Picks the text and styling shown in place of an empty list.
            byte trafficStatus = m_app.m_navEngine.m_navRoute.m_trafficStatus;
            // handle message type and image according to traffic status
            switch (trafficStatus) {
            // Statuses 2 and 5 share one message, and 3 and 4 each have their own; any other value
            // takes the default message and is the only case that sets unitedDrawable.
            case 2:
            case 5: {
                msgId = 24;
                break;
            }
            case 3: {
                msgId = 1611;
                break;
            }
            case 4: {
                msgId = 1409;
                break;
            }
            default: {
                msgId = 1381;
                unitedDrawable = true;
                break;
            }
            } // switch (trafficStatus)

            // no traffic events buttons
            TMTextArea message = new TMTextArea();
            // The widget and the message both get a day or night UIID, chosen by whether the
            // default message case was taken.
            if (unitedDrawable) {
                this.setUIID("TrafficNtfyNoTrafficComponent" + (this.getIsDayMode() ? "" : "Night"));
                message.setUIID("TrafficNtfyNoTrafficTitle" + (this.getIsDayMode() ? "" : "Night"));
            } else {
                message.setUIID("TrafficNtfyTrafficUnavailableTitle" + (this.getIsDayMode() ? "" : "Night"));
                this.setUIID("TrafficNtfyTrafficUnavailableComponent" + (this.getIsDayMode() ? "" : "Night"));
            }
            // render according to traffic status
            boolean hasTrafficService = false;
            // The icon is chosen apart from the message: statuses 0 and 1 get the no-reports icon
            // and all others the no-service icon. For example, status 1 shows the default message
            // with the no-reports icon, while status 6 shows the same message and styling but the
            // no-service icon.
            if (trafficStatus == 0 || trafficStatus == 1) {
                hasTrafficService = true;
            } else {
                hasTrafficService = false;
            }
            iconPath = hasTrafficService ? noTrafficIconPath : trafficUnavailableIconPath;
            TMLabel noTrafficImg = new TMLabel(Images.getImage(iconPath, false));
            this.addComponent(BorderLayout.WEST, noTrafficImg);

            message.setConstraint(4);
            // The message is held to two rows and does not grow with its text.
            message.setRows(2);
            message.setGrowByContent(false);
            message.setText(Translator.getText(msgId));
            message.setEditable(false);

            this.addComponent(BorderLayout.CENTER, message);
        }
        // create traffic events button
        else {
            this.setUIID((getIsDayMode() ? "TrafficNtfyTrafficEventsComponent" : "TrafficNtfyTrafficEventsComponentNight"));

            TMLabel eventsLabel;
            // One event uses a singular text; otherwise the count replaces the "<num events>"
            // placeholder, so 3 events put "3" there.
            if (m_model.getSize() == 1) {
                eventsLabel = new TMLabel(Translator.getText(1535));
            } else {
                eventsLabel = new TMLabel(Translator.getText(517, "<num events>", String.valueOf(m_model.getSize())));
            }
            eventsLabel.setUIID(getIsDayMode() ? "TrafficNtfyTitle" : "TrafficNtfyTitleNight"); //$NON-NLS-1$

            // Only the first event's delay is shown, not a sum over all events.
            int totalDelay = ((TrafficEvent) m_model.getItemAt(0)).m_totalDelay;
            String delayStr;
            // Delays of 60 or more are split by 60 with the remainder padded to two digits: 125
            // gives 125 / 60 = 2 and 125 % 60 = 5, padded to "05", so the result is "2:05"
            // followed by text 849. It is then substituted for "<delay>" in text 1273.
            if (totalDelay >= 60) {
                String zero = ""; //$NON-NLS-1$
                if (totalDelay % 60 < 10) {
                    zero = "0"; //$NON-NLS-1$
                }
                delayStr = totalDelay / 60 + ":" + zero + totalDelay % 60 + ' ' + Translator.getText(849); //$NON-NLS-1$
                delayStr = Translator.getText(1273, "<delay>", delayStr);
            } else if (totalDelay > 0) {
                delayStr = String.valueOf(totalDelay) + " " + Translator.getText(1527); //$NON-NLS-1$
                delayStr = Translator.getText(1273, "<delay>", delayStr);
            } else {
                delayStr = Translator.getText(768);
            }

            TMLabel delayLabel = new TMLabel(delayStr);
            delayLabel.setUIID(getIsDayMode() ? "TrafficNtfySubTitle" : "TrafficNtfySubTitleNight"); //$NON-NLS-1$
            Container summary = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            summary.addComponent(eventsLabel);
            summary.addComponent(delayLabel);

            // The header icon comes from the first event's type.
            Image icon = Images.getImage(getIconName(((TrafficEvent) m_model.getItemAt(0)).m_type), false);
            TMLabel iconLabel = new TMLabel(icon);
            iconLabel.setUIID("TrafficNtfyIcon"); //$NON-NLS-1$
            m_trafficEventsHeader = new TouchButton(new Command(null, CMD_OPEN_TRAFFIC_LIST), this);
            m_trafficEventsHeader.setLayout(new BorderLayout());
            m_trafficEventsHeader.setUIID("TrafficDetailsHeader"); //$NON-NLS-1$

            // The header starts with the theme's closed bottom padding; opening the list switches
            // it to "openBtmPad", and closing sets "closeBtmPad" again.
            m_trafficEventsHeader.getStyle().setPadding(
                    Component.BOTTOM,
                    UIManager.getInstance().getExtensionInt("TrafficDetailsHeader", //$NON-NLS-1$
                            "closeBtmPad")); //$NON-NLS-1$

            // Placing the icon in the NORTH of its own BorderLayout keeps it top-aligned at its
            // preferred height beside the two-line summary.
            Container iconContainer = new Container(new BorderLayout());
            iconContainer.addComponent(BorderLayout.NORTH, iconLabel);
            m_trafficEventsHeader.addComponent(BorderLayout.WEST, iconContainer);
            m_trafficEventsHeader.addComponent(BorderLayout.CENTER, summary);

            Image eastIcon = Images.getImage(getIsDayMode() ? ":r/i/widgets/traffic/traffic_day/trafficwidg_more_icon.png" //$NON-NLS-1$
                    : ":r/i/widgets/traffic/traffic_night/trafficwidg_more_icon_night.png", false); //$NON-NLS-1$
            m_moreIcon = new TMLabel(eastIcon);
            m_moreIcon.setUIID("TrafficNtfyMoreIcon"); //$NON-NLS-1$

            m_trafficEventsHeader.addComponent(BorderLayout.EAST, m_moreIcon);

            addComponent(BorderLayout.NORTH, m_trafficEventsHeader);
        }
        // Runs for both branches so that the newly added children are laid out.
        revalidate();
    }

    // Maps an event type to its icon path; type 3 and any type not listed fall back to the general
    // icon.
    private String getIconName(int eventType) {
        String iconname;
        switch (eventType) {
        case 1:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_accident.png"; //$NON-NLS-1$
            break;
        case 2:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_roadblock.png"; //$NON-NLS-1$
            break;
        case 4:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_construction.png"; //$NON-NLS-1$
            break;
        case 5:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_traffic_high.png"; //$NON-NLS-1$
            break;
        case 6:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_traffic_low.png"; //$NON-NLS-1$
            break;
        case 3:
        default:
            iconname = "/i/widgets/traffic/traffic_common/trafficwidg_icon_general.png"; //$NON-NLS-1$
            break;
        }
        return iconname;
    }

    private void deinitCollapsedMode() {
        // Also detaches the list container and the close button, so after any rebuild the list
        // counts as closed.
        removeAll();
    }

    private void addTrafficDetails() {
        // Does nothing when there are no events.
        if (m_model.getSize() == 0)
            return;

        // Selects the first row before the list is shown.
        m_model.setSelectedIndex(0);
        if (m_listContainer == null)
            createListContainer();

        if (m_closeButton == null) {
            // Its style follows the day mode at creation time; UpdateDayMode later switches it.
            m_closeButton = new ExTouchButton(new Command(Translator.getText(570),
                    CMD_CLOSE_TRAFFIC_LIST), this,
                    "TrafficDetailsCloseButton" + (getIsDayMode() ? "" : "Night")); //$NON-NLS-1$ //$NON-NLS-1$

            m_closeButton.setText(2, Translator.getText(570), 1);
        }

        // The list is shown in place of the arrow; the header stays in NORTH.
        m_moreIcon.setVisible(false);
        m_listContainer.setVisible(true);
        m_closeButton.setVisible(true);

        addComponent(BorderLayout.CENTER, m_listContainer);
        addComponent(BorderLayout.SOUTH, m_closeButton);
        layoutContainer();
        revalidate();

        // The model is attached after the list is added and laid out.
        m_trafficList.setModel(m_model);

    }

    // Stacks top separator, scrollable list and bottom separator vertically in one BorderLayout
    // container.
    private void createListContainer() {
        m_listContainer = new Container(new BorderLayout());
        m_listContainer.setUIID("TrafficListContainer" + (getIsDayMode() ? "" : "Night")); //$NON-NLS-1$

        m_topSeparatorContainer = new Container(new BorderLayout());
        m_topSeparatorContainer.setUIID("TrafficListSeparatorContainer" + (getIsDayMode() ? "" : "Night"));

        Container topSeperatorBgImageContainer = new Container();
        topSeperatorBgImageContainer.setUIID("TrafficListTopSeparator");
        // When the theme gives the separator a background image, the separator's height is fixed
        // to that image's height; otherwise its default preferred height stays.
        if(topSeperatorBgImageContainer.getStyle().getBgImage() != null)
        {
            int prefferedH = topSeperatorBgImageContainer.getStyle().getBgImage().getHeight();
            topSeperatorBgImageContainer.setPreferredH(prefferedH);
        }
        m_topSeparatorContainer.addComponent(BorderLayout.CENTER, topSeperatorBgImageContainer);
        m_listContainer.addComponent(BorderLayout.NORTH, m_topSeparatorContainer);

        m_trafficList = new TMList();
        m_trafficList.setLayoutModifyItemHeight(true);
        m_trafficList.setUIID("TrafficDetailsList" + (getIsDayMode() ? "" : "Night")); //$NON-NLS-1$
        // The renderer is bound to the current day mode; UpdateDayMode replaces it on a mode
        // change.
        m_trafficList.setListCellRenderer(new TrafficEventRendererTouch(m_trafficList, getIsDayMode()));
        m_trafficList.setItemGap(2);
        m_listContainer.addComponent(BorderLayout.CENTER, new ScrollableContainer(m_trafficList, true));

        m_bottomSeparatorContainer = new Container(new BorderLayout());
        m_bottomSeparatorContainer.setUIID("TrafficListSeparatorContainer" + (getIsDayMode() ? "" : "Night"));
       
        Container bottomSeperatorBgImageContainer = new Container();
        bottomSeperatorBgImageContainer.setUIID("TrafficListBottomSeparator");
        if(bottomSeperatorBgImageContainer.getStyle().getBgImage() != null)
        {
            int prefferedH = bottomSeperatorBgImageContainer.getStyle().getBgImage().getHeight();
            bottomSeperatorBgImageContainer.setPreferredH(prefferedH);
        }
        m_bottomSeparatorContainer.addComponent(BorderLayout.CENTER, bottomSeperatorBgImageContainer);
        m_listContainer.addComponent(BorderLayout.SOUTH, m_bottomSeparatorContainer);
    }

    @Override
    public void onPop() {
        // Restores the notifications and carousel opener that opening the list disables, whether
        // or not the list was open.
        NotificationManager.getInstance().enableShow(true);
        m_carousel.setCarouselOpenerVisible(true);
        super.onPop();
        // Stops model callbacks once the widget is popped, and the list releases the model.
        m_model.removeDataChangedListener(this);
        if (m_trafficList != null) {
            m_trafficList.setModel(null);
        }
    }

    @Override
    public boolean needFocusOnExecute() {
        return true;
    }

    @Override
    public boolean execute() {
        // Returns true only with a traffic permit, after focusing this widget; without a permit
        // the teaser text depends on whether navigation is running.
        boolean trafficShown = false;

        if (AppSettings.V_trafficPermit) {
            m_screen.setFocused(this);
            trafficShown = true;
        } else if (m_app.m_navEngine.isNavigating()) {
            showTeaserDialog(Translator.getText(1885), this);
        } else {
            showTeaserDialog(Translator.getText(917), this);
        }

        return trafficShown;
    }

    @Override
    public Dimension calcPreferredSize() {
        Dimension d = super.calcPreferredSize();

        Style st = getStyle();

        // Width spans the screen minus the left and right margins: a 480 wide screen with 8 pixel
        // margins gives 464.
        d.setWidth(m_screen.getWidth() - st.getMargin(false, Component.LEFT) - st.getMargin(false, Component.RIGHT));

        int marginTop = st.getMargin(Component.TOP);
        int marginBottom = st.getMargin(Component.BOTTOM);

        // Height is capped at the content pane layers' height minus top and bottom margins, so a
        // long list cannot push the widget past it.
        int maxH = m_screen.getContentPaneLayers().getHeight() - marginTop - marginBottom;

        d.setHeight(Math.min(d.getHeight(), maxH));

        return d;
    }

    /*************************************************************************************************************
     ** DataChangedListener implementation
     *************************************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.lwuit.events.DataChangedListener#dataChanged(int, int)
     */
    @Override
    public void dataChanged(int type, int index) {
        // Read before the rebuild, because the rebuild detaches the close button; a change in the
        // data therefore collapses an open list, and the notification and opener state it disabled
        // is restored.
        boolean listOpen = m_closeButton != null && m_closeButton.getParent() != null;
        deinitCollapsedMode();
        initCollapsedMode();
        if (listOpen) {
            NotificationManager.getInstance().enableShow(true);
            if (m_carousel != null) {
                m_carousel.setCarouselOpenerVisible(true);
            }
        }
    }

    /*************************************************************************************************************
     ** ActionListener implementation
     *************************************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Unknown command ids return without consuming the event.
        switch (evt.getCommand().getId()) {
        case 1: {
            // A purchase first stops any running navigation.
            if (m_app.m_navEngine.isNavigating()) {
                m_app.stopNavigateConfirmed(true);
            }

            // With packages selected, they are passed as login request parameter 50; a single
            // package with details enabled opens its details screen, otherwise the generic upgrade
            // flow runs.
            if (m_selectedPackages != null) {
                LoginHandler loginHandler = m_app.getLoginHandler();
                loginHandler.addExtraRequestParam((short) 50, m_selectedPackages);

                if (m_isSinglePackage && m_showPackageDetails) {
                    Polaris.getInstance().openPackageDetailsScreen(m_packageId);
                } else {
                    m_app.handleUpgradePackage(false, (byte) 0, ""); //$NON-NLS-1$
                }
            } else {
                // With no selected packages, the WiFi purchase login screen is used when on WiFi,
                // the customization flag is set and server parameter 32 is either absent or
                // "true"; otherwise a traffic package is bought from m_provider.
                if (m_app.m_sysServices.isUsingWiFi()
                        && IncaResourceManager.getInstance().getCustomization().isTrue(
                                "IS_WIFI_PURCHASE_ENABLED") //$NON-NLS-1$
                        && (!Params.isServerParamExist((short) 32)
                                || (Params.isServerParamExist((short) 32) && Params
                                        .getServerParam((short) 32).equals(
                                                "true")))) { //$NON-NLS-1$

                    WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
                    loginScreen.show();
                } else {
                    // buy traffic package
                    m_app.handleUpgradePackage((byte) 1, m_provider);
                }
            }

            break;
        }
        // Consumed with no action.
        case 2: {
            break;
        }
        case CMD_CLOSE_TRAFFIC_LIST: {
            // Everything is removed and only the header is put back; the list container and close
            // button stay cached for the next open.
            m_listContainer.setVisible(false);
            m_closeButton.setVisible(false);
            removeAll();
            m_moreIcon.setVisible(true);
            m_trafficEventsHeader.getStyle().setPadding(
                    Component.BOTTOM,
                    UIManager.getInstance().getExtensionInt("TrafficDetailsHeader", //$NON-NLS-1$
                            "closeBtmPad")); //$NON-NLS-1$
            addComponent(BorderLayout.NORTH, m_trafficEventsHeader);
            revalidate();
            NotificationManager.getInstance().enableShow(true);

            m_carousel.setCarouselOpenerVisible(true);
            break;
        }
        case CMD_OPEN_TRAFFIC_LIST: {
            // A second tap on the header while the list is open is ignored.
            if (m_closeButton != null && m_closeButton.getParent() != null) {
                break;
            }
            m_trafficEventsHeader.getStyle().setPadding(
                    Component.BOTTOM,
                    UIManager.getInstance().getExtensionInt("TrafficDetailsHeader", //$NON-NLS-1$
                            "openBtmPad")); //$NON-NLS-1$

            addTrafficDetails();

            // While the list is open, notifications are suppressed and the carousel is closed with
            // its opener hidden. Close, a model change and onPop restore both.
            NotificationManager.getInstance().enableShow(false);

            if (m_carousel != null) {
                m_carousel.close(false);
                m_carousel.setCarouselOpenerVisible(false);
            }
            break;
        }
        default:
            return;
        }
        // Reached only by handled ids.
        evt.consume();
    }

    @Override
    public String getDescription() {
        return m_desc;
    }

    @Override
    public Image getFocusedImage() {
        return m_imgFocus;
    }

    @Override
    public Image getDisabledImage() {
        return null;
    }

    @Override
    public int getAnchor() {
        // The anchor depends on whether the display is in portrait.
        return m_screen.isPortraitDisplay() ? 68 : 66;
    }

    @Override
    public Vector getSelectionFrames() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void UpdateDayMode() {
        // Rebuilding also collapses an open list, since every child is removed.
        deinitCollapsedMode();
        initCollapsedMode();

        // The list exists only after a first expansion, and the close button is created in that
        // same call, so both are non-null here.
        if (m_trafficList != null) {
            m_trafficList.setListCellRenderer(new TrafficEventRendererTouch(m_trafficList, getIsDayMode()));

            UpdateDayModeStyle();

            m_closeButton.setUIID("TrafficDetailsCloseButton" + (getIsDayMode() ? "" : "Night")); //$NON-NLS-1$

        }
    }

    // Requires createListContainer to have run, since all three containers are used without null
    // checks.
    public void UpdateDayModeStyle() {
        m_listContainer.setUIID("TrafficListContainer" + (getIsDayMode() ? "" : "Night")); //$NON-NLS-1$

        m_topSeparatorContainer.setUIID("TrafficListSeparatorContainer" + (getIsDayMode() ? "" : "Night"));
        m_bottomSeparatorContainer.setUIID("TrafficListSeparatorContainer" + (getIsDayMode() ? "" : "Night"));
    }
    
    @Override
    public int getPushHValue()
    {
        // Returns 0 while the list is open (close button visible and attached), and otherwise the
        // inherited value.
        return (m_closeButton != null && m_closeButton.isVisible() && m_closeButton.getParent() != null)? 0 :super.getPushHValue();
    }
}
