/*
 * A route-planning search screen that hosts a search bar, registers itself with the app as the
 * search-flow listener, and stores the location the flow returns as the route's origin or its
 * destination. The caller picks which through show(boolean) before the search ends; when the flow
 * finishes, the screen unregisters itself and pops the screen stack back to the screen identified
 * by 523.
 */
package inca.app.gui.touch.screens.planning;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.interfaces.ISearch;

public class RoutePlannerSearchScreen extends BaseScreen implements ISearch{

    /**
     * Set by show(boolean) and read in SearchFlowFinished: true sends the found location to the
     * origin, false to the destination.
     */
    private boolean m_isOrigin;
    private SearchBarComponent m_searchCont;
    private boolean m_searchListenerWasSet = false;
    
    public RoutePlannerSearchScreen() {
        super(Polaris.m_app, 561);
        setUIID("RoutePlannerScreen");
        setTitle(Translator.getText(1204), new Command(null , 100059));
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        m_app.setSearchFlowListener(this);
        // Recorded so onPop knows it must clear the listener registration made here.
        m_searchListenerWasSet = true;
        showSearchControl();
    }

    public void show(boolean isOrigin) {
        m_isOrigin = isOrigin;
        super.show();
    }

    private void showSearchControl() {
        m_searchCont = new SearchBarComponent(m_app, this);
        m_searchCont.setSearchInputHint(Translator.getText(250));
        addComponent(m_searchCont);
    }

    @Override
    public void ChangeCountryFinished(Location loc) {
        // Registers again after a country change so the next search result still reaches this
        // screen.
        m_app.setSearchFlowListener(this);
        m_searchListenerWasSet = true;
    }

    @Override
    public void SearchFlowFinished(Location loc) {
        // A null location is passed to the repository too; only a non-null one raises the
        // real-navigation flag below.
        if (m_isOrigin) {
            m_app.m_locationRepository.setNewOrigin(loc);
        } else {
            m_app.m_locationRepository.setNewDestination(loc);
        }
        
        m_app.setSearchFlowListener(null);
        if (loc != null) {
            m_app.m_manualNavSuggestedRealNav = true;      
        }
        
        ScreenManager.popUntil(523, true);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);

        if (evt.isConsumed()) {
            return;
        }

        switch (evt.getCommand().getId()) {
            case 100059:
                ScreenManager.pop(true);
                evt.consume();
                break;
            default:
        }
    }
    
    @Override
    public void onGps() {
        super.onGps();
        // Runs the same real-navigation check that RoutePlannerChooseLocationScreen uses.
        RoutePlannerChooseLocationScreen.checkRealNav(m_app);
    }
    
    @Override
    public void onPop() {
    	// Drops the listener on leaving, so later search results no longer reach this screen.
    	if (m_searchListenerWasSet) {
    		m_app.setSearchFlowListener(null);
    	}
    	super.onPop();
    }
}
