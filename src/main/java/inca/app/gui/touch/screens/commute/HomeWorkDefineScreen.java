/*
 * Asks the user for a home or work location, either by text search or on a map, and passes the
 * chosen location to an IDefineHomeWorkListener together with a screen type from 1 to 4. Each
 * show(Location, boolean) rebuilds the whole content pane and registers the screen as the app's
 * search-flow listener. A finished search arrives through SearchFlowFinished. Command 100070 opens
 * map screen 606 instead, with the same type and listener. onPop clears the search-flow listener.
 */
package inca.app.gui.touch.screens.commute;

import bradavik.common.location.Location;
import bradavik.common.util.Params;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMTextArea;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.interfaces.IDefineHomeWorkListener;
import inca.app.interfaces.ISearch;

/**
 *	Screen that defines home and work places        
 */
public class HomeWorkDefineScreen extends BaseScreen implements ISearch
{
	/**Interface that recieves the result of the chosen location*/
	private IDefineHomeWorkListener m_locationDefinedListener;
	
	/**The search bar componetn*/
	private SearchBarComponent m_searchBarComp;
	
	/**The type of the screen, Can be home or work*/
	private int m_homeWorkScreenType;
	
	/**Indicater that tells if the search listener was set**/
	private boolean m_searchListenerWasSet;
	
	public HomeWorkDefineScreen()
	{
		super(Polaris.m_app, 605);
		
		m_searchListenerWasSet = false;
		
		setUIID("HomeWorkDefineScreen");
	}
	
	/**
	 * Set the interface that recieves the result of the chosen location
	 * @param listener the interface that recieves the result of the chosen location
	 */
	public void setLocationDefinedListener(IDefineHomeWorkListener listener)
	{
		m_locationDefinedListener = listener;
	}

	/**
	 * The location must not be null, because init() calls loc.isHomeLocation() without a check.
	 */
	public void show(Location loc , boolean isInitialDefine)
	{
		init(loc , isInitialDefine);
		super.show();
	}
	
	/**
	 * Runs on every show, creating a new search bar and content pane each time.
	 */
	private void init(Location loc , boolean isInitialDefine)
	{
		String title = "";
		String searchHint = null;
		String txt = null;
		
		int homeWorkScreenId;
		
		// 1/2: initial define of home/work, 3/4: edit of home/work
		if(isInitialDefine)
		{
			if(loc.isHomeLocation())
				homeWorkScreenId = 1;
			else
				homeWorkScreenId = 2;	
		}
		else
		{
			if(loc.isHomeLocation())
				homeWorkScreenId = 3;
			else
				homeWorkScreenId = 4;
		}
		
		m_homeWorkScreenType = homeWorkScreenId;

		m_searchBarComp = new SearchBarComponent(m_app , this ,true);

		switch(homeWorkScreenId)
		{
		case 1:
			title = Translator.getText(1643);
			searchHint = Translator.getText(573);
			break;
		case 2:
			title = Translator.getText(1644);
			searchHint = Translator.getText(1679);
			break;
		case 3:
			title = Translator.getText(672);
			// In the edit cases the bar is filled with the current place's text, and the hint is
			// used only when that text is empty. Cases 1 and 2 leave txt null, so they always show
			// the hint.
			txt = createText(loc);

			if(txt == null  || txt.length() == 0)
				searchHint = Translator.getText(168);
			break;
		case 4:
			title = 	Translator.getText(811);
			txt = createText(loc);
			if(txt == null  || txt.length() == 0)
				searchHint = Translator.getText(341);
			break;
		};

		setTitle(title ,	new Command(null , 100059));

		if(txt != null && txt.length() > 0)
		{
			m_searchBarComp.setSearchText(txt);
			// Puts the cursor just after the last character, e.g. position 12 for a 12-character
			// address.
			m_searchBarComp.setSearchTextCursorPosition(txt.length());
		}
		else
		{
			m_searchBarComp.setSearchInputHint(searchHint);
		}

		m_app.setSearchFlowListener(this);
		// Once set, this flag lets onPop clear the app-wide listener.
		m_searchListenerWasSet = true;


		Container contentPane = new Container(new BorderLayout() );

		m_searchBarComp.m_pushResultsToSearchStack = false;
		contentPane.addComponent(BorderLayout.NORTH , m_searchBarComp);



		Container commuteContainer = new Container(new BorderLayout());

		// The "<app_name>" placeholder in text 428 is replaced with Params.APP_NAME.
		TMTextArea commuteTitle = new TMTextArea(Translator.getText(428 , "<app_name>" , Params.APP_NAME));

		commuteTitle.setUIID("CommuteTitleHint");
		commuteContainer.addComponent(BorderLayout.NORTH,commuteTitle);

		TMTextArea commuteText = new TMTextArea(Translator.getText(836));
		commuteText.setUIID("CommuteTextHint");
		commuteContainer.addComponent(BorderLayout.CENTER , commuteText);

		contentPane.addComponent(BorderLayout.CENTER ,commuteContainer);

		setContentPane(contentPane);

		contentPane.setScrollableY(true);
		contentPane.setSmoothScrolling(true);

		m_searchBarComp.updateControls();

		removeKeyListener(m_searchBarComp);
		addKeyListener(m_searchBarComp);
	}


	@Override
	public void onPop()
	{
		if(m_searchListenerWasSet)
			m_app.setSearchFlowListener(null);

		super.onPop();
	}
	@Override
	public void ChangeCountryFinished(Location loc) {}


	@Override
	public void SearchFlowFinished(Location loc) 
	{
		// The search-flow listener is cleared before the result is passed on, so later searches do
		// not reach this screen.
		m_app.setSearchFlowListener(null);
		
		if(m_locationDefinedListener != null)
			m_locationDefinedListener.onHomeWorkLocationDefined(loc , m_homeWorkScreenType);
	}

	@Override
	public void actionPerformed(ActionEvent evt) 
	{
		// Only events whose source is a Command are matched here. All events still reach
		// super.actionPerformed.
		if(evt.getSource() instanceof Command)
		{
			int commandId = evt.getCommand().getId();

			switch(commandId)
			{
			case 100070:
			{
				// choose the location from the map
				HomeWorkChooseFromMap screen = (HomeWorkChooseFromMap)Polaris.m_app.getScreen(606);
				// The map screen gets the same type, so it shows the same title and reports the
				// same type with its location.
				screen.setHomeWorkScreenParameters(m_homeWorkScreenType);
				screen.setLocationDefinedListener(m_locationDefinedListener);
				screen.show();
				
				// The event is marked consumed before super.actionPerformed runs at the end of
				// this method.
				evt.consume();
				break;
			}
			}
		}
		super.actionPerformed(evt);
	}
	
	/**
	 * Uses the actual address, or the single-line POI name when the type is 15. If the result is
	 * null or empty it falls back to the full description. It returns null for a null location.
	 */
	public String createText(Location loc)
	{
		String str = null;
		if(loc != null)
		{
			str = loc.getActualAddress();
			
			if(loc.m_type == 15)
			{
				str = loc.getSingleLinePoiName();
			}
			
			if(str == null  || str.length() == 0)
				str = loc.getFullDescription();
		}
		
		return str;
	}
}
