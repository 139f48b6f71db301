/*
 * Configures a search shortcut from widget properties and, when run, either sends the user to a
 * package purchase or starts a search on the app's search screen. init does its own setup only
 * after the parent teaser init succeeds, then reads the page id, layer id, texts, image and extra
 * search parameters. execute stops any earlier search, and performSearch builds a location search
 * item, copies the non-reserved properties into it, configures the screen and starts the search
 * behind a cancellable waiting dialog. The widget then acts as the screen's search listener,
 * forwarding responses, errors and completion, closing the waiting dialog and showing a no-results
 * message when the screen reports none. m_searchScreen and m_dialogCancel carry the current search
 * between these calls.
 */
package widgets;

import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Properties;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.events.SearchListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.handlers.LoginHandler;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeLocation;
import inca.app.protocol.search.SearchPage;
import inca.app.protocol.search.SearchResponsePage;
import inca.engines.advertise.BannerAdvertiseEngine;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is responsible for configuring and running dynamic UI element from widget.
 */
public class SearchWidget extends TeaserSimpleWidget implements ActionListener, SearchListener
{
    private String                  m_LayerID;
    private String                  m_desc;
    private Image                   m_imgFocus;
    private Image                   m_imgNonFocus;
    private Polaris                 m_app;
    /**
     * Starts empty, and init turns a missing pageID into "", so later checks only need
     * isNotEmptyText. A non-empty value makes performSearch start the search with the location
     * event.
     */
    private String                  m_pageID              = "";
    private String                  m_searchText;
    private String                  m_waitsearchingText;
    private TMDialog                m_dialogCancel;
    private SearchScreen            m_searchScreen;
    /**
     * Parameters attached to the search response page. Once init gets past parsing, this is never
     * null and holds CTS_FLW, either from SEARCH_EXTRA_PARAMS or the default "3".
     */
    private Hashtable               m_extraSearchParams;
    /**
     * Optional point set through setLocationForSearch. When it is null, performSearch uses the
     * map's bounding box and last valid country code instead.
     */
    private Location                m_locationForSearch   = null;
    /**
     * The full property table given to init, kept so performSearch can copy its non-reserved
     * entries into the search location.
     */
    private Hashtable               m_properties;
    /**
     * Lookup set of the property names in VALIDPROPS. Only its keys matter (the values are empty
     * strings), and performSearch skips any key found here.
     */
    public static Hashtable         PROPS_TO_IGNORE       = new Hashtable(16);
    public static final String[]    VALIDPROPS            =
    {
    	"CLASS","DESC","ID","IMAGE","IMAGE_PREFIX","SHOW_TEASER","TEASER_TEXT","PROVIDER_ID","PROVIDER_PERMISSIONS_EXISTS",
    	"SELECTED_PACKAGES","PACKAGE_DETAILS","IN_CAR","NO_PACKAGES","ALWAYS_SHOW","SEND_REPORT","SKIP_CONFIRMATION_DIALOG"
    	
    };
    static
    {
    	// Filled once at class load, so the set is ready before any instance copies properties.
    	for(int i=0;i<VALIDPROPS.length;i++)
    	{
    		PROPS_TO_IGNORE.put(VALIDPROPS[i],"");
    	}
    }

    /** Creates a new instance of SearchWidget */
    public SearchWidget()
    {
        super();
    }

    /**
     * Sets updated {LID,pageID} or leave them be.
     */
    public boolean init(Object app, Hashtable properties)
    {
        m_app = (Polaris)app;
        boolean ret = false;
        // All SearchWidget setup depends on the parent init. That init returns true only when
        // ALWAYS_SHOW is set or the provider permission check fails; otherwise this method returns
        // false without reading any search settings.
        if (super.init(app, properties) == true)
        {
            try
            {
                // set by user:
                m_pageID = (String)properties.get("pageID");
                m_LayerID = (String)properties.get("LID");
                this.m_properties=properties;
                if (m_pageID == null)
                    m_pageID = "";

                //create extra search parameters
                String searchExtraParams = (String)properties.get("SEARCH_EXTRA_PARAMS");
                if (searchExtraParams != null)
                {
                    Properties searchExtraParamsProp = new Properties();
                    // Passes the two-character sequence backslash-n and a real newline to the
                    // replace call. This lets a one-line property value such as "A=1\nB=2" load as
                    // two separate entries.
                    String formatedExtraParams = GuiUtil.replace(searchExtraParams, "\\n", "\n");
                    searchExtraParamsProp.load(new ByteArrayInputStream(formatedExtraParams.getBytes()));

                    // An empty result leaves m_extraSearchParams unset, so the next step gives it
                    // a fresh table.
                    if (searchExtraParamsProp.size() > 0)
                    {
                        m_extraSearchParams = searchExtraParamsProp;
                    }
                }

                if (m_extraSearchParams == null)
                {
                    m_extraSearchParams = new Hashtable();
                }

                // A CTS_FLW supplied in SEARCH_EXTRA_PARAMS wins; the default is added only when
                // the key is absent.
                if (!m_extraSearchParams.containsKey("CTS_FLW"))
                {
                    m_extraSearchParams.put("CTS_FLW", "3");
                }

                m_desc = (String)properties.get("DESC");
                m_searchText = (String)properties.get("SEARCHT");
                m_waitsearchingText = (String)properties.get("WAITT");

                String imgPrefix = (String)properties.get("IMAGE");
                m_imgFocus = Images.getImage(imgPrefix + ".png", true);
                // The non-focus image is always the NULL_IMAGE placeholder, so only the focus
                // image decides whether loading succeeded.
                m_imgNonFocus = Images.NULL_IMAGE;

                // check
                if (isImagesLoaded())
                {
                    // init accepts the widget only with a loaded image and either a header text or
                    // both a page id and a layer id. Example: SEARCHT empty, pageID "p1" and LID
                    // missing fails the second check and returns false. SEARCHT "Food" passes both
                    // checks whatever the ids are.
                    if ((!isNotEmptyText(m_searchText)) && (!isNotEmptyText(m_pageID)))
                    {
                        // ret is still false here, so the early return rejects the widget.
                        return ret;
                    }
                    if ((!isNotEmptyText(m_searchText)) && (!isNotEmptyText(m_LayerID)))
                    {
                        return ret;
                    }
                    ret = true;
                }
            }
            catch (Exception e)
            {
                // Any failure, such as an error while loading the extra parameters, rejects the
                // widget.
                ret = false;
                e.printStackTrace();
            }
        }
        return ret;
    }

    private boolean isNotEmptyText(String text)
    {
        return (text != null && text.length() > 0);
    }

    private boolean isImagesLoaded()
    {
        boolean ret = false;
        // Both null and the NULL_IMAGE placeholder count as not loaded; the placeholder is
        // compared by identity.
        if (m_imgFocus != null && !(m_imgFocus == Images.NULL_IMAGE))
        {
            ret = true;
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getAnchor()
     */
    public int getAnchor()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDescription()
     */
    public String getDescription()
    {
        return m_desc;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getFocusedImage()
     */
    public Image getFocusedImage()
    {
        return m_imgFocus;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDisabledImage()
     */
    public Image getDisabledImage()
    {
        return m_imgNonFocus;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getSelectionFrames()
     */
    public Vector getSelectionFrames()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getTooltip()
     */
    public String getTooltip()
    {
        return null;
    }

    /**
     * Execute the action of the current widget.
     */
    public boolean execute()
    {
        // Replaces the parent's teaser dialog flow. With selected packages and a passing
        // permission check it goes straight to the package path; otherwise it searches. Both cases
        // return false.
        if (m_selectedPackages != null && checkProviderPermissions())
        {
            LoginHandler loginHandler = m_app.getLoginHandler();
            // Adds the selected package list as extra login request parameter 50 before either
            // package path runs.
            loginHandler.addExtraRequestParam((short) 50, m_selectedPackages);

            // Package details open only for a single package id with PACKAGE_DETAILS true. For
            // example, "12" with details opens package 12, while "12,15" goes to the upgrade flow.
            if (m_isSinglePackage && m_showPackageDetails)
            {
                Polaris.getInstance().openPackageDetailsScreen(m_packageId);
            }
            else
            {
                m_app.handleUpgradePackage(false, (byte) 0, "");
            }
        }
        else
        {
            // The previous search screen is stopped and removed before performSearch fetches the
            // screen again, so an old search does not keep running under the new one.
            stopPrevSearch();

            performSearch();  //show search screen
        }

        return false;
    }

    private void stopPrevSearch()
    {
        if (m_searchScreen != null)
        {
            SearchScreen searchScreen = m_searchScreen;
            searchScreen.stopSearch();   // old search is stopped
            ScreenManager.removeScreen(searchScreen, true);
        }
    }

    private void performSearch()
    {
        // Clears the saved search stack and shows the waiting dialog before any search work. This
        // lets the user cancel through command 100040 while the search runs.
        m_app.clearSavedSearchStack();
        showWaitingDialog();
        Location poiGroupLocation;
        if (m_locationForSearch == null)
        {
            poiGroupLocation = new Location(true);
            poiGroupLocation.setCountryCode(m_app.getLastValidCountryCodeFromMap());
        }
        else
        {
            // A preset point gets a bounding box built only from its own latitude and longitude,
            // each passed twice. The same Location object, not a copy, becomes the search
            // location, so both the box and the parameter copying below change the caller's
            // object.
            GeomUtils.BoundingBox box = new GeomUtils.BoundingBox(m_locationForSearch.m_latitude, m_locationForSearch.m_latitude,
                    m_locationForSearch.m_longitude, m_locationForSearch.m_longitude);
            m_locationForSearch.setBoundingBox(box);
            poiGroupLocation = m_locationForSearch;
        }
        // Copies each property whose key is neither reserved nor starts with "ADV" into the
        // location's parameter table. Example: with keys DESC, ADV_POS and pageID, only pageID is
        // copied, since DESC is in PROPS_TO_IGNORE and ADV_POS has the prefix.
        Enumeration keys=m_properties.keys();
        String key;
        Hashtable hash=poiGroupLocation.m_locationParamsHash;
        while(keys.hasMoreElements())
        {
        	key=(String) keys.nextElement();
        	if(!PROPS_TO_IGNORE.containsKey(key))
        	{
        		if(!key.startsWith("ADV"))
        		{
        			hash.put(key, m_properties.get(key));
        		}
        		
        	}
        }
        
        // The item and event are used only when a page id is set; see the startSearch choice
        // below.
        SearchItem item = new SearchItemTypeLocation(poiGroupLocation, "cdeckGroup");
        SearchEvent searchEvent = new SearchEvent(item);

        // Each run fetches the search screen from the app and reconfigures it with the steps
        // below.
        m_searchScreen = (SearchScreen)m_app.getScreen(553);
        m_searchScreen.setOpenedFromSearchWidget(true);
        m_searchScreen.m_pushResultsToSearchStack = true; // allways push search page to stack
        if (isNotEmptyText(m_searchText))
        {
            m_searchScreen.setSearchHeaderText(m_searchText);
        }

        m_searchScreen.setSearchBarComponent(null); // hide search bar:
        
        // EXTERNAL_TITLE is passed as read, null included, after the header text has been set from
        // SEARCHT.
        String externalTitle = (String) getProperties().get("EXTERNAL_TITLE");
        
        m_searchScreen.forceSearchHeaderTextExternally(externalTitle);  //add external title

        // init assigns this table whenever it gets past parsing. The response page for m_pageID
        // then carries the extra parameters and, when SEARCHT is set, uses the header text as its
        // search text.
        if (m_extraSearchParams != null)
        {
            SearchResponsePage responsePage = new SearchResponsePage(new SearchPage(m_pageID));
            responsePage.setExtraSearchParameters(m_extraSearchParams);
            if (isNotEmptyText(m_searchText))
            {
                responsePage.getPage().m_SearchText = m_searchText;
            }
            m_searchScreen.setSearchResponsePage(responsePage);
        }

        // A preset location overrides the map area; otherwise the screen gets the current map
        // bounding box and last valid country code.
        if (m_locationForSearch != null)
        {
            m_searchScreen.setLocationForSearch(m_locationForSearch);
        }
        else
        {
            m_searchScreen.setBoundingBoxAndCountryCode(m_app.getMapBoundingBox(true), m_app.getLastValidCountryCodeFromMap());
        }
        // With a page id, the search starts from the location item built above; without one, the
        // screen starts its own search.
        if (isNotEmptyText(m_pageID))
        {
            m_searchScreen.startSearch(searchEvent);
        }
        else
        {   // searchEvent for categories would create a new search screen over the already opened one
            m_searchScreen.startSearch();
        }

        // The widget registers as listener after starting the search, and its callbacks below
        // forward to m_searchScreen.
        m_searchScreen.setSearchListener(this);

        // Banner advertising data is cleared at the end of every search run.
        BannerAdvertiseEngine.getInstance().clearAdvertiseData();
    }
    
    private void showWaitingDialog()
    {
        // The dialog carries command id 100040 with this widget as its listener; actionPerformed
        // checks that id to cancel the search.
        m_dialogCancel = TMLookAndFeel.getInstance().createSearchingDialog(TMLookAndFeel.getInstance().isDayMode(),
                100040, m_waitsearchingText);
        m_dialogCancel.setCommandListener(this);
        m_dialogCancel.show();
    }

    private void removeCancelDialog()
    {
        // The field is cleared after disposing, so a second call does nothing.
        if (m_dialogCancel != null)
        {
            m_dialogCancel.dispose();
            m_dialogCancel = null;
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        // Overrides the parent teaser handler, so for this widget only the waiting dialog's cancel
        // command is acted on, and ids 1 and 2 are ignored. Cancel stops and removes the search
        // screen and consumes the event. m_searchScreen keeps its reference until the next
        // performSearch replaces it.
        if (evt.getCommand().getId() == 100040)
        {
            stopPrevSearch();
            evt.consume();
        }
    }

    public void dataFinished()
    {
        boolean noResults = false;
        // The waiting dialog is closed on every completion, before the screen is updated.
        removeCancelDialog();

        if (m_searchScreen != null)
        {
            SearchScreen searchScreen = m_searchScreen;
            searchScreen.dataFinished();

            // The no-results message shows only when the screen asks for it and its model is still
            // empty after dataFinished. A screen with results, or with shouldShowNoResults false,
            // shows nothing extra.
            if (searchScreen.shouldShowNoResults() && searchScreen.getModel().getSize() <= 0)
            {
                noResults = true;
            }
        }

        if (noResults)
        {
            // Closes the current dialog before showing translated message 223.
            ScreenManager.disposeDialog();
            TMDialog.show(Translator.getText(223), false);
        }
    }

    public void onResponse(Object response, int type)
    {
        if (m_searchScreen != null)
        {
            m_searchScreen.onResponse(response, type);
        }
    }

    public void onResponseError(byte code, String message)
    {
        if (m_searchScreen != null)
        {
            // Closes the current dialog before passing the error to the screen; with no screen the
            // error is ignored.
            ScreenManager.disposeDialog();
            m_searchScreen.onResponseError(code, message);
        }

    }

    public void setLocationForSearch(Location location)
    {
        // Takes effect only if called before execute. performSearch modifies the location given
        // here.
        m_locationForSearch = location;
    }
}
