/*
 * Lets the user pick a country from a filterable list and applies the choice to the app. The
 * constructor reads the grouped country table once and builds the default list: the current
 * country, then the default country if it differs, then a separator row with no code, then all
 * other countries. Commits from the header text field reach onCommitChange, which filters names by
 * word prefix and swaps in a new list model. A row selection arrives as command 1009 in
 * actionPerformed, which sets the app's country, updates the optional search bar and pops the
 * screen.
 */
package inca.app.gui.touch.screens.country;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.interfaces.ISearch;
import inca.app.resources.Countries;
import inca.app.resources.Country;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

public class ChooseCountryScreen extends BaseScreen implements ActionListener, CommitChangeListener {

    TMList m_list;

    protected TMTextArea  m_message;

    /**
     * Static, so every instance shares it; setFullCountryList sets it to the separator's position,
     * and it is reset to -1 when a filter or a short list has no separator row.
     */
    private static int m_separatorIndex = -1;
    protected ScrollableContainer m_mainContainer;

    protected CountryListCellRenderer m_cellRenderer;
    /**
     * Rows now shown; replaced whole by setFullCountryList or filter, and indexed by the list's
     * selected index in setCountry.
     */
    protected Country[]               m_fullCountryList;
    /**
     * Countries grouped into sub-arrays, read once here and scanned in group order by both list
     * builders.
     */
    private Country[][]               m_allCountries;
    TMTextField                      m_headerEditBox;
    private SearchBarComponent m_searchBar;

    /**
     * Lower-cased text of the last applied filter: empty after a cleared filter, null before any
     * filter.
     */
    private String   m_lastFilter = null;

    public ChooseCountryScreen() {
        super(Polaris.m_app, 539);
        this.fullScreen = false;
        setUIID("ChooseCountryScreen");
        // Order matters: setFullCountryList reads m_allCountries, and createCenterComponent uses
        // the edit box from createHeaderComponent and the list from setFullCountryList.
        m_allCountries = IncaResourceManager.getInstance().getCountries().m_countries;
        setFullCountryList();
        createHeaderComponent();
        Container content = createCenterComponent();
        setContentPane(content);
    }

    /**
     * Call after construction with a non-null bar, since both the bar and the renderer are
     * dereferenced; the tick mark then follows the bar's country rather than the app's.
     */
    public void setSearchBar(SearchBarComponent searchBar) {
        this.m_searchBar = searchBar;
        this.m_cellRenderer.setCurrentCountry(m_searchBar.getCurrentCountry().m_name);
    }

    protected void createHeaderComponent() {
        Container header = new Container(new BorderLayout());
        header.setUIID("HeaderContainer");
        // Add title.
        TMLabel formTitleLabel = new TMLabel(Translator.getText(1242));
        formTitleLabel.setAlignment(Component.CENTER);
        formTitleLabel.setUIID("HeaderTitleLabel");
        header.addComponent(BorderLayout.CENTER, formTitleLabel);

        // Set back button.
        Command backCommand = new Command(null, 1007);
        setBackCommand(backCommand);
        header.addComponent(BorderLayout.WEST, TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(backCommand, this, TMLookAndFeel.getInstance().isDayMode()));

        m_headerEditBox = createFilterTextField(Translator.getText(1113));
        m_headerEditBox.setUIID("ChooseCountryScreenTextField");
        m_headerEditBox.setHideVkOnFocusLost(true);

        m_message = new TMTextArea(Translator.getText(1290));
        m_message.setUIID("ChooseCountryNoMatchingCountriesText");
        m_message.setConstraint(6);

        // Text Field Container.
        Container incont = new Container(new BorderLayout());
        incont.setUIID("SearchHeaderSub");
        incont.addComponent(BorderLayout.CENTER, m_headerEditBox);

        header.addComponent(BorderLayout.SOUTH, incont);
        setHeader(header);
        invalidate();
        layoutContainer();

    }

    protected TMTextField createFilterTextField(String txt) {
        TMTextField txtField = new TMTextField();
        txtField.setHint(txt);
        txtField.setUseEllipsisAttEndOfText(false);
        txtField.setDisplayInputMode(false);
        // Commits from this field go to onCommitChange, which drives filtering.
        txtField.setCommitChangeListener(this);

        txtField.setHandlesInput(true);

        return txtField;
    }

    /**
     * An empty prefix restores the default list with its separator; a non-empty one keeps only
     * matches in group order, with no pinned entries or separator.
     */
    private void filter(String prefix) {

        if (prefix.length() < 1) {
            setFullCountryList();
            m_lastFilter = "";
        } else {
            Vector vec = new Vector();

            String s = prefix.toLowerCase();
            m_lastFilter = s;
            m_separatorIndex = -1;
            String name;
            int index;
            int i;
            for (i = 0; i < m_allCountries.length; i++) {
                for (int j = 0; j < m_allCountries[i].length; j++) {
                    name = m_allCountries[i][j].m_name.toLowerCase();
                    index = name.indexOf(s);
                    // Match only at the start of a word.
                    while (index >= 0) {
                        // A hit counts only at the start of the name or right after a space or
                        // hyphen: in "bosnia and herzegovina", "her" matches at index 11 after a
                        // space, while "zeg" is found only mid-word, so the search moves to later
                        // hits until none remain.
                        if ((index == 0) || (" -".indexOf(name.charAt(index - 1)) >= 0)) {
                            vec.addElement(m_allCountries[i][j]);
                            break;
                        }
                        index = name.indexOf(s, index + 1);
                    }
                }
            }

            m_fullCountryList = new Country[vec.size()];
            for (i = 0; i < vec.size(); i++) {
                m_fullCountryList[i] = (Country) vec.elementAt(i);
            }
        }
    }

    protected Container createCenterComponent() {
        // Up and down focus both point back to the edit box, so focus stays in the field.
        m_headerEditBox.setNextFocusDown(m_headerEditBox);
        m_headerEditBox.setNextFocusUp(m_headerEditBox);


        setFocused(m_headerEditBox);

        m_list = new TMList();
        m_list.setModel(new DefaultListModel(m_fullCountryList));
        m_list.setUIID("MyPlacesList");

        // The renderer's constructor reads m_list, so the list must already exist.
        m_cellRenderer = new CountryListCellRenderer(this);
        m_list.setListCellRenderer(m_cellRenderer);

        m_mainContainer = new ScrollableContainer(m_list, true);
        m_mainContainer.setFixPosOnRotate(true);
        return m_mainContainer;
    }


    /**
     * With one country, or two where default and current differ, only the pinned entries are kept
     * and no separator is made. Otherwise the array gets one extra slot for the separator. Its
     * size assumes m_countryCount equals the number of entries across all groups.
     */
    private void setFullCountryList() {
        Countries countriesResource = IncaResourceManager.getInstance().getCountries();
        int indexCorrector = 0;
        if ((countriesResource.m_countryCount == 1) || ((countriesResource.m_countryCount == 2) && (countriesResource.m_defaultCountry != countriesResource.m_currCountry))) {
            m_fullCountryList = new Country[countriesResource.m_countryCount];
            m_fullCountryList[0] = countriesResource.m_currCountry;
            if (countriesResource.m_defaultCountry != countriesResource.m_currCountry) {
                m_fullCountryList[1] = countriesResource.m_defaultCountry;
            }
            m_separatorIndex = -1;
        } else {
            m_fullCountryList = new Country[countriesResource.m_countryCount + 1];
            m_fullCountryList[0] = countriesResource.m_currCountry;
            indexCorrector++;
            if (countriesResource.m_defaultCountry != countriesResource.m_currCountry) {
                m_fullCountryList[1] = countriesResource.m_defaultCountry;
                indexCorrector++;
            }

            // Separator entry has no country code.
            m_separatorIndex = indexCorrector;
            m_fullCountryList[m_separatorIndex] = new Country(null, null, 0, 0, 0, 0, 0, 0);
            indexCorrector++;

            // indexCorrector is the output slot of the current group's start, and each pinned
            // country met pulls later entries back by one. For groups [A,B] and [C,D,E] with
            // current B and default D: B, D, separator, then A at 3, B skipped, C at 4, D skipped,
            // E at 5.
            for (int i = 0; i < m_allCountries.length; i++) {
                for (int j = 0; j < m_allCountries[i].length; j++) {
                    if (m_allCountries[i][j] == countriesResource.m_currCountry || m_allCountries[i][j] == countriesResource.m_defaultCountry) {
                        indexCorrector--;
                    } else {
                        m_fullCountryList[j + indexCorrector] = m_allCountries[i][j];
                    }
                }
                indexCorrector += m_allCountries[i].length;
            }
        }
    } // setFullCountryList

    @Override
    public void actionPerformed(ActionEvent event) {
        Country country;
        Command cmd = event.getCommand();

        if (cmd != null) {
            switch (cmd.getId()) {
                case 1007: {
                    ScreenManager.pop(true);
                    break;
                }
                // 1009 is the row command id given to the cell renderer; a separator row has a
                // null code and is ignored, so the screen stays open.
                case 1009:
                    country = (Country) m_list.getModel().getItemAt(m_list.getModel().getSelectedIndex());
                    if (country != null) {
                        if (country.m_code != null) {
                            setCountry(country);
                            if (m_searchBar != null) {
                                m_searchBar.setCountry(country);
                            }
                            ScreenManager.pop(true);
                        }
                    }
                    break;
            }
        }
        super.actionPerformed(event);
    }

    private void setCountry(Country country) {
        // The country is taken from the list's selected row, not from the parameter; the app
        // returns the new map centre.
        Location newMapCenter = m_app.setCurrCountryAndUpdateMap(m_fullCountryList[m_list.getSelectedIndex()]);
        // Without a search flow, an unresolved centre is reverse geocoded. With one, the flow is
        // told the change has finished, and the current screen becomes the new flow listener if it
        // is an ISearch.
        if (m_app.getSearchFlowListener() == null) {
            if (!newMapCenter.m_isResolved) {
                m_app.reverseGeoCode(newMapCenter);
            }
        } else {
            m_app.getSearchFlowListener().ChangeCountryFinished(newMapCenter);
            AScreen curScrn = ScreenManager.current();
            if (curScrn instanceof ISearch) {
                m_app.setSearchFlowListener((ISearch) curScrn);
            }
        }
    }

    @Override
    public void onGps() {
        super.onGps();
        RoutePlannerChooseLocationScreen.checkRealNav(m_app);
    }

    @Override
    public void onCommitChange(TextArea ta) {
        // Only commits made while the edit box has focus trigger filtering.
        if (getFocused() == m_headerEditBox) {
            // The same text as last time, ignoring case, only repaints; otherwise the list is
            // rebuilt and its first row is preselected.
            if (m_lastFilter != null && m_lastFilter.equalsIgnoreCase(m_headerEditBox.getText())) {
                repaint();
            } else {
                filter(m_headerEditBox.getText());
                DefaultListModel model = new DefaultListModel(m_fullCountryList);
                if (model.getSize() > 0) {
                    model.setSelectedIndex(0);
                }
                m_list.setModel(model);
                // An empty result puts the no-match message into the scroll container; a non-empty
                // one makes sure the list is there.
                if (m_fullCountryList != null && m_fullCountryList.length == 0) {
                    if (!m_mainContainer.contains(m_message)) {
                        m_mainContainer.addComponent(BorderLayout.CENTER, m_message);
                    }
                } else {
                    if (!m_mainContainer.contains(m_list)) {
                        m_mainContainer.addComponent(BorderLayout.CENTER, m_list);
                    }
                }
                this.revalidate();
            }
        }
    }
}
