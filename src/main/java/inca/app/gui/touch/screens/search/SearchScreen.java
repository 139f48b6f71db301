/*
 * Shows one level of a hierarchical, server-driven search as a touch screen. The top part holds
 * the title, subtitle, tip, an optional template and action buttons, and below it a TMList, backed
 * by a SearchingModel, shows the groups, sections and items of the current SearchResponsePage.
 * Fetches go out through SearchLogic, which calls back into onResponse, dataFinished and
 * onResponseError. Each response either fills this screen, is cached by group id as a prefetched
 * page, redirection or message, or ends the flow through searchFlowFinished. Choosing a row
 * usually creates a child SearchScreen (m_nextScreen, whose m_parentScreen points back here) that
 * runs its own fetch; actions and pop-up input may instead query again on this same screen. Moving
 * the selection near the edge of the loaded block fetches the next or previous block and merges it
 * into a saved copy of the page.
 */
package inca.app.gui.touch.screens.search;

import bradavik.common.component.ContainerNode;
import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.Banner;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.events.SearchListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.shared.misc.ComponentBuilder;
import inca.app.gui.shared.search.SearchCommand;
import inca.app.gui.shared.search.SearchLogic;
import inca.app.gui.shared.search.SearchScreenController;
import inca.app.gui.shared.search.SearchingModel;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.gui.touch.screens.misc.AboutScreen;
import inca.app.gui.touch.screens.misc.AdvertiseFrontStoreScreen;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.gui.touch.screens.misc.WebControlScreen;
import inca.app.gui.touch.screens.results.SearchResultsOnMapScreen;
import inca.app.gui.touch.screens.vouchers.VoucherDetailsScreen;
import inca.app.handlers.LocationAuditHandler;
import inca.app.handlers.SearchAuditHandler;
import inca.app.handlers.UserActionAuditHandler;
import inca.app.interfaces.ISearchScreen;
import inca.app.interfaces.IUserInputPopUpListener;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchGroup;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeAction;
import inca.app.protocol.search.SearchItemTypeLocation;
import inca.app.protocol.search.SearchItemTypeLocationTextBox;
import inca.app.protocol.search.SearchItemTypeMultiSelection;
import inca.app.protocol.search.SearchItemTypeSeparator;
import inca.app.protocol.search.SearchItemTypeTextBox;
import inca.app.protocol.search.SearchItemTypeTextEditFilter;
import inca.app.protocol.search.SearchMenuAction;
import inca.app.protocol.search.SearchPage;
import inca.app.protocol.search.SearchResponseMessage;
import inca.app.protocol.search.SearchResponsePage;
import inca.app.protocol.search.SearchResponseProcessItem;
import inca.app.protocol.search.SearchResponseRedirection;
import inca.app.protocol.search.SearchSection;
import inca.app.protocol.search.TextEditFilterOption;
import inca.app.resources.CTemplateResource;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.app.utils.NetworkUtils;
import inca.engines.advertise.AdvertiseData;
import inca.engines.reporting.DynamicReport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the list, model, search and pop-up listener interfaces, so the list, its model, the
 * search logic and the input pop-ups all call back into this one object.
 */
public class SearchScreen extends BaseScreen implements ActionListener, DataChangedListener, SelectionListener, CommitChangeListener, SearchListener, ISearchScreen, IUserInputPopUpListener
{
    /**
     * Static, so it is shared by every instance; while true, onResponse returns at once and
     * ignores every response on every search screen.
     */
    static boolean test = false;

    /**
     * Registered as the back command by addMenuCommands. It carries id 1033, the same id as the
     * header back button, and actionPerformed treats that id as close-filter-menu, close-pop-up or
     * pop-this-screen, depending on what is open.
     */
    protected Command     m_cmdBack             = new Command(null, 1033);

    /**
     * Sends fetches and holds the flags other methods here test (m_bDataIsFetching,
     * m_bErrorReceived, m_bEndOfResponseReceieved); createSearchLogic registers this screen as its
     * listener unless setSearchListener replaces it.
     */
    public    SearchLogic m_logic;
    /**
     * Text to send with the next fetch. dataFinished resets it to null, and replaceSearchToken
     * prefers it over m_strCurrentSearchRequest when filling the {ST} token.
     */
    protected String      m_strNewSearchRequest = null;
    // the results list
    protected TMList                 m_list;
    /**
     * Scroll wrapper around m_list; updateHeaderComponents gives it focus each time the header is
     * rebuilt.
     */
    public    ScrollableContainer    m_listContainer;
    protected SearchListCellRenderer m_cellRenderer;
    /**
     * Shared with the renderer and the list; it turns the received page into rows and answers
     * group, section, separator and count queries for this screen.
     */
    public    SearchingModel         m_searchingModel;
    // the page header
    protected TMLabel              m_headerTitle;
    protected TMLabel              m_headerSubTitle;
    protected Container            m_compHeader;
    protected Container            m_compHeaderCenter;
    protected Container            m_inerHeaderCenter;
    protected Container            m_searchAnimSprite;
    protected Container            m_subTitleContainer;
    protected Container            m_compHeaderToggle;
    protected Container            m_headerTipContainer;

    public TMLabel m_headerTipIcon;
    public TMLabel m_headerTipLabel;
    private ExTouchButton m_btnFilter;
    protected ExTouchButton m_backButton;
    protected SearchFiltersComponent m_filtersMenu;

    protected Image                m_headerIcon;
    protected String               m_headerTemplateName;
    protected String               m_txtHeaderExternally;
    protected TMSprite             m_searchAnimation;
    protected Component            m_headerTemplate;
    protected Hashtable            m_headerTemplateHash;
    /**
     * Guards the two animation methods, so a second start does not rebuild the sprite container
     * and a second stop does nothing.
     */
    private   boolean              m_bIsSearching       = false;

    protected String m_txtHeaderTitle    = "";
    protected String m_txtHeaderSubTitle;
    protected String m_txtHeaderTemplate;
    protected String m_txtHeaderTip;

    protected SearchBarComponent m_searchBarComponent = null;
    /**
     * Starts true and is rewritten by setSearchBarComponent; while true, going back to the screen
     * with id 501 copies this screen's search text into that screen's search bar.
     */
    private boolean  m_searchWasGeneratedFromSearchBar  = true;
    /**
     * Text of the last finished search. dataFinished sets it from getMainText, and paging and
     * same-screen queries copy it into m_strNewSearchRequest.
     */
    protected String m_strCurrentSearchRequest = null;

    /**
     * Set when a list activation starts a child fetch, and a second activation while it is set
     * cancels the first. Command 1032, onShowScreen and submitSearchForm on the parent clear it.
     */
    protected     boolean         isCancelSet;

    /**
     * Passed on to every child created by createNextScreen; submitSearchForm and a type-9 pop-up
     * set the child's type to ContentPortalFilter.
     */
    protected     String          m_strSearchType      = null;
    protected String              m_countryCode;
    protected String              m_currentPageId;

    /**
     * Copy of the current page reduced to its first group, made by saveResponsePage before a paged
     * fetch. updateSearchingModel merges new blocks into it, command 1023 restores it and
     * dataFinished drops it.
     */
    private   SearchResponsePage m_oldResponsePage;
    /**
     * Page sent with each fetch and replaced by each response in onResponse; getMainText reads the
     * search text from it.
     */
    protected SearchResponsePage m_searchResponsePage          = null;
    // holds the response page being received, without any modification
    protected SearchResponsePage m_searchReceivedResponsePage  = null;

    /**
     * Event sent when startSearch runs with bSendEvent; an event whose id is recent (any case)
     * makes startSearch answer from local data instead of the server.
     */
    protected SearchEvent       m_searchEvent            = null;
    protected SearchScreen      m_nextScreen             = null; // for next screen to be fired, when fetching data.
    protected SearchScreen      m_parentScreen           = null; // who is my parent screen that started me
    private   SearchItem        m_searchItemToProcess;           // next screen search item (inside textbox / multiselect)
    /**
     * Process-item response that arrived mid-fetch; dataFinished handles it once the stream ends,
     * and prepareForSearch and startSearch drop it.
     */
    protected SearchResponseProcessItem m_processItemResponse = null;
    private   SearchScreenController m_searchScreenController;

    /**
     * Group row whose isInLoad flag is set while its child screen loads; the cancel paths,
     * onShowScreen and back navigation clear that flag.
     */
    protected SearchGroup selectedItemSearchGroup = null;
    protected GeomUtils.BoundingBox     m_mapBBox = null;     // hold the relevant map BBox which need to be sent to the server.

    public    int m_startIndex = 0; // defines a group's items start index
    /**
     * Start index of the block requested last. It differs from m_startIndex only while a paged
     * fetch is pending, which is the condition updateSearchingModel checks before merging.
     */
    protected int m_startPendingIndex  = 0;
    /**
     * True when the pending block lies before the loaded one; exposed to other classes through
     * getScrollingToBeggining.
     */
    public    boolean m_bScrollingToBeggining = false;
    /**
     * Set when scrolling back on a group with no more results, and cleared by every new search;
     * exposed through getDoNotIncreaseResultCounter.
     */
    public    boolean m_bDoNotIncreaseResultCounter = false;

    // used when list is with action and separators
    int m_actionsAndSeparatorsCount = -1;
    /**
     * Number of real results, -1 until needed. Forward paging moves the start index by this
     * amount, so a wrong value shifts which block is fetched next.
     */
    int m_actualResultsCount = -1;
    /**
     * Only stored and returned through setModelSize and getModelSize; nothing in this class reads
     * it.
     */
    int m_modelSize = -1;

    /**
     * While true, a response that brings rows shows this screen if it is not already current.
     * onShowScreen and redirectionReceived set it to false, so later responses do not bring the
     * screen up again.
     */
    protected boolean m_bShowScreenOnResponse = true;
    /**
     * Pages received for groups other than the shown one, keyed by group id;
     * sendSearchRequestFromNewScreen and createNextScreen use them so that opening the group sends
     * no request.
     */
    private   Hashtable  m_prefetchedPagesHashtable;
    /**
     * Redirections received on a group screen with USE_NEW_SEARCH on, keyed by group id; opening
     * that group replays the redirection instead of fetching.
     */
    private   Hashtable  m_prefetchedRedirectionsHashtable;
    /**
     * Messages received on a group screen with USE_NEW_SEARCH on, keyed by group id; opening that
     * group replays the message and creates no child screen.
     */
    private   Hashtable  m_prefetchedMessagesHashtable;

    /**
     * Extra parameters that setAuditParams merges into the page sent with a fetch. The default is
     * CTS_FLW=1, and the same hash object is handed to each child screen.
     */
    protected Hashtable  m_auditParamsHash         = null;
    /**
     * Set when a response ends the flow for this page or after an error; processPrefetchedScreens
     * will not reuse a prefetched screen that has it set.
     */
    protected boolean    m_bSendNewRequest         = false;
    /**
     * Forwarded as bSendEvent when a selection change triggers a paged fetch, which decides
     * whether m_searchEvent goes with that fetch.
     */
    protected boolean    m_bSendEvent              = false;

    // For prefetch screen - might contain prefetch screen.
    private   Vector m_prefetchedScreens = new Vector();
    // Prefetch screen page ID.
    protected String m_prefetchPageId        = null;

    /**
     * Input pop-up shown at the moment, null when none. While set, it changes how back,
     * dataChanged, dataFinished and doLayoutLayers behave, and removePopup and dismissPopUpScreen
     * clear it.
     */
    protected UserInputPopUpComponent m_popUpScreen = null;

    public boolean m_advertiseBannerDisplayed = false;
    /**
     * Type of the last response given to onResponse, or 3 after a redirection. When it is 1 and
     * nothing was found, dataFinished shows the search bar's no-result tip instead of a dialog.
     */
    protected int     m_bCurrentResponseType = -1;
    /**
     * Set by the first type-0 page response and never cleared here; from then on dataFinished
     * copies m_searchResponsePage into the received page.
     */
    protected boolean m_bPageResponseReceived = false;
    /**
     * Copied to each child by createNextScreen; onPush registers the screen on the application's
     * search stack only when it is true.
     */
    public boolean m_pushResultsToSearchStack = true;
    /**
     * Commands that did not fit in the header row (every one after the first when there are three
     * or more); the filter menu shows them.
     */
    private Vector m_menuCommands = new Vector();
    private Location m_locationForSearch = null;

    /**
     * Starts true and is cleared when a type-9 item opens its template pop-up; read from outside
     * through shouldShowNoResults.
     */
    private boolean m_ShowNoResultsForSearchWidget = true;
    private boolean m_openedFromSearchWidget = false;

    /**
     * Builds the whole screen at construction time; the disabled back-to-home flag is set before
     * initBasic so the header below is built with it already off.
     */
    public SearchScreen(Polaris app, int ID)
    {
        super(app, ID);

        m_bAddBackToHomeCommand = false;

        initBasic();
    }

    /**
     * Uses the application instance and id 553, the same id other methods pass to getScreen when
     * they need a screen to show child results.
     */
    public SearchScreen()
    {
        this(Polaris.m_app, 553);
    }


    /**
     * Order matters here: createHeaderComponents creates m_headerTipContainer, which
     * createCenterComponent fills, and the logic and prefetch tables must exist before any fetch
     * can call back.
     */
    private void initBasic()
    {

        setUIID("SearchScreen");
        m_searchScreenController = new SearchScreenController(this);
        m_popUpScreen = null;
        m_strNewSearchRequest = null;

        m_strCurrentSearchRequest = null;

        // Captures the map bounding box and the current country once; setBoundingBoxAndCountryCode
        // and setLocationForSearch replace them later for child screens and location searches.
        m_mapBBox = m_app.getMapBoundingBox(true);

        m_countryCode = m_app.getCurrCountry().m_code;

        m_app.initSearchStack();

        // for floating screen, make the background transparent
        if (isFloatingScreen())
            getUnselectedStyle().setBgPainter(m_app.getMapPainter());

        createHeaderComponents();
        // createCommandPane already ran at the end of createHeaderComponents; this second call
        // replaces the toggle container and filter button, so later code uses the objects made
        // here.
        createCommandPane();
        createCenterComponent();
        createSearchLogic();

        // The header container is handed to the base screen now; updateHeaderComponents only
        // empties and refills it, so this reference stays valid.
        setHeader(m_compHeader);

        // Order of commands
        addMenuCommands();

        setDefaultAuditValues();

        // Created fresh for each screen instance, so prefetched results never leak between sibling
        // screens.
        m_prefetchedPagesHashtable = new Hashtable();
        m_prefetchedRedirectionsHashtable = new Hashtable();
        m_prefetchedMessagesHashtable = new Hashtable();

    }

    /**
     * Default audit parameters for a screen that gets none from its parent; setAuditParamsHash
     * replaces the whole table, default included.
     */
    private void setDefaultAuditValues() {
        m_auditParamsHash = new Hashtable();
        m_auditParamsHash.put("CTS_FLW", "1");
    }

    /**
     * Replaces the table outright, so passing null stops setAuditParams from adding anything to
     * outgoing pages.
     */
    public void setAuditParamsHash (Hashtable paramsHash) {
        this.m_auditParamsHash = paramsHash;
    }

    /**
     * Builds the row that holds the action buttons and the filter button. The filter button
     * carries command 1037, which makes actionPerformed open showFilterMenu with the overflow
     * commands.
     */
    private void createCommandPane()
    {
        m_compHeaderToggle = new Container(new FlowLayout(36));

        //set the commands parameters.
        m_btnFilter = new ExTouchButton(new Command(null, 1037), this, "SearchHeaderSubActionBtn");
        // Default filter label; addCommandsFromMenuVector replaces it only when the resource
        // templates define a page-specific text.
        m_btnFilter.setText(Component.BOTTOM, Translator.getText(37), Component.LEFT);

        m_compHeaderToggle.setUIID("SearchHeaderSub");
    }

    private void createSearchLogic()
    {
        // A new logic object per screen, so a child screen's fetch can be stopped without touching
        // the parent's.
        m_logic = new SearchLogic(m_app);
        m_logic.addSearchListener(this);
    }

    /**
     * Wires the list, model and renderer, then places the list as the centre of the content pane;
     * the north slot is filled later by updateHeaderComponents with the subtitle container.
     */
    private void createCenterComponent()
    {
        m_list = new TMList();

        // Use the model to get the data
        m_searchingModel = new SearchingModel(this);
        // The model gets a reference to this screen when it is built, so the model, the list and
        // the screen all read the same state.
        m_list.setModel(m_searchingModel);
        m_list.setUIID("MyPlacesList");
        // Use an own renderer
        m_cellRenderer = new SearchListCellRenderer(getScreenID(), this);

        m_list.setListCellRenderer(m_cellRenderer);
        // register for selection
        m_list.getModel().addSelectionListener(this);
        m_list.addActionListener(this);
        // let the list handle input
        m_list.setHandlesInput(true);

        // A single space rather than an empty string, so the label is never built with empty text
        // before the first header update sets the tip.
        m_headerTipLabel = new TMLabel(" ");
        m_headerTipLabel.setUIID("SearchHeaderTip");
        m_headerTipIcon = new TMLabel();
        m_headerTipIcon.setUIID("SearchHeaderTipIcon");
        m_headerTipIcon.setIcon(Images.getImage(":r/i/search/search_tip_pointer.png"));
        // m_headerTipContainer comes from createHeaderComponents, which must run first or this
        // line throws.
        m_headerTipContainer.addComponent(m_headerTipIcon);
        m_headerTipContainer.addComponent(m_headerTipLabel);

        m_listContainer = new ScrollableContainer(m_list,true);
        m_listContainer.setFixPosOnRotate(true);
        // The content pane itself does not scroll; only the ScrollableContainer does, so the
        // header strip added to the north stays fixed.
        getContentPane().setLayout(new BorderLayout());
        this.getContentPane().setScrollable(false);
        this.getContentPane().setIsScrollVisible(false);
        if(!isFloatingScreen())
            this.getContentPane().setUIID("SearchListContainer");
        this.addComponent(BorderLayout.CENTER, m_listContainer);
    }

    /**
     * Creates the header widgets once; updateHeaderComponents later empties and rebuilds the
     * containers with these same components.
     */
    private void createHeaderComponents()
    {
        // The title starts as a single space and the other texts as empty strings, so the length
        // checks in updateHeaderComponents never see null before a page arrives.
        m_txtHeaderTitle    = " ";
        m_txtHeaderSubTitle = "";
        m_txtHeaderTemplate = "";
        m_txtHeaderTip = "";

        m_compHeader         = new Container(new ExtBorderLayout());

        m_inerHeaderCenter         = new Container(new BorderLayout());
        // page header contains title and subtitle
        m_compHeaderCenter   = new Container(new BorderLayout());

        m_searchAnimSprite  = new Container(new BorderLayout());

        m_compHeaderCenter.addComponent(BorderLayout.CENTER, m_inerHeaderCenter);

        m_searchAnimSprite.setUIID("SearchAnimSprite");
        m_compHeaderCenter.setUIID("SearchHeaderCenterCont");
        m_inerHeaderCenter.setUIID("SearchHeaderInerCenterCont");


        this.m_compHeader.setUIID("HeaderContainer");

        // create label holding the title and text fields
        m_headerTitle     = new TMLabel(m_txtHeaderTitle);
        m_headerTitle.setUIID("SearchHeaderTitle");
        // The look and feel may return no back button, so every place that adds it checks for null
        // first.
        m_backButton    = TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(new Command(null, 1033),this, TMLookAndFeel.getInstance().isDayMode());
        // indefinite progress bar for search animation
        m_searchAnimation = new TMSprite(1);

        m_inerHeaderCenter.addComponent(BorderLayout.NORTH,  m_headerTitle);

        if (m_backButton != null)
            m_compHeader.addComponent(BorderLayout.WEST, m_backButton);


        m_compHeader.addComponent(BorderLayout.CENTER, m_compHeaderCenter);

        // The home button lives inside the sprite container; updateSearchSprite moves it from side
        // to side depending on whether a header template is shown.
        if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_HOME_SCREEN"))
        {
            m_backToHomeBtn     = new ExTouchButton(new Command("", 100104), CommonCommands.getInstance(), "TopBarHomeBtn");
            /* since BACK TO HOME screen is in Right To Left Locale, we need to set it to LTR for the sprite (it will draw the screen from RTL)*/

            m_backToHomeBtn.setRTL(false);
            m_backToHomeBtn.setContentFromStyle(3);

            m_searchAnimSprite.addComponent(BorderLayout.EAST, m_backToHomeBtn);
        }

        m_compHeader.addComponent(BorderLayout.EAST, m_searchAnimSprite);
        m_subTitleContainer = new Container(new BorderLayout());
        m_headerTipContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
        m_headerTipContainer.setUIID("SearchHeaderTipCont");
        m_headerSubTitle  = new TMLabel(m_txtHeaderSubTitle);
        m_headerSubTitle.setUIID("SearchHeaderSubTitle");
        // Builds the toggle row and filter button; initBasic calls createCommandPane again right
        // after this method returns.
        this.createCommandPane();
    }

    /**
     * Rebuilds the header and the strip above the list from the m_txtHeader fields, so callers set
     * those fields first and then call this. With updateFromPage the fields are first reloaded
     * from the received page. The header is emptied and refilled every time: with a template, the
     * template goes on top and the title block below it with the sprite; otherwise the back
     * button, title block and sprite go west, centre and east.
     */
    public void updateHeaderComponents(boolean updateFromPage)
    {
        if(updateFromPage)
            updateHeaderTextFromPage();

        if (null != m_searchResponsePage)
        {
            SearchPage page = m_searchResponsePage.m_Page;
            if (null != page)
            {
                // Kept for addCommandsFromMenuVector, which builds the filter-button text key from
                // this id.
                m_currentPageId = page.m_ID;
            }
        }

        boolean showTipcont = false;

        //set the content text
        m_headerTitle.setText(m_txtHeaderExternally != null ? m_txtHeaderExternally : m_txtHeaderTitle);

        //set the images
        m_headerTitle.setIcon(m_headerIcon);

        // focused component is only list
        setFocused(m_listContainer);

        m_headerSubTitle.setText(m_txtHeaderSubTitle);
        // if sub-title text is empty, remove it
        if (m_txtHeaderSubTitle.length() > 0)
        {
            if (null == m_headerSubTitle.getParent()) // if not exisitng, put it
                m_inerHeaderCenter.addComponent(BorderLayout.SOUTH, m_headerSubTitle);
        }
        else // no text, remove from view
        {
            if (null != m_headerSubTitle.getParent() ) //there is a parent
                m_inerHeaderCenter.removeComponent(m_headerSubTitle);
        }

        m_headerTipLabel.setText(m_txtHeaderTip);
        // A non-empty tip turns on the ticker, so a long tip scrolls instead of being cut off.
        if (m_txtHeaderTip.length() > 0)
        {
            showTipcont = true;
            m_headerTipLabel.setTickerEnabled(true);
        }

        if(showTipcont)
        {
            if(null == m_headerTipContainer.getParent())
            {
                m_subTitleContainer.addComponent(BorderLayout.SOUTH, m_headerTipContainer);
            }
        }
        else if(null != m_subTitleContainer.getParent() )
        {
            m_subTitleContainer.removeComponent(m_headerTipContainer);
        }

        // The action row is detached before it is rebuilt, so the button code below decides again
        // whether it is attached.
        if(m_compHeaderToggle.getParent() != null)
            m_subTitleContainer.removeComponent(m_compHeaderToggle);

        // The sprite container is detached from its old place so it can be added either beside the
        // title block or beside the back button below.
        if (m_searchAnimSprite.getParent() != null)
            m_searchAnimSprite.getParent().removeComponent(m_searchAnimSprite);

        this.m_compHeaderToggle.removeAll();
        // addActionButton rebuilds the buttons through beforeMenuShow, and that path attaches the
        // toggle row to the south of the subtitle container itself when it produced any buttons.
        if (addActionButton() && m_compHeaderToggle.getParent() == null)
        {
            m_subTitleContainer.addComponent(BorderLayout.NORTH, m_compHeaderToggle);
        }


        // Added once; later rebuilds only change what is inside the subtitle container.
        if (m_subTitleContainer.getParent() == null)
            getContentPane().addComponent(BorderLayout.NORTH, m_subTitleContainer);

        // The header is emptied and rebuilt from scratch, because with or without a template the
        // same components sit in different slots.
        this.m_compHeader.removeAll();

        if (m_headerTemplate != null)
        {
            this.m_compHeader.setUIID("HeaderContainerWithTemplate");
            this.m_compHeaderCenter.setUIID("SearchHeaderCenterContWithTemplate");
            this.m_inerHeaderCenter.setUIID("SearchHeaderInerCenterContWithTemplate");

            m_compHeaderCenter.addComponent(BorderLayout.EAST, this.m_searchAnimSprite);

            this.m_compHeader.addComponent(BorderLayout.SOUTH, m_compHeaderCenter);
            this.m_compHeader.addComponent(BorderLayout.NORTH, m_headerTemplate);
            // With a template the header height follows its content; without one it is fixed by
            // the border image.
            setHeaderSize(true);

        }
        else
        {
            this.m_compHeader.setUIID("HeaderContainer");
            this.m_compHeaderCenter.setUIID("SearchHeaderCenterCont");
            this.m_inerHeaderCenter.setUIID("SearchHeaderInerCenterCont");

            if (m_backButton != null)
                this.m_compHeader.addComponent(BorderLayout.WEST, m_backButton);
            this.m_compHeader.addComponent(BorderLayout.CENTER, m_compHeaderCenter);
            this.m_compHeader.addComponent(BorderLayout.EAST, m_searchAnimSprite);
            setHeaderSize(false);
        }
        // Layout runs on the content pane so the changed header height and the strip above the
        // list take effect in the same pass.
        this.reLayout(getContentPane());
        this.repaint();
    }

    /**
     * Refills the sprite container. With a header template the container is right-to-left and the
     * home button goes west; without one it is left-to-right and the button goes east, and the
     * button's own direction is always set opposite to the container's.
     */
    private void updateSearchSprite(boolean bLoadSearchSprite)
    {
        this.m_searchAnimSprite.removeAll();
        if (null != m_headerTemplate)
        {
            this.m_searchAnimSprite.setUIID("SearchAnimSpriteWithTemplate");
            this.m_searchAnimSprite.setRTL(true);
            if (null != m_backToHomeBtn)
            {
                /* since BACK TO HOME screen is in Right To Left Locale, we need to set it to LTR for the sprite (it will draw the screen from RTL)*/
                m_backToHomeBtn.setRTL(false);
                this.m_searchAnimSprite.addComponent(BorderLayout.WEST, m_backToHomeBtn);
            }
        }
        else
        {
            this.m_searchAnimSprite.setUIID("SearchAnimSprite");
            this.m_searchAnimSprite.setRTL(false);
            if (null != m_backToHomeBtn)
            {
                m_backToHomeBtn.setRTL(true);
                this.m_searchAnimSprite.addComponent(BorderLayout.EAST, m_backToHomeBtn);
            }
        }

        // The animation sprite is added only while a search runs, so stopSearchingAnimation leaves
        // just the home button.
        if (bLoadSearchSprite)
            m_searchAnimSprite.addComponent(BorderLayout.CENTER,  m_searchAnimation);

        this.reLayout(getContentPane());
        this.repaint();
    }

    /**
     * Fixes the header height. With a template the preferred height is reset, measured and pinned;
     * without one it becomes the height of the image at index 8 of the border's image array, and
     * if the border has no such image the height is left unchanged.
     */
    void setHeaderSize(boolean set)
    {
        if (set)
        {
            // if has template, use header at least with the preferred size
            m_compHeader.resetPreferredSize();
            m_compHeader.setPreferredH(m_compHeader.getPreferredH());
        }
        else
        {
            // set the header as the border image size.
            Style style = m_compHeader.getStyle();
            Border border = style.getBorder();
            if (border != null && border.images != null && border.images[8] != null)
                m_compHeader.setPreferredH(border.images[8].getHeight());
        }
    }

    /**
     * Hook for subclasses that decides whether the header gets action buttons; the default result
     * comes from beforeMenuShow, which also builds those buttons.
     */
    protected boolean addActionButton()
    {
        return beforeMenuShow();
    }

    public void setSearchScreenType(String strSearchType)
    {
        this.m_strSearchType = strSearchType;
    }

    /**
     * Shows a ready page without a fetch. initFromPage installs it as the current page and clears
     * the received page, since no event is given; then it is stored as received and dataFinished
     * runs the normal end-of-data path, which rebuilds the header from it.
     */
    public void setPage(SearchResponsePage receivedResponsePage)
    {
        SearchPage page = receivedResponsePage.getPage();

        this.initFromPage(page.m_Title, page.m_subTitle, page.m_Icon, page.m_SearchText, null, receivedResponsePage);
        m_searchReceivedResponsePage  = receivedResponsePage;

        this.dataFinished();
    }

    /**
     * Prepares a screen before its first fetch. The received page is cleared and, when an event is
     * given, replaced by a one-group page cut out of the given page by the event id, so the header
     * and menus can show that group before the server answers.
     */
    protected void initFromPage(String headerTitle, String headerSubTitle, Image headerIcon, String searchText, SearchEvent searchEvent,
            SearchResponsePage searchResponsePage)
    {
        // make sure this is sync with the response page
        m_searchResponsePage = searchResponsePage;
        m_searchReceivedResponsePage = null;

        m_searchEvent = searchEvent;

        if (null != searchEvent)
        {
            m_searchReceivedResponsePage = getResponsePageFromGroupsById(m_searchResponsePage, searchEvent.m_ID);
        }

        m_headerIcon        = headerIcon;
        m_txtHeaderTitle    = headerTitle;
        m_txtHeaderSubTitle = headerSubTitle;
        m_strNewSearchRequest = searchText;
        updateHeaderComponents(true);
    }


    /**
     * Prepares a child from a page that was already fetched. The cached page becomes the current
     * page and, when an event is given, the received page too; without an event the old received
     * page is kept. The icon is cleared because none is passed.
     */
    protected void initFromPrefetchedPage(String headerTitle, String headerSubTitle, String searchText, SearchEvent searchEvent,
            SearchResponsePage searchResponsePage)
    {
        m_searchResponsePage = searchResponsePage;
        m_searchEvent = searchEvent;

        if (null != searchEvent)
        {
            m_searchReceivedResponsePage = searchResponsePage;
        }

        m_headerIcon        = null;
        m_txtHeaderTitle    = headerTitle;
        m_txtHeaderSubTitle = headerSubTitle;
        m_strNewSearchRequest = searchText;

        updateHeaderComponents(true);
    }


    /**
     * Only the back command is registered; cancel paths call this again to reset the commands
     * after a pending child fetch is dropped.
     */
    protected void addMenuCommands()
    {
        this.setBackCommand(m_cmdBack);
    }



    /**
     * React on the key pressed: arrows and fire are passed to the list.
     *
     * @param keyCode - the key pressed
     *
     * @return - indication that this event was handled
     */
    @Override
    public boolean onKeyPressed(int keyCode)
    {
        boolean retVal = false;

        // While a pop-up is open the key is reported as not handled, so the pop-up gets it instead
        // of the list.
        if (hasPopup())
        {
            // do nothing
            return retVal;
        }

        // Left and right arrows reach the list only on press; onKeyReleased forwards up, down and
        // fire only.
        if (m_list.getModel().getSize() > 0 && (keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW || keyCode == AScreen.TM_RIGHT_ARROW  || keyCode == AScreen.TM_LEFT_ARROW
                                                || keyCode == TM_FIRE_KEY ))  // arrow keys are important only if list has more than 0 items.
        {
            m_list.setHandlesInput(true);

            // pass the event to the list
            m_list.keyPressed(keyCode);
            retVal = true;
        }

        return retVal;
    }



    /**
     * React on the key released: fire on an empty list starts a search, arrows and fire are passed to the list.
     *
     * @param keyCode - the key released
     *
     * @return - indication that this event was handled
     */
    @Override
    public boolean onKeyReleased(int keyCode)
    {
        boolean retVal = false;

        if (hasPopup())
        {
            // do nothing
            return retVal;
        }

        // Fire on an empty list starts a search with the current text and no event.
        if (keyCode == TM_FIRE_KEY && m_list.getModel().getSize() <= 0)
        {
            startSearch();
            retVal = true;
        }
        else if (m_list.getModel().getSize() > 0 && (keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW  || keyCode == TM_FIRE_KEY))
            // arrow keys are important only if list has more than 0 items.
        {
            this.setHandlesInput(true);

            // pass the event to the list
            m_list.keyReleased(keyCode);
            retVal = true;
        }
        else if (keyCode != AScreen.TM_RIGHT_SK && keyCode == AScreen.TM_leftSK)
        {
        }

        return retVal;
    }

    /**
     * Starts the header sprite once per search; the m_bIsSearching guard means a second call while
     * it runs changes nothing.
     */
    public void startSearchingAnimation()
    {
        startSearchingAnimation(true);
    }

    public void startSearchingAnimation(boolean doAnimate)
    {
        if (!m_bIsSearching)
        {
            m_bIsSearching = true;
            m_searchAnimation.stopAnimation();
            updateSearchSprite(true);
            m_searchAnimation.startAnimation(true);
        }
    }

    public void stopSearchingAnimation()
    {
        if (m_bIsSearching)
        {
            m_bIsSearching = false;
            if (null !=  m_searchAnimation)
            {
                m_searchAnimation.stopAnimation();
                updateSearchSprite(false);
            }
        }
    }

    /**
     * Reloads the header fields from the received page: the title with {ST} replaced by the search
     * text, the icon, and the subtitle with a result count in front. For example, 7 results and
     * subtitle "places" give "7 places", 20 results give "15+ places", and 0 results give an empty
     * subtitle. When there is no page or the page does not ask for the count, the subtitle is
     * cleared even if the page has one.
     */
    protected void updateHeaderTextFromPage()
    {
        SearchPage page = null;
        if (m_searchReceivedResponsePage != null)
        {
            page = m_searchReceivedResponsePage.getPage();
            if (page != null)
            {
                m_txtHeaderTitle = page.m_Title;
                m_txtHeaderTitle = replaceSearchToken(m_txtHeaderTitle);

                m_txtHeaderSubTitle = page.m_subTitle;
                m_headerIcon = page.m_Icon;
            }
        }

        if ((null != page) && (page.m_showNumberOfResults))
        {
            // get the number of results
            int itemCount = m_searchingModel.getItemsCountWithoutActionsAndSeparators();
            if (itemCount ==0)
            {
                m_txtHeaderSubTitle = "";
            }
            else
            {
                String strCount = "";
                if (itemCount > 15)
                {
                    strCount += "15+";
                }
                else
                {
                    strCount += Integer.toString(itemCount);
                }

                m_txtHeaderSubTitle = strCount + " " + m_txtHeaderSubTitle;
            }
        }
        else
        {
            m_txtHeaderSubTitle = "";
        }
    }



    /******************************************
     *
     *        SearchListener
     *
     ******************************************/
    @Override
    public void dataFinished()
    {
        if (null != m_parentScreen)
            m_parentScreen.stopSearchingAnimation();

        // Notify the search widget (if used)
        if ((null != m_searchBarComponent))
            m_searchBarComponent.searchFinished();
        stopSearchingAnimation();
        clearSavedResponse();

        // After a full page has arrived, the received page follows the latest response page, so
        // menus and getGroupById see the newest data.
        if (m_bPageResponseReceived)
        {
            m_searchReceivedResponsePage = m_searchResponsePage;
        }

        if (!m_logic.m_bErrorReceived)
        {
        }

        finishAllItems();
        m_logic.stopFetchingData(m_app);
        // Must run after the response was stored, because getMainText reads the search text of
        // m_searchResponsePage.
        m_strCurrentSearchRequest = getMainText();
        m_strNewSearchRequest = null;

        if (m_list.getModel().getSize() > 0 && m_list.getSelectedIndex() == 0)
            m_list.setSelectedIndex(0, true);


        updateHeaderComponents(true);

        // Should we show on response?
        if (m_bShowScreenOnResponse && !isVisible() && ScreenManager.current() != this && m_popUpScreen == null)
        {
            if (m_searchingModel.getSize() > 0)
            {

                show();
            }
            else if (1 == m_bCurrentResponseType)
            {
                if (null != m_searchBarComponent)
                    m_searchBarComponent.showNoResultTip();
            }
            else if (m_searchingModel.getSize() <= 0)
            {
                TMDialog.show(Translator.getText(223), false);
            }

        }

        // A process-item response deferred by processItemReceived while fetching is handled now
        // that the stream is finished.
        if (m_processItemResponse != null) {
            processItemReceived(m_processItemResponse);
            m_processItemResponse = null;
        }
    }

    protected void finishAllItems()
    {
        if (m_searchingModel != null)
        {
            m_searchingModel.finishAllItems();
        }
    }


    /**
     * Reads the model through the list, so it answers for whatever model the list holds at the
     * moment.
     */
    public boolean isGroupScreen()
    {
        SearchingModel searchingModel = (SearchingModel)m_list.getModel();
        return (searchingModel != null && searchingModel.isGroupScreen());
    }


    /**
     * Central handler for header buttons, dialogs, menus and list activation. Fixed ids are
     * checked first (1039 swallowed, 1033 back, 1037 filters, 1031 search). Then 1036, or 1035 on
     * a group row, opens the selected entry; 1035 on a location opens its details; activation from
     * the list itself goes to listFinished; everything else goes to the pop-up first and then to
     * the menu switch. Each handled branch consumes the event.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Command cmd = evt.getCommand();

        if (cmd != null && (cmd.getId() == 1039))
        {
            evt.consume();
        }
        else if (cmd != null && 1033 == cmd.getId())
        {

            // Back closes layers from the top down: first the filter menu, then an input pop-up,
            // and only when neither is open does it pop this screen.
            if (null != m_filtersMenu && m_filtersMenu.isVisible())
            {
                dismissActionsMenu();
            }
            else if (null == m_popUpScreen) // no popup screen handling back
            {
                if (m_searchBarComponent != null)
                    m_searchBarComponent.searchFinished();

                // The search bar is told the search finished and this screen's fetch is stopped
                // before the screen is popped, so no late response updates a screen that is gone.
                this.stopSearch();
                setIsBack(true);
                ScreenManager.pop(true);
                AScreen mainScreen = ScreenManager.peek();
                // When the screen below is the one with id 501, back is audited with flow 3 and,
                // for searches started from the search bar, the text goes back into that screen's
                // search bar.
                if (mainScreen != null && mainScreen.m_id == 501) {
                    sendAuditRequest(3, null);
                    if (m_searchWasGeneratedFromSearchBar) {
                        ((AMapScreen)mainScreen).getSearchBar().setSearchText(this.getMainText());
                        ((AMapScreen)mainScreen).showWhereTo();
                    }
                }
            }
            else // we have popup screen
            {
                dismissPopUpScreen();
                m_popUpScreen = null;
                revalidate();

            }

            // Runs after every back branch, so a child screen still loading is stopped and removed
            // from the screen manager.
            stopNextScreenSearch();
            evt.consume();
        }
        else if (cmd != null && cmd.getId() == 1037)
        {
            showFilterMenu();
            evt.consume();
        }
        else if (cmd != null && cmd.getId() == 1031)
        {
            startSearch();
            evt.consume();
        }
        else
        {
            // Opening a row. On a group screen the row becomes the loading group and listFinished
            // opens it; other rows are routed by type below, and each branch returns once it
            // consumed the event.
            if (cmd != null && (cmd.getId() == 1036 || (cmd.getId() == 1035 && this.getSelectedItem() instanceof SearchGroup)))
            {
                stopNextScreenSearch();

                if (isGroupScreen())
                {
                    SearchingModel searchingModel = (SearchingModel)m_list.getModel();
                    Object searchGroupItem = searchingModel.getItemAt(m_list.getSelectedIndex());
                    if (searchGroupItem instanceof SearchGroup)
                    {
                        // A previous group still loading with a child screen is cancelled first,
                        // so two child fetches never run at once.
                        if (selectedItemSearchGroup != null && selectedItemSearchGroup.isInLoad == true)
                        {
                            if (m_nextScreen != null)
                            {
                                selectedItemSearchGroup.isInLoad = false;
                                cancelCurrentRequest();
                            }
                        }

                        selectedItemSearchGroup = (SearchGroup) searchGroupItem;
                        // The in-row loading marker and renderer alarm are used only when
                        // USE_NEW_SEARCH is off.
                        if (!IncaResourceManager.getInstance().getCustomization().isTrue("USE_NEW_SEARCH") && selectedItemSearchGroup != null)
                        {
                            selectedItemSearchGroup.isInLoad = true;
                            m_cellRenderer.doAlarm(1);
                        }
                    }

                    m_nextScreen = listFinished();
                    evt.consume();
                    return;
                }

                SearchItem item = (SearchItem) getSelectedItem();

                // Checked before the plain location type, so an item of this type always gets the
                // street input box even if it would also match a later branch.
                if (item instanceof SearchItemTypeLocationTextBox)
                {
                    showStreetInputBox((SearchItemTypeLocationTextBox)item);
                    evt.consume();
                    return;
                }
                else if (item instanceof SearchItemTypeLocation)
                {
                    SearchItemTypeLocation locitem = (SearchItemTypeLocation)item;
                    // Next step 1 fetches the location's children in a new screen, step 8 does
                    // nothing, and any other step ends the flow on the item's location, audited
                    // with flow 1, when it has one.
                    if (locitem.m_NextStep == 1)
                    {
                        // fetch data for this location item.
                        SearchEvent event = new SearchEvent(locitem);
                        sendSearchRequestFromNewScreen(event);
                    }
                    else if (locitem.m_NextStep != 8)
                    {
                        Location loc = locitem.m_Location;
                        if(loc != null)
                        {
                            sendAuditRequest(1, item.m_Location);
                            searchFlowFinished(item, null);
                        }
                    }

                    evt.consume();
                    return;
                }

                else if (item instanceof SearchItemTypeAction || item instanceof SearchItemTypeTextEditFilter)
                {
                    // processItemAction handles steps that need no request (pop-ups, finish,
                    // results map); otherwise an event named by the item id is sent, from a new
                    // screen when the action asks for one and from this screen otherwise.
                    if (processItemAction(item))
                    {
                        evt.consume();
                        return;
                    }


                    SearchEvent event = new SearchEvent(null, item.m_ID ,item);
                    if (item instanceof SearchItemTypeAction && ((SearchItemTypeAction)item).m_openNewScreen)
                        sendSearchRequestFromNewScreen(event);
                    else
                        sendSearchRequestFromSameScreen(event);
                    evt.consume();
                    return;
                }
                else if (item instanceof SearchItemTypeMultiSelection)
                {
                    showSelectionBox((SearchItemTypeMultiSelection)item, 0, 0);
                    evt.consume();
                    return;
                }
            }

            if (cmd != null && cmd.getId() == 1035)
            {
                // Only non-group rows reach this branch, because group rows with 1035 were taken
                // by the open branch above.
                Object item = getSelectedItem();
                if (item instanceof SearchItemTypeLocation)
                {
                    SearchItemTypeLocation locitem = (SearchItemTypeLocation)item;
                    LocationAuditHandler.addSearchScreenItemClickAudit(locitem.m_Location);
                    showLocationDetails(locitem.m_Location);
                }
                evt.consume();
            }
            else
            {
                Object eventSource = evt.getSource();
                if (eventSource == m_list)
                {
                    // A second list activation while a child fetch is pending cancels that fetch
                    // and clears the previous group's loading flag before starting the new one.
                    if (isCancelSet)
                    {
                        if (selectedItemSearchGroup != null)
                            selectedItemSearchGroup.isInLoad = false;
                        cancelCurrentRequest();
                    }
                    isCancelSet = true;

                    SearchingModel searchingModel = (SearchingModel)m_list.getModel();
                    if (searchingModel != null)
                    {
                        Object searchGroupItem = searchingModel.getItemAt(m_list.getSelectedIndex());
                        if (searchGroupItem instanceof SearchGroup)
                        {
                            selectedItemSearchGroup = (SearchGroup) searchGroupItem;

                            if (selectedItemSearchGroup != null)
                            {
                                selectedItemSearchGroup.isInLoad = true;
                                m_list.stopTicker();
                            }
                        }
                    }
                    m_nextScreen = listFinished();
                    evt.consume();
                }
                else
                {
                    SearchMenuAction searchMenuAction = null;
                    if (cmd instanceof SearchCommand)
                        searchMenuAction = ((SearchCommand)cmd).m_searchMenuAction;

                    // An open pop-up gets the first chance at every remaining command; the switch
                    // below runs only when the pop-up did not handle it.
                    if (processPopUpScreenAction(cmd))
                        evt.consume();
                    else
                    {
                        // handle commands from originate screen
                        switch (cmd.getId())
                        {
                            // Reads searchMenuAction, so it expects the command to be a
                            // SearchCommand with an action attached; the action's item is queried
                            // again on this screen.
                            case 1007:
                            {
                                SearchEvent searchEvent = new SearchEvent(searchMenuAction, searchMenuAction.m_ID, searchMenuAction.m_searchItem);
                                sendSearchRequestFromSameScreen(searchEvent);
                                evt.consume();
                                break;
                            }

                            case 1013:
                                ScreenManager.disposeDialog();
                                m_app.exitImmediate(false);
                                evt.consume();
                                break;

                            // Removes the selected location from the repository and from the
                            // received page, then resyncs the model and rebuilds the buttons so
                            // the list and actions match the smaller page.
                            case 1018:
                            {
                                SearchItemTypeLocation searchItem = (SearchItemTypeLocation) this.getSelectedItem();
                                Location searchItemLoc = searchItem.m_Location;
                                m_app.m_locationRepository.removeFromList(searchItemLoc.getClientID(), searchItemLoc.getRepType());
                                this.m_searchReceivedResponsePage.removeItem(searchItem);
                                this.m_searchingModel.syncWithParentModel();
                                updateMenuCommands();
                                evt.consume();
                                break;
                            }

                            // The filter menu closes before the item action runs, since the action
                            // may open a pop-up of its own.
                            case 1019:
                                dismissActionsMenu();
                                processItemMenuActions(searchMenuAction.m_searchItem);
                                evt.consume();
                                break;

                            case 1020:
                                if (searchMenuAction != null && searchMenuAction.m_aboutScreenName != null && searchMenuAction.m_aboutScreenName.length() > 0 && (searchMenuAction.m_aboutScreenName == null || searchMenuAction.m_aboutScreenName.equals("") || searchMenuAction.m_aboutScreenName.equals("aboutSearch")))
                                {
                                    AboutScreen aboutScreen = (AboutScreen)m_app.getScreen(549);
                                    aboutScreen.show();
                                }
                                evt.consume();
                                break;

                            case 1021:
                                // launch to details screen
                                if (getSelectedItem() instanceof SearchItem) {

                                    Location loc = ((SearchItem) (getSelectedItem())).m_Location;

                                    if(loc != null)
                                    {
                                        LocationAuditHandler.addSearchScreenItemClickAudit(loc);
                                        LocationAuditHandler.addGeneralAuditReport(loc, null, 5);
                                        ((LocationDetailsScreen)m_app.getScreen(540)).show(loc, loc.m_locationParamsHash);
                                    }
                                }
                                evt.consume();
                                break;

                            // Pops two screens off the stack, this one and the one below it.
                            case 1022:
                                ScreenManager.pop(false);
                                ScreenManager.pop(true);
                                evt.consume();
                                break;

                            // Puts back the page saved before the last paged fetch, then pops the
                            // screen.
                            case 1023:
                                restoreSavedResponse();
                                ScreenManager.pop(true);
                                evt.consume();
                                break;

                            case 1024:
                                evt.consume();
                                break;

                            case 1026:
                                m_app.m_sysServices.switchApplication();
                                evt.consume();
                                break;

                            // Cancel: clears the loading group and the pending flag, stops the
                            // animation and any child fetch, then resets the commands.
                            case 1032:
                                if (null != selectedItemSearchGroup)
                                    selectedItemSearchGroup.isInLoad = false;

                                isCancelSet = false;
                                cancelCurrentRequest();
                                addMenuCommands();
                                evt.consume();
                                break;

                            // The confirm command of showErrorDialog carries this id, so closing
                            // an error dialog stops the animation.
                            case 100036:
                                if (null != m_strSearchType && m_strSearchType.equals("ContentPortalFilter"))
                                {
                                }
                                stopSearchingAnimation();
                                evt.consume();
                                break;


                            default:
                                break;
                        }

                        // Every command that reaches the switch ends with a repaint, handled by a
                        // case or not.
                        repaint();
                        evt.consume();
                    }
                }
            }
        }
    }

    /**
     * Rebuilt on every open from m_menuCommands, which addCommandsFromMenuVector filled with the
     * commands after the first.
     */
    private void showFilterMenu()
    {
        m_filtersMenu = new SearchFiltersComponent(m_app, this, m_menuCommands);
        setPopup(m_filtersMenu);
    }

    private void cancelCurrentRequest()
    {
        stopSearchingAnimation();

        stopNextScreenSearch();
    }

    /**
     * Runs a menu action on its item. Type 1 items not handled locally query again on this screen
     * when their next step is 1; type 5 items not handled locally open the selection box.
     * processItemAction is tried first in both cases.
     */
    private void processItemMenuActions(SearchItem searchItemOnMenu)
    {
        if (1 == searchItemOnMenu.m_Type)
        {
            if (!processItemAction(searchItemOnMenu) && 1 == searchItemOnMenu.m_NextStep)
            {
                SearchEvent searchEvent = new SearchEvent(searchItemOnMenu);
                sendSearchRequestFromSameScreen(searchEvent);
            }

        }
        else if (!processItemAction(searchItemOnMenu) && 5 == searchItemOnMenu.m_Type)
        {
            m_searchItemToProcess = searchItemOnMenu;
            showSelectionBox((SearchItemTypeMultiSelection)m_searchItemToProcess, 0, 0);
        }
    }

    /**
     * Looks only in the received page and matches ids ignoring case; returns null when there is no
     * received page, no groups or no match.
     */
    public SearchGroup getGroupById (String groupId)
    {
        if (m_searchReceivedResponsePage != null)
        {
            SearchPage page = m_searchReceivedResponsePage.getPage();

            for (int i = 0; page != null && page.m_Groups != null && i < page.m_Groups.size(); i++)
            {
                SearchGroup group = (SearchGroup) page.m_Groups.elementAt(i);
                if (group.m_ID.equalsIgnoreCase(groupId))
                {
                    return group;
                }
            }
        }
        else
            return null;

        return null;
    }

    /**
     * Refills the recent group when it exists and bit 0 of its flags is set. Its sections are
     * replaced by one section of up to maxRows entries from list 62 (the list showLocationDetails
     * adds to) and up to maxRows from list 60, both filtered by m_strNewSearchRequest on the SN,
     * Des and FD fields. For example, with maxRows 15, 20 matches in list 62 and 3 in list 60, the
     * section gets 18 items.
     */
    public void updateRecentAndSaved(SearchPage page, int maxRows)
    {
        // put the relevant location in the recent group

        String fields[] = {"SN", "Des", "FD"};

        SearchGroup group = getGroupById("recent");
        if (group != null && (group.m_Flags & 1) == 1)
        {
            group.m_Sections.removeAllElements();

            SearchSection section = new SearchSection("recent_saved", "Recent and Saved prefixes");
            group.m_Sections.addElement(section);

            Vector recentAndSaved = new Vector();

            // Recent
            Vector recentLocations = m_app.m_locationRepository.getFilteredList(m_strNewSearchRequest, (byte) 62, fields);

            if (recentLocations != null && recentLocations.size() > 0)
            {
                for (int j = 0; j < recentLocations.size() && j < maxRows; j++)
                {
                    Location loc = (Location) recentLocations.elementAt(j);
                    // The second argument tells the two origins apart: 1 for entries from list 62
                    // and 2 for entries from list 60.
                    recentAndSaved.addElement(new SearchItemTypeLocation(loc, 1));
                }
            }

            // Saved
            Vector savedLocations = m_app.m_locationRepository.getFilteredList(m_strNewSearchRequest, (byte) 60, fields);

            if (savedLocations != null && savedLocations.size() > 0)
            {
                for (int j = 0; j < savedLocations.size() && j < maxRows; j++)
                {
                    Location loc = (Location) savedLocations.elementAt(j);
                    recentAndSaved.addElement(new SearchItemTypeLocation(loc, 2));
                }
            }

            section.setItems(recentAndSaved, recentAndSaved.size(), false);
        }
    }


    /**
     *
     * Search responder
     */
    @Override
    public void onResponse(Object response, int type)
    {
        if (test)
            return;

        // Stored before any early return, so dataFinished later knows which type arrived last,
        // even for a page cached for another group.
        m_bCurrentResponseType = type;

        if (ScreenManager.current() != this && ScreenManager.current().getScreenID() != 553)
        {
        }

        if (response instanceof SearchResponsePage)
        {
            // On a group screen, a page whose id differs from the shown page's id belongs to
            // another group; it is cached under its first group's id and this screen is left
            // unchanged.
            if(m_searchingModel.isGroupScreen())
            {
                SearchResponsePage   receivedSearchResponsePage = (SearchResponsePage) response;
                SearchPage    receivedSearchPage = receivedSearchResponsePage.m_Page;

                if(receivedSearchPage.m_Groups.size() > 0)
                {
                    SearchGroup receivedSearchGroup = (SearchGroup) receivedSearchPage.m_Groups.elementAt(0);
                    SearchPage  mainPage            = m_searchResponsePage.m_Page;
                    // a page of another group - keep it as prefetched
                    if((m_searchReceivedResponsePage != null) && !(receivedSearchPage.m_ID.equals(mainPage.m_ID)))
                    {
                        m_prefetchedPagesHashtable.put(receivedSearchGroup.m_ID, receivedSearchResponsePage);
                        return;
                    }
                }
            }

            // The renderer drops its per-row state before the model changes under it.
            if (m_cellRenderer != null)
                m_cellRenderer.reset();

            boolean bUpdateSearchText = false;
            // Type 0 is a full page: it updates the header text, marks the page as received and
            // sets m_bSendNewRequest.
            if (type == 0)
            {
                bUpdateSearchText = true;
                m_bSendNewRequest = true;
                m_bPageResponseReceived = true;
            }

            SearchResponsePage responsePage = (SearchResponsePage)response;

            m_searchingModel.m_bIsSearchInProgress = true;
            int initialGroupSize = m_searchingModel.getSize();

            // Type 1 blocks, or a first response, replace both pages; other types after the first
            // only replace the current page, leaving the received page as it was.
            if (m_searchReceivedResponsePage != null && 1 != type)
            {
                m_searchResponsePage = (SearchResponsePage)response;
            }
            else
            {
                m_searchResponsePage = responsePage;
                m_searchReceivedResponsePage = responsePage;
            }
            // Type 1 is a paged block, merged into the saved copy by updateSearchingModel.
            if (1 == type)
            {
                updateSearchingModel();
                m_bSendNewRequest = false;
            }
            if (bUpdateSearchText && responsePage != null && responsePage.getPage() != null)
            {
                SearchScreen scr = this;
                // The header attributes go to the pending child screen when one exists, since the
                // full page is meant for it.
                if (null != m_nextScreen)
                {
                    scr = m_nextScreen;
                }
                scr.setNewScreenAttributes(responsePage.getPage(), type);
                scr.m_txtHeaderTitle = responsePage.getPage().m_Title;
                m_listContainer.revalidate();

            }

            // update recent and saved items (if any)
            int maxRows = 15;
            // Rebuilds the local recent group with up to 15 rows from each list.
            updateRecentAndSaved(responsePage.getPage(), maxRows);

            if (m_searchingModel.isGroupScreen())
            {
                m_searchingModel.syncWithParentModel();
                updateMenuCommands();
            }

            boolean wasShowed = false;
            // A response with rows shows this screen if it is wanted, hidden and not current,
            // unless the current screen has id 554.
            if (m_bShowScreenOnResponse && !isVisible() && ScreenManager.current() != this && ScreenManager.current().getScreenID() != 554
                    && m_searchingModel.getSize() > 0)
            {
                wasShowed = true;
                this.show();
            }

            int finalGroupSize = m_searchingModel.getSize();

            // Repaint only when rows were added to a visible screen that was not just shown, since
            // show paints the screen anyway.
            if (isVisible() && finalGroupSize > initialGroupSize && !wasShowed)
                repaint();
        }
        else if (response instanceof SearchResponseRedirection)
        {
            SearchResponseRedirection redirection = (SearchResponseRedirection)response;
            // On a group screen with USE_NEW_SEARCH the redirection is kept for when the group is
            // opened; otherwise it ends the flow at once.
            if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_NEW_SEARCH") && m_searchingModel.isGroupScreen())
            {
                m_prefetchedRedirectionsHashtable.put(redirection.m_groupID, redirection);
            }
            else
            {
                m_bSendNewRequest = true;
                redirectionReceived(redirection);
            }
        }
        else if (response instanceof SearchResponseMessage)
        {
            SearchResponseMessage message = (SearchResponseMessage)response;
            if (IncaResourceManager.getInstance().getCustomization().isTrue("USE_NEW_SEARCH") && m_searchingModel.isGroupScreen())
            {
                m_prefetchedMessagesHashtable.put(message.m_groupIDNew, message);
            }
            else
            {
                m_bSendNewRequest = true;
                messageReceived(message);
            }
        }
        else if (response instanceof SearchResponseProcessItem)
        {
            m_bSendNewRequest = true;
            processItemReceived((SearchResponseProcessItem)response);
        }
    }

    /**
     * Merges a paged block into the saved page. It runs only on a result-list screen, when
     * saveResponsePage left a copy and the requested block differs from the loaded one. The saved
     * page is installed as the received page for the merge call and the new page put back
     * afterwards. The merge runs backwards when m_startIndex is greater than m_startPendingIndex,
     * and 300 is passed as the last argument.
     */
    public void updateSearchingModel(){
        if(!m_searchingModel.isGroupScreen())
        if(m_oldResponsePage != null && m_startIndex != m_startPendingIndex)
        {
            SearchGroup oldGroup = (SearchGroup)m_oldResponsePage.getPage().m_Groups.elementAt(0);
            SearchGroup receivedGroup = (SearchGroup)m_searchReceivedResponsePage.getPage().m_Groups.elementAt(0);

            SearchResponsePage tempResponsePage = m_searchReceivedResponsePage;

            m_searchReceivedResponsePage = m_oldResponsePage;
            int offset = m_searchingModel.mergeGroupSections(oldGroup, receivedGroup, m_startIndex > m_startPendingIndex ? true : false,
                    m_startPendingIndex, 300);


            m_searchReceivedResponsePage = tempResponsePage;

            // The returned offset moves the start index: for example, a start of 30 and an offset
            // of 15 give 15.
            m_startIndex -= offset;
        }
    }

    /**
     * Error responder
     */
    @Override
    public void onResponseError(byte code, String message)
    {
        boolean bDisplayError = m_openedFromSearchWidget;
        if ((null != m_searchBarComponent))
        {
            m_searchBarComponent.searchFinished();
            bDisplayError = true;
        }

        SearchScreen searchListenerScreen = this;
        if (null != m_nextScreen)
        {
            searchListenerScreen = m_nextScreen;
        }

        if (null == m_nextScreen || this == m_nextScreen || isVisible())
        {

            if ((m_popUpScreen != null) && m_popUpScreen.isVisible())
            {
                // Stop searching animation
                stopSearchingAnimation();
                bDisplayError = true;
            }
            else
                searchListenerScreen.dataFinished();

            searchListenerScreen.m_bSendNewRequest = true;

            if (bDisplayError || isVisible())
            {
                String strError = null;

                // Network utilities map the code to the text shown; null is passed as the starting
                // message.
                strError = NetworkUtils.getMessage(code, strError);

                showErrorDialog(strError);
            }

        }
    }


    /**
     * Builds a component from the resource templateName.bin, filling its dynamic values from the
     * given table, or from an empty one when null. Returns null for a null or empty name, a
     * missing file, or a component with no height, and the header then falls back to the layout
     * without a template.
     */
    protected Component createTemplateComponent(String templateName, Hashtable mHeaderTemplateHash)
    {
        Component templateComponent = null;
        if ((null != templateName) && (1 <= templateName.length()))
        {
            if (null != ResourceFiles.getFile(templateName + ".bin", 0))
            {
                String  templateFileName    = templateName + ".bin";
                ContainerNode containerNode = ADynamicTemplateScreen.loadContainerNodeFromBinary(templateFileName);

                ComponentBuilder compBuilder = new ComponentBuilder();
                Hashtable dynamicValuesHash;
                if(mHeaderTemplateHash == null)
                    dynamicValuesHash = new Hashtable();
                else
                    dynamicValuesHash = mHeaderTemplateHash;
                templateComponent = compBuilder.generateGuiContainerFromNodeAndDynamicInfo(
                                         containerNode, dynamicValuesHash, null, false);

                if (templateComponent != null && templateComponent.getPreferredH() <= 0)
                    templateComponent = null;
            }
        }

        return templateComponent;
    }


    protected Component createTemplateComponent(String templateName)
    {
        return createTemplateComponent(templateName, null);
    }

    // called upon list selection
    @Override
    public void selectionChanged(int oldSelected, int newSelected)
    {
        if (oldSelected != newSelected &&
                m_searchingModel.getItemAt(newSelected) == null)
        {
            m_list.setSelectedIndex(oldSelected);
        }
        else if (m_searchingModel.isSeparator(newSelected)) // Dont skip over actions (first item)
        {
            if (oldSelected < newSelected)
            {
                if (newSelected + 1 < m_searchingModel.getSize())
                    m_list.setSelectedIndex(newSelected + 1, true);
                else
                    m_list.setSelectedIndex(newSelected - 1);
            }
            else
            {
                if (newSelected <= 0)
                    m_list.setSelectedIndex(1);
                else
                    m_list.setSelectedIndex(newSelected - 1, true);
            }
        }

        else if (oldSelected != newSelected && !m_searchingModel.isGroupScreen())
        {
            startSearch(m_bSendEvent, true);
        }
    }

    /**
     * Rebuilds the action buttons after the selection or the page changed.
     */
    private void updateMenuCommands()
    {
        beforeMenuShow();
    }

    /**
     * Rebuilds the action buttons from the selected item, its section and the page.
     * @return true if any action button was added
     */
    protected boolean beforeMenuShow()
    {
        // Only the last addCommandsFromMenuVector call decides the result, so page actions, when
        // present, override what the item and section gave.
        boolean result = false;
        // reset commands.
        removeAllSubCommands();
        boolean bShouldAddSeparator = false;

        Object selectedItem = this.getSelectedItem();

        // must have a valid search result
        if ((null != m_searchReceivedResponsePage) &&
            (null != m_searchReceivedResponsePage.getPage()))
        {
            SearchPage page = m_searchReceivedResponsePage.getPage();
            // add actions of selected item
            if (selectedItem != null && !(selectedItem instanceof SearchGroup) && !(selectedItem instanceof SearchItemTypeSeparator))
            {
                SearchItem item = (SearchItem)selectedItem;
                // add the item's actions
                if (null != item.m_MenuActions && 0 < item.m_MenuActions.size())
                {
                    if (bShouldAddSeparator)
                        addMenuSeparatorIfNeeded();

                    bShouldAddSeparator = true;
                }

                // Location rows do not show their own actions as buttons; only section and page
                // actions apply to them.
                if (!(item instanceof SearchItemTypeLocation))
                    addCommandsFromMenuVector(this, item.m_MenuActions);
                // go to section and look for section default commands
                SearchSection section = m_searchingModel.getSectionOfIndex(m_list.getSelectedIndex());
                if (section != null)
                {
                    if (null != section.m_DefaultMenuActions && 0 < section.m_DefaultMenuActions.size() && bShouldAddSeparator)
                    {
                        addMenuSeparatorIfNeeded();
                    }
                    result = addCommandsFromMenuVector(this, section.m_DefaultMenuActions);

                }

            }

            // add page actions next
            if (page.m_MenuActions != null)
            {
                result = this.addCommandsFromMenuVector(this, page.m_MenuActions);
            }
        }

        return result;
    }

    private void removeAllSubCommands()
    {
        this.m_compHeaderToggle.removeAll();
    }

    /**
     * Turns server menu actions into SearchCommand buttons in the toggle row. Keys 5 and 8 are
     * dropped first; each remaining command gets id m_Key + 1006, but only keys outside 0, 1, 6,
     * 7, 15, 18, 19 and 20 become buttons, with their action attached. Their action's
     * m_displayName is replaced by the template filter name. One or two buttons share the width;
     * three or more show the first plus the filter button, and the rest go to m_menuCommands.
     */
    public boolean addCommandsFromMenuVector(AScreen currentScreen, Vector menuActionsVector)
    {
        Vector btns;
        CTemplateResource CTemplate = IncaResourceManager.getInstance().getCTemplates();

        btns =  new Vector();

        for (int i = 0; ((menuActionsVector != null) && (i < menuActionsVector.size())); i++)
        {
            SearchMenuAction menuAction = (SearchMenuAction) menuActionsVector.elementAt(i);
            if (5 == menuAction.m_Key || 8 == menuAction.m_Key)
                continue;

            SearchCommand cmd;
            // Is this a search item?
            if (null != menuAction.m_searchItem)
            {
                if (menuAction.m_searchItem instanceof SearchItemTypeMultiSelection)
                {
                }
                cmd = new SearchCommand(menuAction.m_displayName, menuAction.m_Key + 1006);
            }
            else
            {
                cmd = new SearchCommand(menuAction.m_displayName, menuAction.m_Key + 1006);
            }

            if (menuAction.m_Key != 0 && 6 != menuAction.m_Key && 7 != menuAction.m_Key && 1 != menuAction.m_Key
                && 18 != menuAction.m_Key && 19 != menuAction.m_Key && 20 != menuAction.m_Key
                && 15 != menuAction.m_Key)
            {
                cmd.m_searchMenuAction = menuAction;
                if(CTemplate != null)
                {
                    cmd.m_searchMenuAction.m_displayName = CTemplate.getFilterName(cmd.m_searchMenuAction.m_displayName);
                }
                btns.addElement(cmd);
            }

        } // for menu commands
        // The overflow list is rebuilt by each call, so only the last call's extra commands reach
        // the filter menu.
        m_menuCommands.removeAllElements();

        boolean result;
        if (btns.size() > 0) {
            result = true;
        } else {
            result = false;
        }

        // The row is attached only when it holds buttons, and detached when this call produced
        // none.
        if (btns.size() == 0 && this.m_compHeaderToggle.getParent() != null)
            this.m_compHeaderToggle.getParent().removeComponent(this.m_compHeaderToggle);

        if (btns.size() > 0 && this.m_compHeaderToggle.getParent() == null)
            this.m_subTitleContainer.addComponent(BorderLayout.SOUTH, this.m_compHeaderToggle);


        if (btns.size() < 3)
        {
            int size = btns.size();
            for(int i = 0; i < size; i++)
            {
                Command cmd = (Command)(btns.elementAt(i));
                ExTouchButton btn = new ExTouchButton(cmd, this, "SearchHeaderSubActionBtn");
                btn.setText(Component.BOTTOM, cmd.getCommandName(), Component.LEFT);
                Style s = btn.getStyle();
                // Width per button is the screen width split evenly, minus both side margins once
                // per button up to two. For example, width 480 with margins 5 and 5 gives 470 for
                // one button and 220 for each of two.
                btn.setPreferredW(getWidth() / size  - (Math.min(size, 2) * (s.getMargin(Component.RIGHT) + s.getMargin(Component.LEFT))));
                this.m_compHeaderToggle.addComponent(btn);
            }
        }
        else
        {
            // show the first action and a filters button for the rest
            Command cmd = (Command)(btns.elementAt(0));
            ExTouchButton btn = new ExTouchButton(cmd, this, "SearchHeaderSubActionBtn");
            btn.setText(Component.BOTTOM, cmd.getCommandName(), Component.LEFT);
            Style s = btn.getStyle();
            // The first action and the filter button each take half the width minus twice the side
            // margins; width 480 with margins 5 and 5 gives 220 each.
            btn.setPreferredW(getWidth() / 2  - ((s.getMargin(Component.RIGHT) + s.getMargin(Component.LEFT)) * 2));
            this.m_compHeaderToggle.addComponent(btn);

            // The filter label key is the page id plus "_filters_btn_text"; when the lookup
            // returns the key unchanged, the label set in createCommandPane stays.
            String filterName = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_currentPageId + "_filters_btn_text");
            if (filterName != null && !filterName.equals(m_currentPageId + "_filters_btn_text"))
                m_btnFilter.setText(Component.BOTTOM, filterName, Component.LEFT);
            m_btnFilter.setPreferredW(getWidth() / 2  - ((s.getMargin(Component.RIGHT) + s.getMargin(Component.LEFT)) * 2));
            this.m_compHeaderToggle.addComponent(m_btnFilter);

            for(int i = 1; i < btns.size(); i++)
            {
                m_menuCommands.addElement(btns.elementAt(i));
            }
        }

        return result;
    }

    /**
     * Adds a separator only after at least one command and when the last command's id is not 1001,
     * so separators never lead and are not repeated by this method.
     */
    private void addMenuSeparatorIfNeeded()
    {
        if (getCommandCount() > 0 && 1001 != getCommand(getCommandCount() - 1).getId())
        {
            addCommand(SEPERATOR_COMMAND);
        }
    }

    /**
     * Opens the selected row. When processItemAction or a prefetched screen handles it, null is
     * returned. Otherwise a group event, or an item event, is sent from a new screen, and that
     * screen is returned for callers to keep as m_nextScreen.
     */
    public SearchScreen listFinished()
    {
        SearchScreen screen = null;

        Object selectedItem = getSelectedItem();

        if (processItemAction(selectedItem) || processPrefetchedScreens(selectedItem))
        {
            // Do nothing...
        }
        else
        {
            SearchEvent searchEvent = null;
            if (selectedItem instanceof SearchGroup)
            {
                // If a group then all we want is just to search in that group
                searchEvent = new SearchEvent((SearchGroup)selectedItem);
            }
            else if (selectedItem instanceof SearchItem)
            {
                searchEvent = new SearchEvent((SearchItem)selectedItem);// The logic will handle this when response returned
            }

            screen = sendSearchRequestFromNewScreen(searchEvent);
        }

        return screen;
    }

    /**
     * Opens the child screen for an event, using what was prefetched for its id first. A cached
     * message or redirection is replayed here and no child is made. Otherwise a child is created
     * with this screen's location, bounding box and audit parameters; it fetches unless a cached
     * page exists on a group screen, in which case it is shown at once. Returns null, and does
     * nothing, while an existing child is still fetching.
     */
    private SearchScreen sendSearchRequestFromNewScreen(SearchEvent searchEvent)
    {
        SearchResponsePage page;
        SearchScreen screen = null;
        if (m_nextScreen == null || !m_nextScreen.m_logic.m_bDataIsFetching)
        {
            SearchResponseMessage message = (SearchResponseMessage) m_prefetchedMessagesHashtable.get(searchEvent.m_ID);
            if (message != null)
            {
                m_bSendNewRequest = true;
                messageReceived (message);
                UserActionAuditHandler.addSearchCategoryClickAuditReport(message.m_groupIDNew);
            }
            else
            {
                SearchResponseRedirection redirection = (SearchResponseRedirection)m_prefetchedRedirectionsHashtable.get(searchEvent.m_ID);
                if (redirection != null)
                {
                    m_bSendNewRequest = true;
                    redirectionReceived (redirection);
                    UserActionAuditHandler.addSearchCategoryClickAuditReport(redirection.m_groupID);
                }
                else
                {
                    page = (SearchResponsePage) m_prefetchedPagesHashtable.get(searchEvent.m_ID);
                    boolean pageIsCached = false;
                    if (page != null)
                    {
                        pageIsCached = true;
                    }
                    m_nextScreen = createNextScreen(searchEvent);
                    m_nextScreen.setLocationForSearch(this.m_locationForSearch);
                    m_nextScreen.setBoundingBoxAndCountryCode(m_mapBBox, m_countryCode);
                    m_nextScreen.setAuditParamsHash(this.m_auditParamsHash);

                    // A group screen with a cached page skips the fetch and the animation, since
                    // the child already has its page.
                    if (!m_searchingModel.isGroupScreen() || !pageIsCached)
                    {
                        startSearchingAnimation(); // start animation... just before we want data.

                        m_nextScreen.startSearch(true, false);
                    }

                    if (m_searchingModel.isGroupScreen())
                    {
                        // Impressions seen so far are reported before leaving, and the child
                        // inherits the sent set so its own report does not repeat them.
                        m_searchScreenController.sendImpressionsReport(m_list.getLowestViewedItemIndex(), m_list.getHighestViewedItemIndex());
                        //to prevent the case in which an item was sent to audit but was seen as scrolling, sending it again with diff params
                        m_nextScreen.m_searchScreenController.mergeSentImpressionsReports(m_searchScreenController.getSentImpressionsHashtable());
                        if (pageIsCached)
                        {
                            m_nextScreen.show();
                            // Passing type 1 makes setNewScreenAttributes refresh the subtitle
                            // even when the child already has one.
                            m_nextScreen.setNewScreenAttributes(page.m_Page, 1);

                            UserActionAuditHandler.addSearchCategoryClickAuditReport(((SearchGroup) page.m_Page.m_Groups.elementAt(0)).m_ID);
                        }
                    }

                    screen = m_nextScreen;
                }
            }
        }

        return screen;
    }

    /**
     * Copies header fields from a page and rebuilds the header without reloading from the received
     * page. The subtitle changes only when it is empty or the type is 1; it then gets the capped
     * count in front, or is cleared when the count is 0. A page that does not ask for a count
     * gives its subtitle unchanged.
     */
    private void setNewScreenAttributes(SearchPage page, int type)
    {
        this.m_txtHeaderTemplate = page.m_headerTemplate;
        this.m_headerIcon = page.m_Icon;
        this.m_txtHeaderTip = page.m_headerTip;
        if ((this.m_txtHeaderSubTitle == null || this.m_txtHeaderSubTitle.trim().length() <= 0) || (1 == type))
        {
            if(page.m_showNumberOfResults)
            {
                // get the number of results
                int itemCount = m_searchingModel.getItemsCountWithoutActionsAndSeparators();

                if (itemCount == 0)
                {
                    this.m_txtHeaderSubTitle = "";
                }
                else
                {
                    String strCount = "";
                    if (itemCount > 15)
                    {
                        strCount += "15+";
                    }
                    else
                    {
                        strCount += Integer.toString(itemCount);
                    }

                    this.m_txtHeaderSubTitle = strCount + " " + page.m_subTitle;
                }
            }
            else
            {
                this.m_txtHeaderSubTitle = page.m_subTitle;
            }
        }

        this.m_headerTemplateName = page.m_headerTemplate;
        // A missing or empty template yields null, which makes updateHeaderComponents use the
        // layout without a template.
        this.m_headerTemplate = createTemplateComponent(page.m_headerTemplate);
        updateHeaderComponents(false);
    }

    /**
     * Queries again on this screen with the last finished text and the given event, as a new
     * search that starts from index 0.
     */
    private void sendSearchRequestFromSameScreen(SearchEvent searchEvent)
    {
        m_searchEvent = searchEvent;
        m_strNewSearchRequest = m_strCurrentSearchRequest;

        if (m_cellRenderer != null)
            m_cellRenderer.reset();

        startSearch(true, false);
    }


    /**
     * For a group row, looks for a prefetched screen whose page id matches the group id, ignoring
     * case. The first match decides: if its page is complete and not marked for a new request, the
     * page goes to screen 553 with the search text and event, that screen is shown and true is
     * returned. Any other case returns false, so a normal request follows.
     */
    boolean processPrefetchedScreens(Object selectedItem)
    {
        if (selectedItem instanceof SearchGroup)
        {
            SearchGroup selectedGroup = (SearchGroup)selectedItem;

            for(int i = 0; i < m_prefetchedScreens.size(); i++)
            {
                SearchScreen prefetchedScreen = (SearchScreen)m_prefetchedScreens.elementAt(i);
                if (prefetchedScreen.m_prefetchPageId.equalsIgnoreCase(selectedGroup.m_ID))
                {
                    if (prefetchedScreen.m_bSendNewRequest || prefetchedScreen.m_searchReceivedResponsePage == null)
                    {
                        return false;
                    }
                    else
                    {
                        SearchResponsePage nextPage = new SearchResponsePage(prefetchedScreen.m_searchReceivedResponsePage.getPage());
                        if (nextPage !=null)
                        {
                            SearchScreen nextScreen = ((SearchScreen)this.m_app.getScreen(553));
                            nextScreen.setSearchScreenType(this.m_strSearchType);
                            nextScreen.setPage(nextPage);
                            nextScreen.m_strCurrentSearchRequest = prefetchedScreen.m_strCurrentSearchRequest;
                            nextScreen.m_strNewSearchRequest = prefetchedScreen.m_strNewSearchRequest;
                            nextScreen.m_searchEvent = prefetchedScreen.m_searchEvent;
                            nextScreen.show();
                            return true;
                        }
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Handles items that need no request from this screen, by m_NextStep. Step 4 opens the pop-up
     * for m_Type (2 or 7 text box by style, 5 multi-select, 9 template); steps 3, 6 and 7 end the
     * flow on the item's location; step 2 shows the current page's locations on the results map.
     * Those steps return true, even when the type matched no case; all others return false.
     */
    private boolean processItemAction (Object selectedItem)
    {
        if (selectedItem instanceof SearchItem)
        {
            SearchItem searchItem = (SearchItem)selectedItem;

            // List item waits for user input
            if (4 == searchItem.m_NextStep)
            {
                switch (searchItem.m_Type)
                {
                    case 2:
                    case 7:
                        SearchItemTypeTextBox searchTextBox = (SearchItemTypeTextBox)searchItem;
                        if (searchTextBox.m_textBoxStyle == SearchItemTypeTextBox.TEXTBOX_TYPE_TEXTFIELD)
                            showInputBox((SearchItemTypeTextBox)searchItem); // popup input box
                        else if (searchTextBox.m_textBoxStyle == SearchItemTypeTextBox.TEXTBOX_TYPE_HOUSE_NUMBER)
                            showStreetInputBox((SearchItemTypeLocationTextBox)searchItem);
                        break;

                    case 5:
                        showSelectionBox((SearchItemTypeMultiSelection)searchItem, 0, 0);
                        break;

                    case 9:
                        m_ShowNoResultsForSearchWidget = false;
                        showPopUpAsTemplateScreen(searchItem);
                        break;

                    default:
                        break;
                }

                return true;

            }
            else if (3 == searchItem.m_NextStep || 6 == searchItem.m_NextStep || 7 == searchItem.m_NextStep)
            {
                // list item that define location
                sendAuditRequest(1, searchItem.m_Location);
                searchFlowFinished(searchItem, null);

                return true;
            }
            else if (2 == searchItem.m_NextStep)
            {
                Location anchorLocation = m_app.getMapCenter();

                SearchResultsOnMapScreen resultsMapScreen = (SearchResultsOnMapScreen)m_app.getScreen(544);
                Vector locations = m_searchResponsePage.getLocations();
                // Text forced from outside wins over the last search text as the map screen's
                // title.
                resultsMapScreen.show(anchorLocation, null == m_txtHeaderExternally ? m_strCurrentSearchRequest : m_txtHeaderExternally, locations, (byte) 2);
                return true;
            }
        }
        return false;
    }

    /**
     * show a static template from resources folder
     * @param searchItem
     */
    private void showPopUpAsTemplateScreen (SearchItem searchItem)
    {
        // check if this an edit filter type and show custom screen
        SearchItemTypeTextEditFilter searchItemTypeEditFilter = (SearchItemTypeTextEditFilter)searchItem;
        String binTemplatePath = searchItemTypeEditFilter.m_fileName;
        // The template is used only when the item names one and its .bin file exists among the
        // resources; otherwise the edit-filter pop-up is shown.
        if (null != binTemplatePath && binTemplatePath.length() > 0
            && null != ResourceFiles.getFile(binTemplatePath + ".bin", 0))
        {
            m_searchItemToProcess = searchItemTypeEditFilter;

            Location  loc = new Location(true);
            loc.setTemplateName(binTemplatePath);

            // build off what we got from searchItemTypeEditFilter to generate a location
            int count = searchItemTypeEditFilter.m_Options.size();
            for (int i=0; i < count; i++)
            {
                String currKey = ((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Title;
                String currVal = ((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Value;
                loc.m_locationParamsHash.put(currKey, currVal);
            }
            // resolution state - it is already resolved.
            loc.m_isResolved = true;

            ((LocationDetailsScreen)m_app.getScreen(540)).show(loc, null, this);

        }
        else
        {
            // not template - show the edit filter screen.
            showTextEditFilterBox((SearchItemTypeTextEditFilter)searchItem);
        }
    }

    /**
     * Sends the search built from the user inputs (in panel/form) from a new screen.
     * @param hash the edit components bound by their keys
     */
    public void submitSearchForm (Hashtable hash)
    {
        SearchEvent event = createTextFieldsSearchEvent(hash);
        sendSearchRequestFromNewScreen(event);
        // Relies on m_nextScreen being set by the call above, and marks the child so it uses the
        // filter screen type.
        m_nextScreen.setSearchScreenType("ContentPortalFilter");

        // The parent's loading marker and pending flag are cleared, since the parent is no longer
        // waiting on this screen.
        if (m_parentScreen != null)
        {
            if (m_parentScreen.selectedItemSearchGroup != null)
                m_parentScreen.selectedItemSearchGroup.isInLoad = false;
            m_parentScreen.isCancelSet = false;
            m_parentScreen.addMenuCommands();
        }
    }

    /**
     * create search event from user inputs (in panel/form)
     * @param editComponentsBindKeysHash the edit components bound by their keys
     * @return the search event, or null if there is no edit filter item to process
     */
    private SearchEvent createTextFieldsSearchEvent (Hashtable editComponentsBindKeysHash)
    {
        SearchEvent event;
        if (m_searchItemToProcess != null && m_searchItemToProcess instanceof SearchItemTypeTextEditFilter)
        {
            // The typed values are written into the options of the item built here from
            // m_searchItemToProcess; options with no bound component keep their value, and check
            // boxes give "true" or "false".
            SearchItemTypeTextEditFilter searchItemTypeTextEditFilter = new SearchItemTypeTextEditFilter((SearchItemTypeTextEditFilter)m_searchItemToProcess);

            // edit filter
            for (int j = 0; j < searchItemTypeTextEditFilter.m_Options.size(); j++)
            {
                // get the key
                String keyVal = ((TextEditFilterOption)searchItemTypeTextEditFilter.m_Options.elementAt(j)).m_Title;
                // if we got this key in components send text to option value
                if (editComponentsBindKeysHash.containsKey(keyVal) == true)
                {
                    Object tmpObj = editComponentsBindKeysHash.get(keyVal);
                    if (tmpObj instanceof TMTextField)
                    {
                        TMTextField textField = (TMTextField)tmpObj;
                        ((TextEditFilterOption)searchItemTypeTextEditFilter.m_Options.elementAt(j)).m_Value = textField.getText();
                    }
                    else if (tmpObj instanceof CheckBoxTouch)
                    {
                        CheckBoxTouch checkBoxTouch = (CheckBoxTouch)tmpObj;
                        ((TextEditFilterOption)searchItemTypeTextEditFilter.m_Options.elementAt(j)).m_Value = checkBoxTouch.isChecked() ? "true" : "false";
                    }
                }
            }

            event = new SearchEvent(searchItemTypeTextEditFilter);
        }
        else
        {
            event = null;
        }

        return event;

    }


    /**
     * Return the selected Item object.
     * @return the selected Item object
     */
    protected Object getSelectedItem()
    {
        return m_searchingModel.getItemAt(m_list.getSelectedIndex());

    }

    protected void removeAllItemsFromModel()
    {
        m_searchingModel.removeAll();
    }

    // this call bring the new screen only (no search)
    protected SearchScreen createNextScreen(SearchEvent searchEvent)
    {
        // The screen comes from the application by id 553 and is set up below with this screen's
        // stack flag and screen type.
        SearchScreen next = (SearchScreen)m_app.getScreen(553);
        next.m_pushResultsToSearchStack = m_pushResultsToSearchStack ;
        next.setSearchScreenType(this.m_strSearchType);

        // Without a cached page the child gets this screen's page, so initFromPage can cut out the
        // selected group; with one it gets the cached page and its search text as the finished
        // request.
        if (!m_searchingModel.isGroupScreen() || m_prefetchedPagesHashtable.get(searchEvent.m_ID) == null)
        {
            // set the relevant subtext, text title
            next.initFromPage("", "", null, getMainText(), searchEvent, m_searchResponsePage);
        }
        else
        {
            SearchResponsePage searchReponsePage = (SearchResponsePage)m_prefetchedPagesHashtable.get(searchEvent.m_ID);
            next.initFromPrefetchedPage(searchReponsePage.m_Page.m_Title, searchReponsePage.m_Page.m_subTitle, getMainText(), searchEvent, searchReponsePage);
            next.m_strCurrentSearchRequest = searchReponsePage.m_Page.m_SearchText;
        }
        // Read by dataFinished to stop this screen's animation, by sendAuditRequest for group
        // details, and by submitSearchForm to clear the pending state.
        next.m_parentScreen = this; // to initialize pointer for parent.

        return next;
    }


    /**
     * Any pending request is cancelled first, then the item is remembered for submitUserInput and
     * the text pop-up is shown.
     */
    private void showInputBox(SearchItemTypeTextBox selectedItem)
    {
        cancelCurrentRequest();
        m_searchItemToProcess = selectedItem;
        m_popUpScreen = new UserInputPopUpComponent(4, selectedItem, this);
        this.setPopup(m_popUpScreen);
    }

    private void showTextEditFilterBox(SearchItemTypeTextEditFilter selectedItem)
    {
        m_searchItemToProcess = selectedItem;
        m_popUpScreen = new UserInputPopUpComponent(1, selectedItem, this);
        this.setPopup(m_popUpScreen);

        Component firstComp = m_popUpScreen.getFocusComonentForPopUpScreen();
        Component lastComp = m_popUpScreen.getFocusComonentForPopUpScreen_Last();
        Component searchComp = m_popUpScreen.getFocusComonentForPopUpScreen_search();

        // cycle the focus between the fields and the search component
        if (firstComp != null && lastComp != null && searchComp != null)
        {
            firstComp.setNextFocusUp(searchComp);
            lastComp.setNextFocusDown(searchComp);
            searchComp.setNextFocusDown(firstComp);
            searchComp.setNextFocusUp(lastComp);

            setFocused(firstComp);
        }

    }

    private void showStreetInputBox (SearchItemTypeLocationTextBox textBoxItem)
    {
        m_searchItemToProcess = textBoxItem;
        m_popUpScreen = new UserInputPopUpComponent(2, textBoxItem, this);
        this.setPopup(m_popUpScreen);
        // Unlike showInputBox, the pending request is cancelled after the pop-up is set.
        cancelCurrentRequest();
    }


    /**
     * A null item reuses m_searchItemToProcess, otherwise the item is remembered; the position
     * arguments are not used.
     */
    private void showSelectionBox(SearchItemTypeMultiSelection searchItemSelection, int posX, int posY)
    {
        if (searchItemSelection == null)
            searchItemSelection = (SearchItemTypeMultiSelection)m_searchItemToProcess;
        else
            m_searchItemToProcess = searchItemSelection;
        m_popUpScreen = new UserInputPopUpComponent(3, searchItemSelection, this);
        this.setPopup(m_popUpScreen);
    }

    /**
     * Ends the search on a chosen location and routes to the screen that shows it. The location
     * comes from the redirection (destinations 0, 1, 4 and 5 use its destination location, 2 the
     * first advertised location) or from the item. It is marked resolved, audited and made the map
     * target; the child and pop-up are dropped. A registered external flow listener receives the
     * location instead of any navigation.
     */
    private void searchFlowFinished(SearchItem searchItem, SearchResponseRedirection redirection)
    {
        // ensure search stack being removed
        m_app.m_bSearchStackFinished = true;


        Location loc = null;

        if (redirection != null)
        {
            byte redirectionDestination = redirection.m_ScreenDestination;
            switch (redirectionDestination)
            {
                case 0:
                case 1:
                case 4:
                case 5:
                    loc = redirection.m_DestinationLocation;
                    break;
                case 2:
                    loc = redirection.m_advertiseData.m_relevantLocationsList[0];
                    break;
                default:
                    break;
            }
        }
        else
            loc = searchItem.m_Location;

        // Assumes a location was found; a redirection destination outside the listed cases leaves
        // it null.
        loc.m_isResolved = true;

        // audit that there is a transfer to location details.
        LocationAuditHandler.addSearchScreenItemClickAudit(loc);
        m_app.setMapParams(new MapParams(loc, (byte) 1, true), true);
        // remove temp references
        m_nextScreen = null;
        dismissPopUpScreen();
        this.m_popUpScreen = null;

        if (m_app.getSearchFlowListener() != null)
        {
            // this is a case where we operate from another application.
            m_app.getSearchFlowListener().SearchFlowFinished(loc);
        }
        else
        {
            // An item location with NXT_S equal to "1" ends here, leaving the current screen stack
            // as it is.
            if ((redirection == null) && loc.m_locationParamsHash.containsKey("NXT_S") && (((String)loc.m_locationParamsHash.get("NXT_S")).equals("1")))
            {
                return; // no next screen -- we are here!
            }
            else if ((null != searchItem && 7 == searchItem.m_NextStep) || (redirection != null && redirection.m_ScreenDestination == 4))
            {
                showVoucherScreen(loc);
            }

            else if ((null != searchItem && 6 == searchItem.m_NextStep) || (redirection != null && redirection.m_ScreenDestination == 1))
            {
                showLocationDetails(loc);
            }
            else if ((null != searchItem && 9 == searchItem.m_NextStep) || (redirection != null && redirection.m_ScreenDestination == 5))
            {
                showInApp(loc);
            }

            else if ((null != redirection) && (redirection.m_ScreenDestination == 2))
            {
                showAdvertiseDetails(redirection.m_advertiseData);
            }
            else
            {

                // Any other case, redirection destination 0 included, makes the location the best
                // current location, clears the screen stack and shows it on the main map screen.
                m_app.m_locationRepository.setBestCurrentLocation(loc, /*isGPS*/false, !m_app.m_navigationIsActive);

                // remove all other screens, and switch
                ScreenManager.popAll();
                MainScreen mainScreen = ((MainScreen)(m_app.getScreen(501)));
                mainScreen.show(loc);
            }
        }

    }

    /**
     * Opens the web screen (id 599) titled with the location name at the location's URL.
     */
    private void showInApp(Location loc) {

        WebControlScreen screen = (WebControlScreen) m_app.getScreen(599);
        String title = loc.getName();
        screen.show(title, loc.getURL());
    }

    /****************************************
     *
     * Generic Screen
     *
     ****************************************/
    @Override
    public void onShowScreen()
    {
        m_list.resetViewedItemsIndexes();
        boolean repaintNeeded = false;
        if (selectedItemSearchGroup != null)
        {
            selectedItemSearchGroup.isInLoad = false;
            repaintNeeded = true;
        }

        if (isCancelSet)
        {

            if (selectedItemSearchGroup != null)
                selectedItemSearchGroup.isInLoad = false;

            isCancelSet = false;
            addMenuCommands();
            repaintNeeded = true;
        }

        if (repaintNeeded)
        {
            repaint();
        }

        m_bShowScreenOnResponse = false;

        updateHeaderComponents(true);
        // sync with parent model, as external factors (like Poi layer) can update
        m_searchingModel.syncWithParentModel();


        // items may have been removed from the model, so keep the selected index in range
        int modelSize = m_searchingModel.getSize();
        if (modelSize > 0 && (m_searchingModel.getSelectedIndex() < 0 || m_searchingModel.getSelectedIndex() >= modelSize))
            m_searchingModel.setSelectedIndex(0);

        super.onShowScreen();
    }

    @Override
    public byte getBannerAdvertiseScreenType() {
        // Reports type 0 once a banner has been shown on this screen and type 2 before that.
        return (m_advertiseBannerDisplayed ? (byte) 0 : (byte) 2);
    }

    @Override
    protected void showBanner(Banner banner)
    {
        super.showBanner(banner);
        m_advertiseBannerDisplayed = true;
    }



    @Override
    public void onPush()
    {
        // Child screens inherit the flag from their parent, so a whole chain is either on the
        // application's search stack or off it.
        if(m_pushResultsToSearchStack) {
            m_app.pushToSearchStack(this);
        }
        super.onPush();
    }

    @Override
    public void onPop()
    {
        // Fetches here and in the child are stopped before the screen leaves the stack, and the
        // search bar is detached so later finish calls no longer reach it.
        stopNextScreenSearch();
        stopSearch();


        m_app.popFromSearchStack(this);
        this.m_searchBarComponent = null;
        super.onPop();
    }


    /**
     * When the text no longer matches the finished request during a fetch and no pop-up is open,
     * the fetch is ended through dataFinished. The old request text is put back afterwards,
     * because dataFinished overwrites it with getMainText. The type and index arguments are not
     * used.
     */
    @Override
    public void dataChanged(int type, int index)
    {
        if (null == m_popUpScreen && !getMainText().equals(m_strCurrentSearchRequest) && m_logic.m_bDataIsFetching)
        {
            String oldSearchRequest = m_strCurrentSearchRequest;
            dataFinished();
            m_strCurrentSearchRequest = oldSearchRequest;
        }
    }

    /**
     * Reads the search text of the current page, or the header label when no page exists yet.
     */
    protected String getMainText()
    {
        String txt;
        if (m_searchResponsePage != null)
            txt = m_searchResponsePage.getPage().m_SearchText;
        else
            txt = m_headerTitle.getText();

        return txt;
    }

    /**
     * A message for display method 0 is shown when this screen is visible or about to be shown.
     * Otherwise, on a group screen it becomes the tip of the matching group, with flag bit 0x10
     * set; in any other case it is dropped.
     */
    private void messageReceived(SearchResponseMessage messageResponse)
    {
        if ((isVisible() || m_bShowScreenOnResponse) && (0 == messageResponse.m_displayMethod))
        {
            this.showMessage(messageResponse);
        }
        else if (m_searchingModel.isGroupScreen())
        {
            SearchGroup searchGroup = m_searchingModel.getGroupById(messageResponse.m_groupID);
            if (null != searchGroup)
            {
                searchGroup.m_Tip = messageResponse.m_Message;
                searchGroup.m_Flags |= 0x10;
            }
        }
    }

    /**
     * A message naming an existing .bin template opens it on the details screen, with this screen
     * as listener; any other message appears as an error dialog.
     */
    private void showMessage(SearchResponseMessage messageResponse)
    {
        // show the message template if it exists, otherwise an alert
        if (messageResponse.m_xmlName != null && (messageResponse.m_xmlName.length() > 0) && null != ResourceFiles.getFile(messageResponse.m_xmlName + ".bin", 0))
        {
            Location  loc = new Location(true);
            loc.setTemplateName(messageResponse.m_xmlName);

            ((LocationDetailsScreen)m_app.getScreen(540)).show(loc, null, this);
        }
        else
        {
            showErrorDialog(messageResponse.m_Message);
        }
    }

    /**
     * While a fetch is still streaming the item is kept for dataFinished; otherwise it is handled
     * at once through processItemAction.
     */
    protected void processItemReceived(SearchResponseProcessItem processItemResponse)
    {
        // make sure we are not currently loading.
        if (m_logic.m_bDataIsFetching && !m_logic.m_bEndOfResponseReceieved)
        {
            m_processItemResponse = processItemResponse;
            return; // handled in dataFinished.
        }
        else
        {
            processItemAction(processItemResponse.m_searchItem);
        }
    }


    /**
     * Type 3 and the cleared show flag stop dataFinished and later responses from bringing this
     * screen up before the flow moves to the redirection target.
     */
    private void redirectionReceived(SearchResponseRedirection redirectionResponse)
    {
        m_bCurrentResponseType = 3;
        // need to stop fetching, as redirection is the end of stream
        m_bShowScreenOnResponse = false;
        dataFinished();
        // Redirections started from the search widget are not audited here.
        if(!this.isOpenedFromSearchWidget() && redirectionResponse.m_DestinationLocation != null)
            sendAuditRequest(1, redirectionResponse.m_DestinationLocation);

        searchFlowFinished(null, redirectionResponse);

    }

    /**
     * Keeps a copy of the current page with only a copy of its first group, which is all
     * updateSearchingModel merges into and command 1023 restores.
     */
    private void saveResponsePage()
    {
        m_oldResponsePage = copyResultResponsePage(m_searchResponsePage);

        SearchPage savedPage = m_oldResponsePage.getPage();

        if (savedPage.m_Groups != null)
        {
            if (savedPage.m_Groups.size() > 0)
            {
                SearchGroup savedGroup = SearchGroup.copy((SearchGroup)(savedPage.m_Groups.elementAt(0)));
                savedPage.m_Groups.removeAllElements();
                savedPage.m_Groups.addElement(savedGroup);
            }
            else
                savedPage.m_Groups.removeAllElements();

        }
    }


    /**
     * The saved copy becomes both the current and the received page; nothing changes when no copy
     * exists.
     */
    private void restoreSavedResponse()
    {
        if (m_oldResponsePage != null)
        {
            m_searchReceivedResponsePage = m_searchResponsePage = m_oldResponsePage;
        }
    }

    protected void clearSavedResponse()
    {
        m_oldResponsePage = null;
    }




    // called from the popup
    @Override
    public void submitUserInput(Command cmd, Vector options)
    {
        if (m_nextScreen != null && m_nextScreen.m_logic.m_bDataIsFetching)
        {
            return; // nextScreen is fetching data - so we are bounded to that search request and not any other.
        }
        // will always use the internal item (selected item in form)
        SearchItem selectedItem = null;
        if (null != m_searchItemToProcess)
            selectedItem = m_searchItemToProcess;
        else
            selectedItem =  (SearchItem) this.getSelectedItem();

        SearchEvent event;
        if (5 == selectedItem.m_Type ||
                9 == selectedItem.m_Type)
        {
            event = m_popUpScreen.createSearchEvent(cmd);

            if (9 == selectedItem.m_Type)
            {
                // call next screen
                m_nextScreen = sendSearchRequestFromNewScreen(event);
                m_nextScreen.setSearchScreenType("ContentPortalFilter");
            }
            else
            {
                // Continue on this screen
                m_nextScreen = this;

                m_nextScreen.m_strNewSearchRequest = m_nextScreen.m_strCurrentSearchRequest;
                m_nextScreen.m_searchEvent = event;
            }
        }
        else if (2 == selectedItem.m_Type || 7 == selectedItem.m_Type)
        {
            SearchItemTypeTextBox searchTextBox = (SearchItemTypeTextBox)selectedItem;
            event = m_popUpScreen.createSearchEvent(cmd);
            if (searchTextBox.m_textBoxStyle == SearchItemTypeTextBox.TEXTBOX_TYPE_TEXTFIELD)
            {
                m_searchEvent = event;
                m_nextScreen = this;
                m_nextScreen.m_strNewSearchRequest = ""; // Since the user input inside the event preference will be taken - not the main search text
            }
            else if (searchTextBox.m_textBoxStyle == SearchItemTypeTextBox.TEXTBOX_TYPE_HOUSE_NUMBER)
            {
                m_nextScreen = createNextScreen(event);
                // The child's logic reports to this screen, so its results arrive in this screen's
                // onResponse.
                m_nextScreen.setSearchListener(this);
                dismissPopUpScreen();
            }

        }


        // The animation runs here only when another screen does the fetch; same-screen fetches
        // start it inside startSearch.
        if (this != m_nextScreen)
        {
            startSearchingAnimation();
        }

        m_nextScreen.startSearch(true, false);

    }

    /**
     * Starts a search with no event.
     */
    public void startSearch()
    {
        startSearch(null);
    }

    /**
     * Shared setup for a fresh fetch: drops the deferred process item, stops prefetched screens,
     * takes the current text, starts the animation, merges audit parameters and reports and resets
     * the viewed-row tracking.
     */
    private void prepareForSearch()
    {
        m_processItemResponse = null;

        stopPrefetch();

        m_strNewSearchRequest = getMainText();
        startSearchingAnimation();
        setAuditParams();

        m_searchScreenController.sendImpressionsReport(m_list.getLowestViewedItemIndex(), m_list.getHighestViewedItemIndex());
        m_searchScreenController.clearImpressionsHashtable();
        m_list.resetViewedItemsIndexes();

    }

    /**
     * Fetches 15 rows from m_startIndex, near the chosen location when one is set and within the
     * map box otherwise; setLocationForSearch already narrowed m_mapBBox to that point.
     */
    public void startSearch(SearchEvent event)
    {
        prepareForSearch();
        int maxRows = 15;
        if (m_locationForSearch != null)
        {
            m_logic.startFetchDataForLocation(m_locationForSearch, m_strNewSearchRequest, m_startIndex, maxRows, event,
                    m_searchResponsePage, (byte) 2, m_mapBBox, m_countryCode);
        }
        else
        {
            m_logic.startFetchData(m_strNewSearchRequest, m_startIndex, maxRows, event, m_searchResponsePage, (byte) 2,
                    m_mapBBox, m_countryCode);
        }
    }

    /**
     * Puts m_auditParamsHash into the page sent with the next fetch. Without a page a blank one is
     * made carrying the table and the text, and since that page is not yet set, getMainText gives
     * the header label. A page with no extra parameters takes the table itself; otherwise only
     * missing keys are added. For example, page {CTS_FLW:2} with table {CTS_FLW:1, X:y} becomes
     * {CTS_FLW:2, X:y}.
     */
    protected void setAuditParams() {
        if (this.m_searchResponsePage == null) {
            if (m_auditParamsHash != null) {
                SearchResponsePage sp = new SearchResponsePage(new SearchPage(""));
                sp.setExtraSearchParameters(m_auditParamsHash);
                sp.getPage().m_SearchText = this.getMainText();
                this.setSearchResponsePage(sp);
            }
        }
        else {
            Hashtable paramsHash = this.m_searchResponsePage.getExtraSearchParameters();

            if (paramsHash == null) {
                if (this.m_auditParamsHash != null) {
                    this.m_searchResponsePage.setExtraSearchParameters(this.m_auditParamsHash);
                }
            }
            else {
                if (this.m_auditParamsHash != null) {
                    Enumeration keys = this.m_auditParamsHash.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        Object val = this.m_auditParamsHash.get(key);
                        if (!paramsHash.containsKey(key)) {
                            paramsHash.put(key, val);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops prefetching, the animation and the logic; with empty search text the list is cleared
     * too. The next request text is reset to the last finished one.
     */
    public void stopSearch()
    {
        // clear any prefetched screens
        stopPrefetch();
        stopSearchingAnimation();
        // notify stop to the logic
        m_logic.stopFetchingData(m_app);

        if(this.getMainText().length() <= 0)
        {
            m_strCurrentSearchRequest = "";
            this.removeAllItemsFromModel();
        }
        m_strNewSearchRequest = m_strCurrentSearchRequest;
    }

    /**
     * Stops the child's fetch and removes the child from the screen manager, unless the child is
     * this screen.
     */
    public void stopNextScreenSearch()
    {
        if (null != m_nextScreen)
        {
            m_nextScreen.stopSearch();
            if (m_nextScreen != this)
                ScreenManager.removeScreen(m_nextScreen, true);
            m_nextScreen = null;
        }
    }

    /**
     * Replaces this screen as the listener of its own logic; a null argument changes nothing.
     */
    public void setSearchListener(SearchListener searchListener)
    {
        if (null != searchListener)
        {
            m_logic.removeSearchListener(this);
            m_logic.addSearchListener(searchListener);
        }
    }

    /**
     * Stops every prefetched screen and empties the list.
     */
    protected void stopPrefetch()
    {
        SearchScreen prefetchScreen = null;

        for(int i = 0; i < m_prefetchedScreens.size(); i++)
        {
            prefetchScreen = (SearchScreen)m_prefetchedScreens.elementAt(i);
            prefetchScreen.stopSearch();
        }
        m_prefetchedScreens.removeAllElements();
    }

    /**
     * With a received page, the reload in updateHeaderComponents replaces the title set here with
     * the page title.
     */
    public void setSearchHeaderText(String text)
    {
        m_txtHeaderTitle = text;
        updateHeaderComponents(true);
    }

    /**
     * Takes effect on the next header update and stays until set back to null.
     */
    public void forceSearchHeaderTextExternally(String text)
    {
        m_txtHeaderExternally = text;
    }


    /**
     * Replaces the first {ST} with the pending request text, or the finished one when there is
     * none. For example, "Results for {ST}" with "pizza" gives "Results for pizza"; with both
     * texts null the string is returned unchanged.
     */
    protected String replaceSearchToken(String str)
    {
        String replaceWith = m_strNewSearchRequest;
        if (replaceWith == null)
            replaceWith = m_strCurrentSearchRequest;

        if (null != replaceWith)
        {
            String token = "{ST}";
            String newString = str;
            int startPos = str.indexOf(token);
            if (startPos >= 0)
            {
                // found token
                newString = str.substring(0, startPos);
                newString += replaceWith;
                startPos += token.length();
                newString += str.substring(startPos);
            }

            str = newString;
        }
        return str;
    }

    /**
     * Creates a copy of the given response page, if it has groups.
     *
     * @param  searchResponsePage the page to copy
     *
     * @return the copy, or null
     */
    private SearchResponsePage copyResultResponsePage(SearchResponsePage searchResponsePage)
    {
        SearchResponsePage responsePage = null;

        if ((null != searchResponsePage) &&
            (null != searchResponsePage.getPage()) &&
            (null != searchResponsePage.getPage().m_Groups))
        {
            responsePage = new SearchResponsePage(searchResponsePage);
        }

        return responsePage;
    }


    /**
     * Creates a new SearchResponsePage holding the group with the given ID from the given page.
     *
     * @param  searchResponsePage the page holding the groups
     * @param  strGroupId the group ID
     *
     * @return the new page, or null if the group was not found
     */
    protected SearchResponsePage getResponsePageFromGroupsById(SearchResponsePage searchResponsePage, String strGroupId)
    {
        SearchResponsePage responsePage = null;

        if ((null != strGroupId) &&
            (null != searchResponsePage) &&
            (null != searchResponsePage.getPage()) &&
            (null != searchResponsePage.getPage().m_Groups))
        {
            Vector groups = searchResponsePage.getPage().m_Groups;
            // Unlike getGroupById, ids match with case; null entries are skipped and the first
            // match builds a page with the parent page's text, dictionary, template, tip and
            // actions.
            for (int i = 0; i < groups.size(); i++)
            {
                Object obj = groups.elementAt(i);
                if (null != obj)
                {
                    SearchGroup searchGroup = (SearchGroup)obj;
                    if (searchGroup.m_ID.equals(strGroupId))
                    {
                        SearchPage p = searchResponsePage.getPage();
                        SearchPage page = new SearchPage(searchGroup, p.m_SearchText, p.m_SearchAlternativeText,
                                                         p.m_SearchDictionary,p.m_headerTemplate, p.m_headerTip, p.m_MenuActions);

                        responsePage = new SearchResponsePage(page);
                        break;
                    }
                }
            }
        }

        return responsePage;
    }


    /**
     * Core fetch. Calls from a selection change run only when nothing is fetching, the screen is
     * visible and the event is not recent. A recent event is answered locally by wrapping the
     * recent group in a page. A normal call resets paging to 0 and always fetches; a selection
     * call fetches only when the selection leaves the loaded block.
     */
    public void startSearch(boolean bSendEvent, boolean bSelectionChanged)
    {
        if ((!bSelectionChanged || (!m_logic.m_bDataIsFetching && isVisible()))
                && (!bSelectionChanged || m_searchEvent == null || !m_searchEvent.m_ID.equalsIgnoreCase("recent")))
        {
            if (null != m_searchEvent &&
                m_searchEvent.m_ID.equalsIgnoreCase("recent") &&
                m_searchResponsePage != null &&
                m_searchResponsePage.getPage() != null)
            {
                // to finish working with recent groups if we came from expand recent
                SearchPage page = m_searchResponsePage.getPage();
                SearchGroup recentGroup = new SearchGroup(getGroupById("recent"));

                if (recentGroup != null)
                {
                    startSearchingAnimation();

                    SearchPage recentPage = new SearchPage(recentGroup, page.m_ID, recentGroup.m_Title, page.m_Icon, page.m_SearchText,
                                                           page.m_SearchDictionary, page.m_headerTip, page.m_headerTemplate, page.m_MenuActions);

                    m_searchReceivedResponsePage = new SearchResponsePage(recentPage);

                    // The fetching flag is raised around the local response, so onResponse and
                    // dataFinished run as they would for a server answer.
                    m_logic.m_bDataIsFetching = true;
                    onResponse(m_searchReceivedResponsePage, 0);
                    this.dataFinished();
                    m_logic.m_bDataIsFetching = false;
                }
            }
            else
            {

                boolean bSendRequest = false;
                int numberItemsToFetch = 15;
                // start new search
                SearchEvent receivedEvent = null;

                if (bSendEvent)
                    receivedEvent = m_searchEvent;
                if (!bSelectionChanged)
                {
                    bSendRequest = true;

                    // A new search starts again from row 0 and forgets the cached model size.
                    m_searchingModel.m_cachedModelSize = -1;
                    m_startIndex = 0;
                    m_startPendingIndex = 0;

                    if (m_list.getSelectedIndex() != 0)
                        m_list.setSelectedIndex(0, isVisible());
                    m_bDoNotIncreaseResultCounter = false;

                }
                else if (m_searchingModel.getSelectedIndex() >= 0)
                {
                    // The counts are computed once and then kept; forward paging uses the result
                    // count as its step.
                    if (-1 == m_actionsAndSeparatorsCount)
                        m_actionsAndSeparatorsCount = m_searchingModel.getActionsCount() + m_searchingModel.getSeparatorsCount();
                    if (-1 == m_actualResultsCount)
                        m_actualResultsCount = m_searchingModel.getActualResultCountWithoutActionsAndSeparators();

                    // search if selected index bigger then what is in current block
                    int newStartIndex = m_startIndex;

                    // Backward: start 45 with selection 55 gives 55 - 15 = 40, and since 45 > 40 >
                    // 0 the new start is 30.
                    if (m_startIndex > m_searchingModel.getSelectedIndex() - 15 && m_searchingModel.getSelectedIndex() - 15 > 0)
                    {
                        m_bScrollingToBeggining = true;
                        // check if we have more results on screen
                        if (!m_searchingModel.groupHasMoreResults())
                        {
                            // no more results, no starting back
                            m_bDoNotIncreaseResultCounter = true;
                        }

                        newStartIndex = m_startIndex - 15;
                    }

                    else
                    {
                        // Forward, only when the group has more: start 0 with 15 results and
                        // selection 5 gives 0 + 15 < 5 + 15, so the new start is 15.
                        if (m_searchingModel.groupHasMoreResults()
                        && m_startIndex + m_actualResultsCount < m_searchingModel.getSelectedIndex() + 15)
                        {
                            m_bScrollingToBeggining = false;

                            newStartIndex = m_startIndex + m_actualResultsCount;
                        }
                    }

                    // A negative start fetches fewer rows from 0: start 10 with selection 22 gives
                    // -5, so 10 rows are fetched from 0.
                    if (newStartIndex < 0)
                    {
                        // fetch less items from the start
                        numberItemsToFetch = numberItemsToFetch + newStartIndex;
                        newStartIndex = 0;
                    }

                    // m_startIndex stays as it is; updateSearchingModel adjusts it once the block
                    // arrives.
                    if (newStartIndex != m_startIndex)
                    {
                        m_startPendingIndex = newStartIndex;

                        m_strNewSearchRequest = m_strCurrentSearchRequest;

                        bSendRequest = true;
                    }
                }

                if (bSendRequest)
                {
                    startSearchingAnimation(bSendEvent);

                    // save current results in buffer
                    if (m_searchResponsePage.getPage().m_Groups.size() <= 1)
                    {
                        saveResponsePage();
                    }

                    m_processItemResponse = null;
                    // Impressions are flushed only for a new search, not for a paged fetch on the
                    // same list.
                    if (!bSelectionChanged)
                    {
                        m_searchScreenController.sendImpressionsReport(m_list.getLowestViewedItemIndex(), m_list.getHighestViewedItemIndex());
                        m_searchScreenController.clearImpressionsHashtable();
                        m_list.resetViewedItemsIndexes();
                    }

                    // set extra params with old page
                    setAuditParams();

                    if (m_locationForSearch == null)
                    {
                        m_logic.startFetchData(m_strNewSearchRequest, m_startPendingIndex, numberItemsToFetch , receivedEvent,
                                m_searchResponsePage, (byte) 2, m_mapBBox, m_countryCode);

                    }
                    else
                    {
                        // A location search uses a box that is a single point at the location.
                        GeomUtils.BoundingBox box= new GeomUtils.BoundingBox( m_locationForSearch.m_latitude,  m_locationForSearch.m_latitude,  m_locationForSearch.m_longitude,  m_locationForSearch.m_longitude);
                        m_logic.startFetchDataForLocation(m_locationForSearch, m_strNewSearchRequest, m_startPendingIndex, numberItemsToFetch , receivedEvent,
                                m_searchResponsePage, (byte) 2, box, m_countryCode);
                    }

                }
            }
        }
    }

    /**
     * Lets an open pop-up claim a command. Cancel or id 1033 only clear the pop-up field and stop
     * the child's fetch. Id 1007 and OK-like commands submit the input, or are swallowed when
     * mandatory fields are missing. Id 1016 ends the flow on the selected row. Other commands, and
     * all commands with no pop-up open, return false.
     */
    protected boolean processPopUpScreenAction(Command cmd)
    {
        boolean handled = false;

        if (m_popUpScreen != null)
        {
            if (AScreen.CANCEL_COMMAND != cmd && 1033 != cmd.getId())
            {
                if (cmd.getId() != 1007 && AScreen.OK_COMMAND != cmd && AScreen.OK_COMMAND.getId() != cmd.getId())
                {
                    if (cmd.getId() == 1016)
                    {
                        SearchItem searchItem = (SearchItem) this.getSelectedItem();
                        searchFlowFinished(searchItem, null);
                        handled = true;
                    }
                }
                else if (m_popUpScreen instanceof UserInputPopUpComponent && !m_popUpScreen.isMandatoryFieldsFilled())
                {
                    handled = true;
                }
                else
                {
                    submitUserInput(cmd, null);
                    handled = true;
                }
            }
            else
            {
                m_popUpScreen = null;

                if (null != m_nextScreen)
                    m_nextScreen.m_logic.stopFetchingData(m_app);

                handled = true;
            }
        }

        return handled;
    }

    /**
     * function called to hide the filters menu
     */
    public void dismissActionsMenu()
    {
        if (null != m_filtersMenu && m_filtersMenu.isVisible())
        {
            removePopup();
            revalidate();
        }

        m_filtersMenu = null;
    }



    /**
     * function called to hide the popup dialog, when cancel is pressed
     */
    @Override
    public void dismissPopUpScreen()
    {
        if (null != m_popUpScreen && m_popUpScreen.isVisible())
        {
            removePopup();
            revalidate();
        }

        m_popUpScreen = null;
        m_searchItemToProcess = null;
    }


    @Override
    public SearchResponsePage  getSearchReceivedResponsePage()
    {
        return m_searchReceivedResponsePage;
    }

    @Override
    public int getModelSize()
    {
        return m_modelSize;
    }

    @Override
    public void setModelSize (int nsize)
    {
        m_modelSize = nsize;
    }

    /**
     * Overrides the value startSearch would otherwise compute from the model.
     */
    @Override
    public void setActionsAndSeparatorsCount (int actionAndSeparatorsCount)
    {
        this.m_actionsAndSeparatorsCount = actionAndSeparatorsCount;
    }

    @Override
    public void setActualResultsCount (int actsize)
    {
        m_actualResultsCount = actsize;
    }

    @Override
    public Object getList()
    {
        return m_list;
    }

    @Override
    public boolean getDoNotIncreaseResultCounter()
    {
        return m_bDoNotIncreaseResultCounter;
    }

    @Override
    public boolean getScrollingToBeggining()
    {
        return m_bScrollingToBeggining;
    }

    @Override
    public SearchingModel getModel()
    {
        return m_searchingModel;
    }

    /**
     * True when a redirection is cached for the group, or a cached page whose first group has
     * results; false for a missing page or one with no results.
     */
    @Override
    public boolean groupHasPrefetchedResults(String groupID)
    {
        if (m_prefetchedRedirectionsHashtable.get(groupID) == null)
        {
            SearchResponsePage searchResponsePage = (SearchResponsePage) m_prefetchedPagesHashtable.get(groupID);

            if (searchResponsePage == null)
                return false;
            else
            {
                SearchGroup g = (SearchGroup) (searchResponsePage.m_Page.m_Groups.elementAt(0));
                if (g.getResultCount() <= 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean groupHasPrefetchedMessage(String groupID) {
        return (m_prefetchedMessagesHashtable.get(groupID) != null);
    }

    @Override
    public void setCarousel(Carousel carousel) {
    }

    private void filterCities()
    {
    }

    /**
     * Checks mandatory options bound to text fields; the first empty one shows an alert naming its
     * display title and returns false. Check boxes, unbound keys and a missing edit-filter item
     * all pass.
     */
    public boolean isMandatoryFieldsFilled(Hashtable hash)
    {
        if (m_searchItemToProcess != null && m_searchItemToProcess instanceof SearchItemTypeTextEditFilter)
        {

            SearchItemTypeTextEditFilter searchItemTypeTextEditFilter = (SearchItemTypeTextEditFilter)m_searchItemToProcess;
            // edit filter
            for (int j = 0; j < searchItemTypeTextEditFilter.m_Options.size(); j++)
            {
                TextEditFilterOption searchTextEditOption = (TextEditFilterOption)searchItemTypeTextEditFilter.m_Options.elementAt(j);

                if (!searchTextEditOption.m_Mandatory)
                    continue;

                // get the key
                String keyVal = ((TextEditFilterOption)searchItemTypeTextEditFilter.m_Options.elementAt(j)).m_Title;
                // check the text of the component bound to this key
                if (hash.containsKey(keyVal) == true)
                {
                    Object textField = hash.get(keyVal);
                    if (textField instanceof TMTextField)
                    {
                        String text = ((TMTextField)textField).getText();
                        if (text == null || text.trim().length() <= 0)
                        {
                            // a mandatory field is empty
                            String displayTitle = IncaResourceManager.getInstance().getCTemplates().getFilterName(searchTextEditOption.m_Title);
                            String message = Translator.getText(1217,
                                                                "<searchTextEditOption>", displayTitle);
                            m_app.showAlertScreen(message, 4, -1);

                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Show error dialog to the user
     * @param message
     */
    protected void showErrorDialog(String message)
    {
        Command CONFIRMED_COMMAND = new Command(Translator.getText(1065), 100036);
        TMDialog m_errorDialog = new TMDialog(message, CONFIRMED_COMMAND, null);
        m_errorDialog.setCommandListener(this);

        m_errorDialog.show();
    }

    public void setSearchBarComponent (SearchBarComponent comp)
    {
        m_searchBarComponent = comp;
        m_searchWasGeneratedFromSearchBar = m_searchBarComponent != null ? true : false;
    }

    /**
     * Runs after the generic layers. When the PopUp layer's bit is set in the mask, the input
     * pop-up and the filter menu are sized to their preferred sizes and placed at 0,0; the pop-up
     * centres its own inner container first. Always returns 0.
     */
    @Override
    public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers){
        //layout generic layers
        super.doLayoutLayers(parent, bmShouldLayoutLayers, bmGenericLayers);

        LayersContainer layers = getContentPaneLayers();

        boolean popUpShouldLayout;
        if (m_popUpScreen != null && (bmGenericLayers & (1 << layers.getLayerNum("PopUp"))) != 0)
            popUpShouldLayout = true;
        else
            popUpShouldLayout = false;

        if (popUpShouldLayout)
        {
            //calculate size
            m_popUpScreen.setSize(m_popUpScreen.getPreferredSize());

            //calculate position
            m_popUpScreen.positionCenterContainer();
            m_popUpScreen.setX(0);
            m_popUpScreen.setY(0);
        }

        boolean m_filtersMenulayout;
        if (m_filtersMenu != null && (bmGenericLayers & (1 << layers.getLayerNum("PopUp"))) != 0)
            m_filtersMenulayout = true;
        else
            m_filtersMenulayout = false;

        if (m_filtersMenulayout)
        {
            //calculate size
            m_filtersMenu.layoutContainer();
            m_filtersMenu.setSize(m_filtersMenu.getPreferredSize());
            m_filtersMenu.updateCenterComponentY();

            //calculate position
            m_filtersMenu.setX(0);
            m_filtersMenu.setY(0);
        }

        return 0;
    }

    @Override
    public void sizeChanged(int w, int h) {
        // Header buttons are resized to the new width before the base class lays out the screen.
        updateHeaderButtons(w);
        if(m_filtersMenu != null && m_filtersMenu.isVisible())
            m_filtersMenu.updateCenterComponentY();
        super.sizeChanged(w, h);
    }

    /**
     * Clears both references, so checks elsewhere treat no pop-up and no menu as open.
     */
    @Override
    public void removePopup() {
        super.removePopup();
        m_filtersMenu = null;
        m_popUpScreen = null;
    }

    /**
     * Recomputes button widths for width w with the same formula addCommandsFromMenuVector uses,
     * so rotation keeps one or two buttons filling the row.
     */
    private void updateHeaderButtons(int w)
    {
        int commandsNumber = this.m_compHeaderToggle.getComponentCount();
        for (int i = 0; i < commandsNumber; i++)
        {
            Component toggleComp = this.m_compHeaderToggle.getComponentAt(i);
            Style s = toggleComp.getStyle();
            toggleComp.setPreferredW(w / commandsNumber  - (Math.min(commandsNumber, 2) * (s.getMargin(Component.RIGHT) + s.getMargin(Component.LEFT))));
        }
    }

    @Override
    public void onCommitChange(TextArea ta) {
        filterCities();
    }

    public void setSearchEvent (SearchEvent evt)
    {
        m_searchEvent = evt;
    }

    public void setSearchResponsePage(SearchResponsePage searchResponsePage)
    {
        this.m_searchResponsePage = searchResponsePage;
    }

    @Override
    protected String[] getLayersPriorities() {
        // Listed by priority; the PopUp and Dialog names come last, and doLayoutLayers finds the
        // PopUp layer by name.
        String[] layers = {"Center", "Notification", "Tooltip", "Widget", "Header", "Carousel", "CarouselOpener",
                "Banner", "CustLayer", "PopUp", "Dialog"};
        return layers;
    }



    /*
     * Audit update
     */
    private void sendAuditRequest(int searchFlow, Location loc)
    {
        SearchAuditHandler handler = SearchAuditHandler.getInstance();
        if ((AppSettings.V_searchAuditEnable) && handler.auditRequestSendChcek(loc, searchFlow))
        {
            DynamicReport report = new DynamicReport(3, 1);

            // insert cts_flw
            handler.addParamToRepoet(report, 518, ""+searchFlow);
            // insert request type + add other params
            handler.updateRequestParams(loc, report);
            handler.addParamToRepoet(report, 502, getMainText());

            // insert group
            if(m_parentScreen != null && m_parentScreen.isGroupScreen())
            {
                TMList parentList = (TMList)m_parentScreen.getList();
                if(parentList != null)
                {
                    SearchingModel searchingModel = (SearchingModel)parentList.getModel();
                    if (searchingModel != null)
                    {
                        int groupIndex = parentList.getSelectedIndex();
                        SearchGroup searchGroupItem = (SearchGroup)searchingModel.getItemAt(groupIndex);
                        if(searchGroupItem != null)
                        {
                            handler.addParamToRepoet(report, 503, searchGroupItem.m_Title);
                            handler.addParamToRepoet(report, 505, ""+groupIndex);
                        }
                    }
                }
            }

            // insert item index
            handler.addParamToRepoet(report, 504, ""+m_list.getSelectedIndex());

            handler.sendAuditRequest(report);
        }
    }

    /**
     * Audits flow 2, marks the location resolved, adds it to list 62 and opens the details screen
     * (id 540).
     */
    protected void showLocationDetails(Location location)
    {
        sendAuditRequest(2, location);

        location.m_isResolved = true; // can be resolved.
        // adding the location to history
        m_app.m_locationRepository.add(location, (byte) 62);
        LocationDetailsScreen scr =((LocationDetailsScreen)m_app.getScreen(540));
        // audit that there is a transfer to location details.
        LocationAuditHandler.addGeneralAuditReport(location, null, 5);

        scr.show(location);
    }

    protected void showAdvertiseDetails(AdvertiseData advData) {
        ((AdvertiseFrontStoreScreen)m_app.getScreen(535)).show(advData);
    }

    protected void showVoucherScreen(Location location) {
        VoucherDetailsScreen scr = ((VoucherDetailsScreen)m_app.getScreen(597));
        scr.show(location.getName(), location.getVoucherPackageId(), location.getVoucherStartDate(), location.getVoucherEndDate(), location.isVoucherValid());
    }

    /**
     * Keeps its own bounding box built from the given one; a null country clears this screen's
     * country too.
     */
    public void setBoundingBoxAndCountryCode(GeomUtils.BoundingBox mapBBox, String countryCode){
        if (mapBBox != null)
            this.m_mapBBox = new GeomUtils.BoundingBox(mapBBox);
        else
            this.m_mapBBox = null;

        if (countryCode != null)
            this.m_countryCode = countryCode;
        else
            m_countryCode = null;
    }

    @Override
    public boolean validatedUserInput(Command cmd, Vector options)
    {
        return true;
    }

    /**
     * Reports impressions each time the screen is hidden, so rows seen before a child screen opens
     * are counted.
     */
    @Override
    public void onHideScreen()
    {
        m_searchScreenController.sendImpressionsReport(m_list.getLowestViewedItemIndex(), m_list.getHighestViewedItemIndex());
        super.onHideScreen();
    }

    /**
     * A non-null location narrows the box to its point, and its country replaces the current one
     * only when it is not blank; null clears the location but keeps the old box.
     */
    public void setLocationForSearch(Location location) {
        m_locationForSearch = location;
        if(location != null)
        {
            //update the bbox
            m_mapBBox = new GeomUtils.BoundingBox(location.m_latitude, location.m_latitude, location.m_longitude, location.m_longitude);
            if(location.getCountryCode() != null && location.getCountryCode().trim().length() != 0)
                this.m_countryCode = location.getCountryCode();
        }
    }

    public boolean shouldShowNoResults()
    {
        return m_ShowNoResultsForSearchWidget;
    }

    @Override
    public boolean isOpenedFromSearchWidget()
    {
        return m_openedFromSearchWidget;
    }

    public void setOpenedFromSearchWidget(boolean openedFromSearchWidget)
    {
        this.m_openedFromSearchWidget = openedFromSearchWidget;
    }
}
