/*
 * Builds a voucher search page from a Hashtable of VS_ keys. It shows an optional header image,
 * then optional what/where text fields, a Go button and a separator, which appear only when all
 * thirteen required VS_FILTER_ keys are present, and then one button per numbered category entry.
 * The table is kept in m_properties so that actionPerformed can read it again. Go (1007) sends a
 * text-edit filter search, and a category button (1008 plus its index) sends an action search
 * carrying the category SID. Both searches run on the shared search screen behind a waiting dialog
 * whose cancel command, 100040, stops that search and removes the search screen. The home screen,
 * when it is on the stack, is sent a command on each display and receives GPS events.
 */
package inca.app.gui.touch.screens.vouchers;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchItemTypeAction;
import inca.app.protocol.search.SearchItemTypeTextEditFilter;
import inca.app.protocol.search.SearchPage;
import inca.app.protocol.search.SearchResponsePage;
import inca.app.protocol.search.TextEditFilterOption;

import java.util.Hashtable;
import java.util.Vector;

public class VoucherSearchScreen extends BaseScreen implements CommitChangeListener
{
    /**
     * Null whenever the current table has no what hint or no complete filter; actionPerformed then
     * sends an empty string for this option.
     */
    private TMTextField m_whatTextField;
    private TMTextField m_whereTextField;
    private ExTouchButton m_goButton;
    /**
     * Created once and reused by every show call, which empties it and attaches it to a new
     * content pane.
     */
    private ScrollableContainer m_scrollableContainer;
    private Hashtable m_properties;
    /**
     * Search screen of the last started search; stopPrevSearch uses it to cancel that search.
     */
    private SearchScreen            m_searchScreen;
    /**
     * Waiting dialog of the last started search, kept so onHideScreen can dismiss it.
     */
    private TMDialog                m_searchingDialog;
    
    public VoucherSearchScreen()
    {
        super(Polaris.m_app, 596);
        setUIID("VouchersSearchScreen");
        setTitle("", true);
        m_scrollableContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        m_scrollableContainer.setUIID("VouchersSearchScreenContent");
    }
    
    public void onShowScreen()
    {
        super.onShowScreen();

        // Forward a command to the home screen if it is on the stack
        AScreen mainScreen = ScreenManager.peek(501);
        if (mainScreen != null)
        {
            // Forwards command 100057 to the screen found on the stack, if any, each time this
            // screen is shown.
            ActionEvent act = new ActionEvent(new Command("", 100057)); 
            mainScreen.actionPerformed(act);
        }
    }
    
    public void show(Hashtable properties)
    {
        String whatEditFilterType = (String)properties.get("VS_FILTER_WHAT_TYPE");
        String whatEditFilterId = (String)properties.get("VS_FILTER_WHAT_ID");
        String whatEditFilterTitle = (String)properties.get("VS_FILTER_WHAT_TITLE");
        String whereEditFilterType = (String)properties.get("VS_FILTER_WHERE_TYPE");
        String whereEditFilterId = (String)properties.get("VS_FILTER_WHERE_ID");
        String whereEditFilterTitle = (String)properties.get("VS_FILTER_WHERE_TITLE");
        String filterFilename = (String)properties.get("VS_FILTER_SEARCH_ITEM_FILENAME");
        String filterSearchItemId = (String)properties.get("VS_FILTER_SEARCH_ITEM_ID");
        String filterTemplateName = (String)properties.get("VS_FILTER_SEARCH_ITEM_TEMPLATE_NAME");
        String filterItemTitle = (String)properties.get("VS_FILTER_SEARCH_ITEM_TITLE");
        String filterItemType = (String)properties.get("VS_FILTER_SEARCH_ITEM_TYPE");
        String filterSearchPageId = (String)properties.get("VS_FILTER_SEARCH_PAGE_ID");
        String filterSearchEventType = (String)properties.get("VS_FILTER_SEARCH_EVENT_TYPE");
        
        // The filter section is built only when all thirteen VS_FILTER_ keys are present;
        // VS_FILTER_FORCE_SEARCH_HEADER is optional and is not checked here.
        boolean showFilter = whatEditFilterType != null && whatEditFilterId != null && whatEditFilterTitle != null && whereEditFilterType != null 
                             && whereEditFilterId != null && whereEditFilterTitle != null && filterFilename != null && filterSearchItemId != null 
                             && filterTemplateName != null && filterItemTitle != null && filterItemType != null && filterSearchPageId != null
                             && filterSearchEventType != null;

        String title = (String)properties.get("VS_TITLE");
        String searchSubTitle = (String)properties.get("VS_SEARCH_SUB_TITLE");
        String whatHint = (String)properties.get("VS_WHAT_HINT");
        String whatSubTitle = (String)properties.get("VS_WHAT_SUB_TITLE");
        String whereHint = (String)properties.get("VS_WHERE_HINT");
        String whereSubTitle = (String)properties.get("VS_WHERE_SUB_TITLE");
        String goButtonText = (String)properties.get("VS_GO_BTN");
        String categorySubTitle = (String)properties.get("VS_CATEGORY_SUB_TITLE");
                
        if (title != null)
        {
            setTitle(title, true);
        }
        // Emptying the old content pane detaches m_scrollableContainer from it, since LWUIT
        // refuses to add a component that already has a parent, as done again below.
        getContentPane().removeAll();
        String subHeaderImage = (String)properties.get("VS_SUB_HEADER_IMAGE");
        
        Container contentPane = new com.sun.lwuit.Container(new com.sun.lwuit.layouts.BorderLayout());
        
        if (subHeaderImage != null)
        {
            Image image = Images.getImage(subHeaderImage, true);
            // When the image cannot be loaded, the header row is left out and the content pane
            // keeps only the scrollable centre.
            if (image != null)
            {
                Container subTitle = new Container(new ExtBorderLayout());
                subTitle.setUIID("VouchersSearchScreenSubHeader");
                subTitle.addComponent("CenterToDisplay", new TMLabel(image));
                contentPane.addComponent(BorderLayout.NORTH, subTitle);
            }
        }

        contentPane.addComponent(BorderLayout.CENTER, m_scrollableContainer);
        setContentPane(contentPane);
        m_scrollableContainer.removeAll();
        // Clearing both fields stops actionPerformed and the focus logic from using fields left
        // over from a previous table.
        m_whatTextField = null;
        m_whereTextField = null;
        
        // Inside the filter section each element is optional on its own key, so a table can give,
        // for example, a what field with no where field.
        if (showFilter)
        {
            if (searchSubTitle != null)
            {
                TMLabel searchLabel = new TMLabel(searchSubTitle);                
                searchLabel.setUIID("VouchersSearchScreenSubTitle");                
                m_scrollableContainer.addComponent(searchLabel);                
            }
            
            if (whatHint != null)
            {
                m_whatTextField = new TMTextField();
                m_whatTextField.setHint(whatHint, "VouchersSearchScreenTextInput");
                m_whatTextField.setUIID("VouchersSearchScreenTextInput");                
                // The commit listener is a no-op; text is read only when Go is pressed.
                m_whatTextField.setCommitChangeListener(this);
                m_scrollableContainer.addComponent(m_whatTextField);
            }
            
            if (whatSubTitle != null)
            {
                TMLabel whatTextFieldHint = new TMLabel(whatSubTitle);
                whatTextFieldHint.setUIID("VouchersSearchScreenFieldHint");
                m_scrollableContainer.addComponent(whatTextFieldHint);
            }
            
            if (whereHint != null)
            {
                m_whereTextField = new TMTextField();
                m_whereTextField.setHint(whereHint, "VouchersSearchScreenTextInput");
                m_whereTextField.setUIID("VouchersSearchScreenTextInput");
                m_whereTextField.setCommitChangeListener(this);
                m_scrollableContainer.addComponent(m_whereTextField);
            }
            
            if (whereSubTitle != null)
            {
                TMLabel whereTextFieldHint = new TMLabel(whereSubTitle);
                whereTextFieldHint.setUIID("VouchersSearchScreenFieldHint");
                m_scrollableContainer.addComponent(whereTextFieldHint);
            }
            
            if (goButtonText != null)
            {
                Container goButtonCont = new Container(new com.sun.lwuit.layouts.BorderLayout());
                m_goButton = new ExTouchButton(new Command(null, 1007), this, "VouchersSearchScreenSearchButton");
                // The Go button's 1007 command comes back to this screen's actionPerformed.
                m_goButton.setText(2, goButtonText, 1);
                goButtonCont.addComponent(BorderLayout.EAST, m_goButton);
                m_scrollableContainer.addComponent(goButtonCont);
            }
            
            // add separator between panels
            TMLabel sep = new TMLabel(" ");
            sep.setUIID("VoucherSearchScreenSeparator");
            m_scrollableContainer.addComponent(sep);
        }

        if (categorySubTitle != null)
        {
            TMLabel categoryLabel = new TMLabel(categorySubTitle);                
            categoryLabel.setUIID("VouchersSearchScreenSubTitle");                
            m_scrollableContainer.addComponent(categoryLabel);                
        }
        
        // One button per complete category entry, stopping at the first incomplete one
        for (int i = 0; ; i++)
        {            
            String categoryName = (String)properties.get("VS_CAT_NAME_" + i);
            String categoryId = (String)properties.get("VS_CAT_ID_" + i);
            String categorySid = (String)properties.get("VS_CAT_SID_" + i);
            String categoryTemplateName = (String)properties.get("VS_CAT_TEMPL_NAME_" + i);
            String categoryTitle = (String)properties.get("VS_CAT_TITLE_" + i);
            String categoryType = (String)properties.get("VS_CAT_TYPE_" + i);
            String categorySearchPageId = (String)properties.get("VS_CAT_SEARCH_PAGE_ID_" + i);

            if (categoryName == null || categoryId == null || categorySid == null || categoryTemplateName == null
                || categoryTitle == null || categoryType == null || categorySearchPageId == null)
            {
                break;
            }

            // Command id 1008 + i encodes the category index, e.g. index 3 becomes 1011, which
            // actionPerformed decodes back to 3.
            ExTouchButton categoryButton = new ExTouchButton(new Command(null, 1008 + i), this, "VouchersSearchScreenCategoryBtn");     
            categoryButton.setText(2, categoryName, 1);
            m_scrollableContainer.addComponent(categoryButton);
        }
                    
        // The table is retained because the handlers read the filter and category values again
        // from it rather than from the built components.
        m_properties = properties;
        
        super.show();
        // Focus is set after super.show, with the what field preferred over the where field; with
        // neither field, focus is left as it is.
        if (m_whatTextField != null)
        {
            setFocused(m_whatTextField);
        }
        else if (m_whereTextField != null)
        {
            setFocused(m_whereTextField);
        }
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        
        if (!evt.isConsumed())
        {
            // Stays true for the handled cases so the event is consumed; it is reset only for
            // command ids the screen does not know.
            boolean dealt = true;
            int cmdId = evt.getCommand().getId();
            switch (cmdId)
            {
                case 1007:
                {    
                    if (m_whereTextField != null)
                    {
                        m_whereTextField.getText();                   
                    }
                                
                    if (m_whatTextField != null)
                    {                                                                        
                        m_whatTextField.getText();
                    }
                    
                    // The dialog goes up before the search starts, and its cancel command comes
                    // back here as 100040.
                    showWaitingDialog();

                    // Byte.parseByte throws NumberFormatException unless the stored string is a
                    // whole number from -128 to 127; the same holds for the other type keys below.
                    byte     filterWhatType = Byte.parseByte((String)m_properties.get("VS_FILTER_WHAT_TYPE"));
                    String      filterWhatId = (String)m_properties.get("VS_FILTER_WHAT_ID");
                    String      filterWhatTitle = (String)m_properties.get("VS_FILTER_WHAT_TITLE");
                    byte     filterWhereType = Byte.parseByte((String)m_properties.get("VS_FILTER_WHERE_TYPE"));
                    String      filterWhereId = (String)m_properties.get("VS_FILTER_WHERE_ID");
                    String      filterWhereTitle = (String)m_properties.get("VS_FILTER_WHERE_TITLE");
                    String      filterSearchItemFilename = (String)m_properties.get("VS_FILTER_SEARCH_ITEM_FILENAME");
                    String      filterSearchItemId = (String)m_properties.get("VS_FILTER_SEARCH_ITEM_ID");
                    String      filterSearchItemTemplateName = (String)m_properties.get("VS_FILTER_SEARCH_ITEM_TEMPLATE_NAME");
                    String      filterSearchItemTitle = (String)m_properties.get("VS_FILTER_SEARCH_ITEM_TITLE");
                    byte     filterSearchItemType = Byte.parseByte((String)m_properties.get("VS_FILTER_SEARCH_ITEM_TYPE"));
                    String      filterSearchPageId = (String)m_properties.get("VS_FILTER_SEARCH_PAGE_ID");
                    byte     filterSearchEventType = Byte.parseByte((String)m_properties.get("VS_FILTER_SEARCH_EVENT_TYPE"));
                    String      forceSearchHeader = (String)m_properties.get("VS_FILTER_FORCE_SEARCH_HEADER");

                    Vector options = new Vector();
                    // The where option is added before the what option, and a missing text field
                    // contributes an empty string.
                    options.addElement(new TextEditFilterOption(filterWhereType, filterWhereId, filterWhereTitle, m_whereTextField != null ? m_whereTextField.getText() : "", false));                    
                    options.addElement(new TextEditFilterOption(filterWhatType, filterWhatId, filterWhatTitle, m_whatTextField != null ? m_whatTextField.getText() : "", false));
                        
                    SearchItemTypeTextEditFilter filter = new SearchItemTypeTextEditFilter(filterSearchItemFilename, filterSearchItemId, options, filterSearchItemTemplateName, filterSearchItemTitle, filterSearchItemType); 
                    SearchEvent event = new SearchEvent(filterSearchEventType, filterSearchItemId, filter);
                    m_searchScreen = (SearchScreen)m_app.getScreen(553);
                    
                    SearchResponsePage responsePage = new SearchResponsePage(new SearchPage(filterSearchPageId));

                    // Search screen fields are set before startSearch so the search runs with this
                    // response page, with no search bar and with the forced header.
                    m_searchScreen.m_pushResultsToSearchStack = true;                    
                    m_searchScreen.setSearchResponsePage(responsePage);
                    m_searchScreen.setSearchBarComponent(null);
                    // Passes the optional forced header, which is null when the key is absent.
                    m_searchScreen.forceSearchHeaderTextExternally(forceSearchHeader);

                    m_searchScreen.startSearch(event);
                    
                    break; 
                }
                case 100040:
                    // Cancel from the waiting dialog stops the running search and removes its
                    // screen.
                    stopPrevSearch();
                    break;
                default:
                    // Only ids 1008 to 1106 count as category buttons, so indices 0 to 98 are
                    // handled; any other id is left unconsumed.
                    if (cmdId >= 1008 && cmdId <= 1106)
                    {
                        showWaitingDialog();

                        // Reverses the id encoding from show: 1011 becomes index 3 and reads the
                        // VS_CAT_*_3 keys.
                        int index = cmdId - 1008;
                        String categoryId = (String)m_properties.get("VS_CAT_ID_" + index);
                        String categorySid = (String)m_properties.get("VS_CAT_SID_" + index);
                        String categoryTemplateName = (String)m_properties.get("VS_CAT_TEMPL_NAME_" + index);
                        String categoryTitle = (String)m_properties.get("VS_CAT_TITLE_" + index);
                        byte   categoryType = Byte.parseByte((String)m_properties.get("VS_CAT_TYPE_" + index));
                        String categorySearchPageId = (String)m_properties.get("VS_CAT_SEARCH_PAGE_ID_" + index);
           
                        Hashtable params = new Hashtable();
                        // The category SID goes to the search action as its only parameter, under
                        // the key SID.
                        params.put("SID", categorySid);
                        SearchItemTypeAction action = new SearchItemTypeAction(categoryId, params, categoryTemplateName, categoryTitle, categoryType);
                        // The parsed category type is both the event type and the action type.
                        SearchEvent event = new SearchEvent(categoryType, categoryId, action);     
                        SearchResponsePage responsePage = new SearchResponsePage(new SearchPage(categorySearchPageId));
                        
                        m_searchScreen = (SearchScreen)m_app.getScreen(553);
            
                        m_searchScreen.m_pushResultsToSearchStack = true;
                        m_searchScreen.setSearchResponsePage(responsePage);
                        m_searchScreen.setSearchBarComponent(null);
                        
                        m_searchScreen.startSearch(event);
                    }
                    else
                    {
                        dealt = false;
                    }
                    break;
            }

            if (dealt)
            {
                evt.consume();
            }
        }
    }      
    
    private void showWaitingDialog()
    {
        // The dialog follows the look-and-feel's current day or night mode and carries cancel
        // command 100040, which setCommandListener routes back to this screen.
        m_searchingDialog =  TMLookAndFeel.getInstance().createSearchingDialog(TMLookAndFeel.getInstance().isDayMode(), 
                    100040, Translator.getText(35));
        m_searchingDialog.setCommandListener(this);
        m_searchingDialog.show();
      } 
    
    public void onHideScreen()
    {
        super.onHideScreen();
        // The dialog is disposed only when it is still the current dialog, but the reference is
        // cleared either way.
        if (m_searchingDialog != null)
        {
            if (ScreenManager.getCurrentDialog() == m_searchingDialog)
                {
                    ScreenManager.disposeDialog();
                }
                m_searchingDialog = null;
        }
    }    

    private void stopPrevSearch()
    {
        // Clearing the reference makes a second cancel do nothing.
        if (m_searchScreen != null)
        {
            m_searchScreen.stopSearch();    
            // Removes the search screen from the screen manager after stopping its search.
            ScreenManager.removeScreen(m_searchScreen, true);
            m_searchScreen = null;
        }
    }

    /**
     * Committing text in a field starts nothing; a search starts only from the Go or category
     * buttons.
     */
    public void onCommitChange(TextArea textField){}

    public void onGps()
    {
        super.onGps();

        // Forwards the GPS event to the same stacked screen that onShowScreen notifies, when it is
        // present.
        AScreen mainScreen = ScreenManager.peek(501);
        if (mainScreen != null)
        {
            mainScreen.onGps();
        }
    }
}
