package inca.app.gui.touch.screens.search;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.text.IInputMethodActionListener;
import com.welrevia.dev.api.IVoiceRecognizeListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.Header;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.commute.HomeWorkDefineScreen;
import inca.app.gui.touch.screens.country.ChooseCountryScreen;
import inca.app.gui.touch.screens.homescreen.HomeScreen;
import inca.app.protocol.search.SearchEvent;
import inca.app.resources.Countries;
import inca.app.resources.Country;
import inca.app.resources.IncaResourceManager;
import inca.app.utils.SearchAutoCompleteDictionary;
import inca.engines.advertise.BannerAdvertiseEngine;

import java.util.Vector;

/**
 * The SearchBar UI component - it is a text box with buttons around it to serve searching needs
 * (search "go" button, country button and current country, stt button...)
 */
public class SearchBarComponent extends Container
                                implements IAlarmWaiter, Animation, ActionListener, IInputMethodActionListener, IVoiceRecognizeListener, CommitChangeListener {
    /**
     * Vertical offset from m_origY last applied by animate(): 0 when fully shown, -getHeight()
     * when slid fully out.
     */
    public int             m_animValue;

    /**
     * A flag which indicates whether search results should be pushed onto the navigation stack
     */
    public boolean         m_pushResultsToSearchStack = true;
    
    /**
     * True while the "No results" label sits in m_searchingCont in place of the searching label
     * and sprite; hidehint() uses it to put them back.
     */
    private boolean m_needResetHint = false;
    
    private AScreen        m_screen;
    private Polaris        m_app;
    private Location       m_locationForSearch;
    private Country        m_currentCountry;

    private Countries      m_countries;

    private Container      m_searchInputCont;
    private TMTextField    m_searchInput;
    private Container      m_searchInputFieldContainer;
    private ExTouchButton  m_searchButton;
    private TMLabel        m_poweredBy;
    
    private TMSprite       m_searchingSprite;
    private TMLabel        m_searchingLabel;
    private SearchScreen   m_searchScreen;
    
    private SearchAutoCompleteDictionary m_searchDictionary = null;
    private ExTouchButton  m_sttButton = null;
    private boolean        m_minimal = false;

    private ExTouchButton   m_countryButton;
    private TMLabel         m_countryFlag;

    /**
     * Non-null only while a slide motion runs; animate() clears it when the motion finishes and
     * deregisters on the next frame.
     */
    public Motion           m_locationMotion;
    /**
     * Y of the bar at rest; animate() places the bar at m_origY + m_animValue.
     */
    public int              m_origY;
    private boolean         m_isEntryMotion;
    private TMTextArea      m_searchTip;
    private Container       m_searchingCont;
    private TMLabel         m_noResultsHintLabel;
    
    /**
    * The class ctor
    *
    * @param app The Polaris application instance
    * @param screen The parent screen within which the search bar will reside
    */
   public SearchBarComponent( Polaris app, BaseScreen screen ) {
        this(app, screen, false);
   }

    /**
     * The class ctor
     *
     * @param app The Polaris application instance
     * @param screen The parent screen within which the search bar will reside
     * @param hasChooseFromMapLink Whether to display a "choose from map" link
     */
   public SearchBarComponent( Polaris app, BaseScreen screen, boolean hasChooseFromMapLink ) {
       super();
       this.setUIID("WhereToComponent");
       this.m_app = app;
       this.m_screen = screen;

        // the location from which the search is initiated
        m_locationForSearch = null;

        m_countries = IncaResourceManager.getInstance().getCountries();

        this.setLayout(new BoxLayout( BoxLayout.Y_AXIS) );

        m_searchInputCont = new Container( new BorderLayout() );
        m_searchInput = new TMTextField("");
        /**
        * We don't want to see more of the text than the field can display, so no ellipsis should
        * be added
        */
        m_searchInput.setUseEllipsisAttEndOfText(false);
        m_searchInput.setDisplayInputMode(false);
        m_searchInput.setUIID("WhereToTextInputRight2");
        m_searchInput.setEditable(true);
        m_searchInput.addActionListener(this);
        m_searchInput.setImeAction(2);
        m_searchInput.setDisplayInputMode(false);
        m_searchInput.setInputMethodActionListener(this);
        m_searchInput.setHideVkOnFocusLost(true);
        // Every focus direction points back to the field, so key navigation never moves focus out
        // of it.
        m_searchInput.setNextFocusDown(m_searchInput);
        m_searchInput.setNextFocusUp(m_searchInput);
        m_searchInput.setNextFocusLeft(m_searchInput);
        m_searchInput.setNextFocusRight(m_searchInput);
        m_searchInput.setCommitChangeListener(this);
        
        // The same dictionary is used for auto-complete, for the "recently entered" check in
        // prepareToPerformSearch and for the country set in setCountry.
        m_searchDictionary = new SearchAutoCompleteDictionary(m_app);
        m_searchInput.setAutoComplete(m_searchDictionary);
        
        m_searchInputFieldContainer = new Container( new BorderLayout() );
        m_searchInputFieldContainer.addComponent(BorderLayout.CENTER, m_searchInput);
        m_searchInputCont.addComponent(BorderLayout.CENTER, m_searchInputFieldContainer);
        m_searchButton = new ExTouchButton(new Command(null, 100088), this, "WhereToTextGoButton");
        m_searchButton.setText(2, Translator.getText(1739), 1);
        m_searchButton.setEnabled(true);
        m_searchInputCont.addComponent(BorderLayout.EAST, m_searchButton);

        //check whether the stt button should be on the search bar
        if ( IncaResourceManager.getInstance().getCustomization().isTrue("USE_STT") && m_app.m_sysServices.isVoiceRecognizeSupported() ) {
          m_sttButton = new ExTouchButton(new Command(null, 100105), this, "SttButton");
          m_sttButton.setContentFromStyle(2);
          m_searchInputFieldContainer.addComponent(BorderLayout.WEST, m_sttButton);
        }

        this.addComponent(m_searchInputCont);

        /**
        * Display the POWERED BY ... logo, or the search tip label
        */
        if ( IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_POWERED_BY_LOGO") ) {
            m_poweredBy = new TMLabel();
            m_poweredBy.setUIID("WhereToPoweredByImage");

            Container poweredByContainer = new Container( new FlowLayout(Component.CENTER) );
            poweredByContainer.addComponent(m_poweredBy);

            this.addComponent(poweredByContainer);
        } else {
            m_searchTip = new TMTextArea(Translator.getText(1182));
            m_searchTip.setGrowByContent(true);
            m_searchTip.setMaxDisplayedLines(4);
            m_searchTip.setEditable(false);
            m_searchTip.setUIID("WhereToTextTip");

            this.addComponent( m_searchTip );
        }
        
        if (hasChooseFromMapLink) {
            Container linkContainer = new Container();
            linkContainer.setLayout(new BorderLayout());
            linkContainer.setUIID("CommuteChooseMapContainer");
            TMTextArea labelCommuteTip = new TMTextArea(Translator.getText(1680));
            labelCommuteTip.setUIID("CommuteTip");
            labelCommuteTip.setMaxDisplayedLines(1);
            linkContainer.addComponent(BorderLayout.WEST, labelCommuteTip);
            ExTouchButton linkButton = new ExTouchButton(new Command(null, 100070), m_screen, "CommuteMapLink");
            linkButton.setText(3, Translator.getText(472), 1);
            linkContainer.addComponent(BorderLayout.CENTER, linkButton);
            
            this.addComponent(linkContainer);
        }
        
        /**
        * Create a "search progress" container which will contain the "SEARCHING..." label as well
        * as the progress sprite
        */

        m_searchingCont = new Container( new FlowLayout(Component.CENTER) );

        m_searchingSprite = new TMSprite(1);
        m_searchingSprite.setVisible(false);

        m_searchingLabel = new TMLabel(Translator.getText(1496));
        m_searchingLabel.setUIID("WhereToTextSearching");
        m_searchingLabel.setVisible(false);

        if ( m_searchingCont.isRTL() ) {
            m_searchingCont.addComponent(m_searchingSprite);
            m_searchingCont.addComponent(m_searchingLabel);
        } else {
            m_searchingCont.addComponent(m_searchingLabel);
            m_searchingCont.addComponent(m_searchingSprite);
        }

        this.addComponent(m_searchingCont);

        // The button is always built, because setVisibility(), animate() and
        // setSearchControlsEnabled() use it even when it is not added below.
        m_countryButton = new ExTouchButton( new Command(null, 100089), this, "WhereToCountryButton");
        m_countryButton.setFocusable(true);
        m_countryFlag = new TMLabel();
        m_countryFlag.setUIID("WhereToCountryFlag");
        m_countryButton.addComponent(BorderLayout.WEST, m_countryFlag);
        m_countryButton.setContentFromStyle(4);

        if (m_countries.m_countryCount > 1) {
            // only display the country button if we support more than one country
            this.addComponent(m_countryButton);
        }

        // update the controls
        updateControls();

        // the search bar is shown right away only together with the "choose from map" link
        setVisibility(hasChooseFromMapLink);
        
        /**
         * Shown as a "No results" hint instead of the progress
         */
        m_noResultsHintLabel = new TMLabel(Translator.getText(223));
        m_noResultsHintLabel.setAlignment(CENTER);
        m_noResultsHintLabel.setUIID("WhereToTextNoResults");
    }

    /**
     * Setting the visibility of the component
     * @param visible TRUE-exsit, FALSE-not
     */
    protected void setVisibility(boolean visible)
    {
        this.setVisible(visible);
        m_countryButton.setVisible(visible);
        if (visible)
        {
            setSearchControlsEnabled( visible );
        }
    }

    public void setSize(Dimension d) {
    	// Compared before super.setSize(), because afterwards the sizes are always equal. The
    	// preferred size is marked for recalculation only on a real change.
    	boolean shouldCalc = false;
    	
    	if ( d.getHeight() != this.getHeight() || d.getWidth() != this.getWidth() ) {
    		shouldCalc = true;
    	}
    	
        super.setSize(d);
        
        if ( shouldCalc ) {
        	this.setShouldCalcPreferredSize(true);        	
        }
    }

    /**
     * On screens other than the home screens the width is the smaller screen side, e.g. 480 for
     * 480x800, so it is the same in portrait and landscape. The bar is laid out at that width
     * first so the height takes the wrapped search tip into account.
     */
    public Dimension calcPreferredSize() {
        Dimension d = null;

        if( (m_screen instanceof HomeScreen) || (m_screen instanceof HomeWorkDefineScreen )) {
            d = super.calcPreferredSize();
        } else {
            // set the minimum width so that the bar can be centered when placed in a small screen
            // (like when displayed in a tab)
            Display display = Display.getInstance();
            int w = Math.min(display.getFullScreenWidth(), display.getFullScreenHeight());

            setWidth(w);
        	layoutContainer();
            d = super.calcPreferredSize();
            d.setWidth(w);
        }

        return d;
    }

    /**
     * Safe to call repeatedly. It puts back the searching label and sprite if the no-results hint
     * replaced them, then hides the whole progress row.
     */
    public void hidehint(){
        if (m_needResetHint){
            m_needResetHint = false;
            m_noResultsHintLabel.setVisible(false);
            m_searchingCont.removeAll();
            m_searchingCont.addComponent(m_searchingLabel);
            m_searchingCont.addComponent(m_searchingSprite);
            this.repaint();
        }
        m_searchingLabel.setVisible(false);
        m_searchingSprite.setVisible(false);
        m_searchingSprite.stopAnimation();
        m_searchingCont.setVisible(false);
    }

    /**
     * Swaps the progress content for the no-results label. Clearing m_searchScreen makes a later
     * stopSearch() do nothing.
     */
    public void showNoResultTip(){
        m_searchingSprite.setVisible(false);
        m_searchingSprite.stopAnimation();
        m_needResetHint = true;
        m_searchingCont.removeAll(); 
        m_noResultsHintLabel.setVisible(true);
        m_searchingCont.addComponent(m_noResultsHintLabel);
        m_searchingCont.setVisible(true);
        m_searchScreen = null;
        this.repaint();
    }

    public void setSearchInputHint(String string){
        m_searchInput.setHint(string,"WhereToTextInputRight2");
    }

    /**
     * Acts only when the direction changes, so repeated calls for the same direction don't restart
     * the slide.
     */
    public void startAnimation(boolean isEntryMotion) {
        if (m_isEntryMotion != isEntryMotion) {
            m_isEntryMotion = isEntryMotion;
            int duration = AnimDuration.get("WhereToComponent");
            int startY;
            m_searchInput.setFocus(false);
            if (isEntryMotion) {
                setSearchControlsEnabled( true );
                // An exit slide still running is replaced from its current value, so the bar
                // doesn't jump back to fully hidden.
                if (m_locationMotion != null) {
                    startY = m_locationMotion.getValue();
                    m_locationMotion = null;
                } else {
                    startY = -this.getHeight();
                }
                m_locationMotion = Motion.createLinearMotion(startY, 0, duration);
            } else {
                // The exit starts from the last applied offset, so an entry in progress reverses
                // smoothly.
                m_locationMotion = Motion.createLinearMotion(m_animValue, -this.getHeight(), duration);
            }
            m_screen.registerAnimated(this);
            m_locationMotion.start();
        }
    }

   /**
    * Shows the search bar, in its minimal or full version
    */
    public void showSearchComponent( boolean minimal ) {
    	showSearchComponent(minimal, true);
    }


    /**
    * Shows the search bar, in its minimal or full version
    */
   public void showSearchComponent( boolean minimal, boolean requestEdit ) {
       this.setVisible( true );
       m_minimal = minimal;
        if ( m_countryButton.getParent() != null ){
            m_countryButton.getParent().removeComponent(m_countryButton);
        }
        if (minimal) {
            setUIID("WhereToComponentMinimal");
            m_searchInput.setUIID("WhereToTextInput");
            m_searchInput.setText("");
            m_searchInput.setFocusable(false);

            if ( m_searchTip != null ) {
                removeComponent( m_searchTip );
            }
            removeComponent( m_searchingCont );
            m_searchInputCont.removeComponent( m_searchButton );
            setSize( getPreferredSize() );
            invalidate();
        } else {
            setUIID("WhereToComponent");
            m_searchInput.setUIID("WhereToTextInputRight2");
            m_searchInput.setFocusable(true);

            if ( m_searchTip != null && m_searchTip.getParent() == null ) {
                addComponent(m_searchTip);
            }
            if ( m_searchingCont.getParent() == null ) {
                addComponent(m_searchingCont);
            }
            if ( m_searchButton.getParent() == null ) {
                m_searchInputCont.addComponent(BorderLayout.EAST, m_searchButton);
            }

            invalidate();
            this.setSize( getPreferredSize() );

            m_screen.setFocused(m_searchInput);

            if ( requestEdit ) {
                Display.getInstance().requestEdit(m_searchInput);
            }

            this.repaint();
        }
   }

   public boolean isMinimal() {
        return m_minimal;
   }

    /**
     * Moves the bar by the motion value each frame. The repainted height adds the distance moved,
     * so the old and new areas are both refreshed. For example, a 100-high bar moving from y=-40
     * to y=-20 repaints from -40 over 120 pixels. Returns false, so painting relies only on the
     * explicit repaint calls.
     */
    public boolean animate(){
        if (m_locationMotion != null) {
            setVisible(true);
            m_countryButton.setVisible(true);
            boolean motionFinished = m_locationMotion.isFinished();
            m_animValue = m_locationMotion.getValue();
            int prevY = this.getY();
            setY(m_origY + m_animValue);
            if (motionFinished) {
                m_locationMotion = null;
                m_screen.setFocused(m_searchInput);
            }
            m_screen.repaint(this.getX(), prevY, this.getWidth(), this.getHeight() + ((m_isEntryMotion ? 1: -1) * (this.getY() - prevY)) );
        } else {
            m_screen.deregisterAnimated(this);
            m_searchInput.setFocus(true);
            if (!m_isEntryMotion) {
                setVisible(false);
                m_countryButton.setVisible(false);
                m_screen.repaint(this.getX(), this.getY(), this.getWidth(), this.getHeight());
                m_screen.removeLayer(this);
            }
        }
        return false;
    }

    /**
     * The clip starts at the header's top (or 0 without a header), so the part of a sliding bar
     * above that line is not drawn.
     */
    public void paint(Graphics g){
        Header h = m_screen.getHeader(false);
        int y = 0;
        if (h != null){
            y = h.getAbsoluteY();
        }
        g.clipRect(0, y, m_screen.getWidth(), m_screen.getHeight());
        super.paint(g);
    }

    public void paintBackground(Graphics g){
        Header h = m_screen.getHeader(false);
        int y = 0;
        if (h != null){
            y = h.getAbsoluteY();
        }
        g.clipRect(0, y, m_screen.getWidth(), m_screen.getHeight());
        super.paintBackground(g);
    }

    /**
     * Resetting m_isEntryMotion lets a later startAnimation(true) run the entry slide again.
     */
    public void hideNoAnimate(){
        m_screen.deregisterAnimated(this);
        m_isEntryMotion = false;
        this.setVisible(false);
        m_countryButton.setVisible(false);
        m_screen.removeLayer(this);
    }
    

    /**
     * Events from the text field are consumed without action. Commands not handled here return
     * before consume(), so they stay unconsumed.
     */
    public void actionPerformed( ActionEvent evt ) {
        if ( evt.getSource() == m_searchInput ) {
            evt.consume();
        } else {
            Command cmd = evt.getCommand();

            switch ( cmd.getId() ) {
                case 100105:
                    // In minimal mode the full bar is shown first, without requesting edit. The
                    // screen is relaid out only when the bar is attached to a parent.
                    if ( m_minimal ) {
                        // show the full version searchbar
                        showSearchComponent( false, false );
                        if ( this.getParent() != null ) {
                            m_screen.invalidate();
                            m_screen.repaint();
                        }
                    }
                    startVoiceSearch();
                   break;
                case 100088:
                   // Empty or null text never starts a search.
                   if ( m_searchInput.getText() != null && !m_searchInput.getText().equals("")) {
                        performSearch();
                   }
                   break;

                // country
                case 100089:
                    // The cast requires screen 539 to be a ChooseCountryScreen; any other type
                    // throws ClassCastException.
                    ChooseCountryScreen countryScreen = ((ChooseCountryScreen)m_app.getScreen(539));
                    countryScreen.setSearchBar(this);
                    countryScreen.show();

                break;
                default:
                    return;
            }

            evt.consume();
        }
    }

    public void performSearch() {
    	performSearch( null );
    }

    /**
     * Only re-enables the go button; the input field and country button stay disabled until
     * searchFinished().
     */
    public void stopSearch() {
    	if ( null != m_searchScreen ) {
    		m_searchScreen.stopSearch();
            m_searchScreen = null;
    		m_searchButton.setEnabled( true );
    	}
    }

    /**
     * Preparing the screen for searching. Called by performSearch method.
     * @param searchEvent - Search event is not null only in special case when single
     * attribute search must override default search behavior.
     */
    private void prepareToPerformSearch(SearchEvent searchEvent){
        // determine this cld be a dictionary selection
        String text = m_searchInput.getText(); 

        if ( 0 != text.length() ) {
            // The go button is disabled separately because setSearchControlsEnabled() does not
            // touch it. Its disabled state also blocks keyPressed() from starting a second search.
            setSearchControlsEnabled( false );
            m_searchButton.setEnabled(false); 


            // add the string to the "recently entered" list only if it doesn't exist in the main word dictionary
            // and in the last used dictionary
            if(m_searchDictionary != null && !m_searchDictionary.isTextInDictionaries(text))
                m_app.m_userEntries.addEntry("SearchBar", text);

            // The saved search stack is cleared before the search screen is fetched and
            // configured.
            m_app.clearSavedSearchStack();
            m_searchScreen = (SearchScreen)m_app.getScreen( 553 );
            if(searchEvent != null)
            {
                m_searchScreen.setSearchEvent(searchEvent);
            }
            m_searchScreen.m_pushResultsToSearchStack = m_pushResultsToSearchStack;
            m_searchScreen.setSearchHeaderText(text);
            m_searchScreen.setSearchBarComponent(this);

            // hidehint() restores the label and sprite if the no-results hint was showing; they
            // are made visible again right after.
            hidehint();
            m_searchingLabel.setVisible(true);
            m_searchingSprite.setVisible(true);
            m_searchingSprite.stopAnimation();
            m_searchingSprite.startAnimation(true);
            m_searchingCont.setVisible(true);
            this.repaint();
            
            this.invalidate(); 
        }
    }

    /**
     * Performs search for the entered text, optionally with a search event
     * that overrides the default search behavior.
     * @param searchEvent - the overriding search event, or null
     */
    public void performSearch(SearchEvent searchEvent) {
        prepareToPerformSearch(searchEvent);
    
        m_searchScreen.setLocationForSearch( m_locationForSearch );
        m_searchScreen.startSearch();
        BannerAdvertiseEngine.getInstance().clearAdvertiseData();
    }

    /**
     * No alarms are handled here.
     */
    public boolean doAlarm( int alarmID ) {
          return false;
    }

    /**
    * Update the search bar controls, according to the last valid country of the map
    */
    public void updateControls() {
    	updateControls( null );
    }

    /**
     * Update the search bar controls, according to the parameter defined for the country code
     */
    public void updateControls( String country_code) {
        if (country_code==null || country_code.trim().length()==0)
            m_countries.setCurrCountry(m_app.getLastValidCountryCodeFromMap());
        else
            m_countries.setCurrCountry( country_code );

        Country country = m_countries.m_currCountry;      
        setCountry(country);

        hidehint();      
    }

    public void setCountry(Country country) {
        m_currentCountry = country;
        m_countryButton.setText(2, country.m_name, 1, 1);
        m_countryFlag.setIcon(m_countries.getCountryImage(country));
        m_countryFlag.setAlignment(Component.CENTER);
        if (m_searchDictionary != null) {
            m_searchDictionary.setCountry(country.m_code);
        }
        m_countryButton.revalidate();
    }

    /**
    * To be called by the search screen once search has finished
    */
    public void searchFinished() {
        setSearchControlsEnabled( true );
        hidehint();    
        m_searchButton.setEnabled(true);
    }

    private void setSearchControlsEnabled( boolean enable ) {
        m_searchInput.setEditable( enable );
        m_countryButton.setEnabled( enable );
    }

    public void setSearchText( String text ) {
        m_searchInput.setText(text);
    }

    public void setSearchTextCursorPosition(int position) {
        m_searchInput.setCursorPosition(position);
    }

    public void onCommitChange(TextArea ta) {
    	hidehint();
    }

    /**
     * Search is done by typing ENTER (ENTER is also committing the text)
     * as well as the 'Fire' button
     */
    public void keyPressed(int keyCode) {
    	if ( ( keyCode == 10 || keyCode ==  AScreen.TM_FIRE_KEY ) &&
    			 m_searchButton.isEnabled() &&
    		     m_searchInput.getText() != null && 
    			 !m_searchInput.getText().equals("")) 
 	{
             performSearch();
 	}
    }

    /**
    * When the search screen is minimized, we don't want the child components of the search bar
    * to generate any events!
    */
    public Component getComponentAt( int x, int y ) {
        Component component = this;

        if ( m_minimal && null != m_sttButton && 
        	 m_sttButton.contains( x, y ) ) {
			component = m_sttButton;
		} else if ( !m_minimal ) {
			component = super.getComponentAt( x, y );
        }

        return component;
    }

    /**
     * Receives the STT recognitions and searches for the first one.
     */
    public void onVoiceRecognizeDone(Vector texts) {
        if ( null != texts && !texts.isEmpty() ) {
            String firstText = (String)texts.elementAt(0);

            this.setSearchText(firstText);
            this.performSearch();
        }
    }

    public void onVoiceRecognizeAbort() {
        // do nothing
    }

    /**
     * A running search is stopped before voice input starts. Nothing happens without platform
     * support.
     */
    public void startVoiceSearch() {
        if ( m_app.m_sysServices.isVoiceRecognizeSupported() ) {
            stopSearch();
            m_app.m_sysServices.startVoiceRecognize( null, this );
        }
    }

    /**
     * Sets location for search.
     * @param location Location from which the search is initiated.
     */
    public void setLocationForSearch(Location location){
        m_locationForSearch = location;
    }

    public Country getCurrentCountry() {
        return m_currentCountry;
    }
}
