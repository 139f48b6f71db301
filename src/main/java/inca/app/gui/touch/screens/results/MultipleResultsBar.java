/*
 * A header bar for the search-results map screen that shows two labels above a row of Previous and
 * Next buttons and steps through the results. The constructor fixes one of two modes: a static
 * mode with a title on the left and an index-of-size counter on the right, or a search mode with
 * two centred labels, the second holding the search string. The bar keeps no index of its own; it
 * reads and changes the current index, the result count and the last-button-state flag on the
 * owning SearchResultsOnMapScreen, then asks that screen to show its bubble.
 */
package inca.app.gui.touch.screens.results;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.ExTouchButton;

public class MultipleResultsBar extends Container implements ActionListener {

    private ExTouchButton m_nextButton;
    private ExTouchButton m_prevButton;
    private TMLabel m_leftLabel;
    private TMLabel m_rightLabel;
    private SearchResultsOnMapScreen m_searchResultScreen;
    private Container mainContainer;
    private Container upperContainer;
    private Container lowerContainer;
    /**
     * Set by each constructor before init, because every label and layout step branches on it.
     */
    private boolean m_isStaticResult = false;
    private Command m_backCmd;

    /**
     * Static mode: the first counter text is built from the screen's current index and its results
     * to show, so those must be set before this bar is created.
     */
    public MultipleResultsBar(SearchResultsOnMapScreen searchResultScreen, String titleForResults, Command backCmd) {
        m_isStaticResult = true;
        m_searchResultScreen = searchResultScreen;
        m_backCmd = backCmd;
        init(titleForResults, getCounter());
    }

    public MultipleResultsBar(SearchResultsOnMapScreen searchResultScreen, String titleForResults, String searchString, Command backCmd) {
        m_isStaticResult = false;
        m_searchResultScreen = searchResultScreen;
        m_backCmd = backCmd;
        init(titleForResults, searchString);
    }

    /**
     * Labels, containers and buttons must all exist before initBar assembles them, and
     * mainContainer must be built before it is sized and wrapped by getHeader.
     */
    public void init(String titleForResults, String searchString) {
        setLayout(new BorderLayout());
        // Creating labels
        createLabels(titleForResults, searchString);
        // Init loyouts and containers
        initContainers();
        // Create buttons
        createButtons();
        // Mounting components
        initBar();
        // Adding label and buttons to a screen
        mainContainer.setPreferredW(Display.getInstance().getDisplayWidth(m_searchResultScreen));

        Container headerContainer = m_searchResultScreen.getHeader(mainContainer, m_backCmd, true, true, this, false, "TopBarBackBtn");
        mainContainer.setUIID("MultipleResultsBarMain");

        m_searchResultScreen.setHeader(headerContainer);
    }

    private void initContainers() {
        upperContainer = new Container();
        upperContainer.setUIID("MultipleResultsBarUpper");

        lowerContainer = new Container(new GridLayout(1, 2));

        // A screen taller than wide gets the portrait style, any other gets landscape; sizeChanged
        // updates it later.
        if (Display.getInstance().getFullScreenHeight() > Display.getInstance().getFullScreenWidth()) {
            lowerContainer.setUIID("MultipleResultsBarLowerPortrait");
        } else {
            lowerContainer.setUIID("MultipleResultsBarLowerLandscape");
        }

        if (m_isStaticResult) {
            upperContainer.setLayout(new BorderLayout());
        } else {
            upperContainer.setLayout(new FlowLayout(Component.CENTER));
        }

        mainContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    }

    private void initBar() {
        if (m_isStaticResult) {
            upperContainer.addComponent(BorderLayout.WEST, m_leftLabel);
            upperContainer.addComponent(BorderLayout.EAST, m_rightLabel);
        } else {
            upperContainer.addComponent(m_leftLabel);
            upperContainer.addComponent(m_rightLabel);
        }

        lowerContainer.addComponent(m_prevButton);
        lowerContainer.addComponent(m_nextButton);

        mainContainer.addComponent(upperContainer);
        mainContainer.addComponent(lowerContainer);
    }

    private void createLabels(String titleForResults, String searchString) {
        m_leftLabel = new TMLabel(titleForResults);
        m_rightLabel = new TMLabel(searchString);

        if (m_isStaticResult) {
            m_leftLabel.setUIID("MultipleResultsTitle");
            m_rightLabel.setUIID("MultipleResultsCounter");
        } else {
            m_leftLabel.setUIID("MultipleResultsNearBy");
            m_rightLabel.setUIID("MultipleResultsSearchTerm");
        }
    }

    private void createButtons() {
        // Create Next Btn
        m_nextButton = new ExTouchButton(new Command(null, 100099), this, "MultipleResultsRightBtn");
        m_nextButton.setText(2, Translator.getText(363), 1);
        // Create Previous Btn
        m_prevButton = new ExTouchButton(new Command(null, 100100), this, "MultipleResultsLeftBtn");
        m_prevButton.setText(2, Translator.getText(1265), 1);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.isConsumed()) {
            return;
        }

        switch (evt.getCommand().getId()) {
            case 100099:
                // At the last index Next changes nothing; the buttons are refreshed and the event
                // is returned unconsumed. With 3 results at index 2, the index stays 2.
                if (m_searchResultScreen.m_currentLocationIndex == m_searchResultScreen.m_searchResultSize - 1) {
                    checkAndChangeButtonState();
                    return;
                } else {
                    m_searchResultScreen.m_currentLocationIndex++;
                }
                break;
            case 100100:
                if (m_searchResultScreen.m_currentLocationIndex <= 0) {
                    checkAndChangeButtonState();
                    return;
                } else {
                    m_searchResultScreen.m_currentLocationIndex--;
                }
                break;
            default:
                // Other commands are neither handled nor consumed.
                return;
        }

        // Only static mode has a counter; setCounter would throw in search mode.
        if (m_isStaticResult) {
            setCounter(getCounter());
        }

        // showButtons
        checkAndChangeButtonState();
        m_searchResultScreen.showBubble();

        evt.consume();
    }
    /**
     * Sets the counter text; only allowed for static results.
     * @param counterStr
     */
    public void setCounter(String counterStr) {
        if (m_isStaticResult) {
            m_rightLabel.setText(counterStr);
        } else {
            throw new IllegalArgumentException("Setting 'Counter' is not alllowed in none search option!");
        }
        
        invalidate();
    }

    public void setPrevButtonEnabled(boolean enabled) {
        // Calls setEnabled only when the state actually changes.
        if (m_prevButton.isEnabled() != enabled) {
            m_prevButton.setEnabled(enabled);
        }
    }

    public void setNextButtonEnabled(boolean enabled) {
        if (m_nextButton.isEnabled() != enabled) {
            m_nextButton.setEnabled(enabled);
        }
    }

    /**
     * Branches are tried in order: one result or none at index 0 disables both; the last index
     * enables only Previous; index 0 or below enables only Next; otherwise both. The screen's
     * m_isLastStateWasDefault flag records that both were last enabled, so moves within the middle
     * skip the update. With 5 results: index 4 gives Previous only, index 2 enables both and sets
     * the flag, index 3 then changes nothing.
     */
    public void checkAndChangeButtonState() {
        if (m_searchResultScreen.m_searchResultSize <= 1 && m_searchResultScreen.m_currentLocationIndex == 0) {
            setNextButtonEnabled(false);
            setPrevButtonEnabled(false);
            m_searchResultScreen.m_isLastStateWasDefault = false;
        } else if (m_searchResultScreen.m_currentLocationIndex >= m_searchResultScreen.m_searchResultSize - 1) {
            setNextButtonEnabled(false);
            setPrevButtonEnabled(true);
            m_searchResultScreen.m_isLastStateWasDefault = false;
        } else if (m_searchResultScreen.m_currentLocationIndex <= 0) {
            setNextButtonEnabled(true);
            setPrevButtonEnabled(false);
            m_searchResultScreen.m_isLastStateWasDefault = false;
        } else if (m_searchResultScreen.m_isLastStateWasDefault == false) {
            setNextButtonEnabled(true);
            setPrevButtonEnabled(true);
            m_searchResultScreen.m_isLastStateWasDefault = true;
        }
    }

    protected String getCounter() {
        String counterString = Translator.getText(1574);
        // Shown one-based: index + 1 is added as a number before joining the empty string, so
        // index 0 becomes "1".
        counterString = Translator.replaceText(counterString,
                "<index>", m_searchResultScreen.m_currentLocationIndex + 1 + "");

        // The size counts the results to show, 0 when that list is null, not m_searchResultSize
        // used for navigation. Index 2 with four results gives 3 and 4.
        counterString = Translator.replaceText(counterString,
                "<size>", (m_searchResultScreen.m_searchResultsToShowOnMap == null ? 0 : m_searchResultScreen.m_searchResultsToShowOnMap.size()) + "");

        return counterString;
    }

    public void sizeChanged(int w, int h) {
        // Width greater than height selects landscape, otherwise portrait; only the button row's
        // style changes.
        if (w > h) {
            if (lowerContainer.getUIID() != "MultipleResultsBarLowerLandscape") {
                lowerContainer.setUIID("MultipleResultsBarLowerLandscape");
            }
        } else {
            if (lowerContainer.getUIID() != "MultipleResultsBarLowerPortrait") {
                lowerContainer.setUIID("MultipleResultsBarLowerPortrait");
            }
        }
    }
}
