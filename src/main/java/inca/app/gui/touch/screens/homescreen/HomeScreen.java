/*
 * Builds the touch home screen: a search bar on top, a scrollable grid of buttons for the
 * carousel's "homeScreen" widgets in the middle, and a two-label status bar at the bottom in
 * portrait. onShowScreen calls resetWidgets, which filters widgets against the carousel store's
 * opened list, gives each button a command id from 1020 upward and puts the add/remove button at
 * the end of the first row; actionPerformed maps those ids back through m_widgets. A
 * CarouselWidget opens a SubHomeScreen in an OpenEffect overlay, and while m_openEffect is set,
 * commands take a separate branch. The user location is static and shared; onGps refreshes it at
 * most every 300 seconds and sends it for reverse geocoding.
 */
package inca.app.gui.touch.screens.homescreen;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.SoftRefImageFactory;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.search.SearchBarComponent;
import inca.app.handlers.AbstractSocialHandler;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.app.resources.IncaResourceManager;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

import java.util.Vector;

import widgets.CarouselWidget;
import widgets.SearchResultsWaiterWidget;
import widgets.SearchWidget;

public class HomeScreen extends BaseScreen implements IReverseGeoCodingListener
{
	/**
	 * Static, so the rate limit holds across HomeScreen instances. onGps only refreshes the
	 * location once System.currentTimeMillis() passes this value, and the geocoding callbacks push
	 * it 300 s or 5 s ahead.
	 */
	private static long m_nextUserLocationUpdateTime = 0;
	/**
	 * Shared starting location built from a null packet. onGps and onRevGeoCode replace it, and
	 * the search bar and search widgets receive the result of cloneLoc on it.
	 */
	private static Location m_userLocation = new Location((GPSPacket)null);
	
	private SearchBarComponent m_searchBarComp;
	private ScrollableContainer m_widgetsContainer;
	private ExTouchButton m_addRemoveComponent;
	/**
	 * Holds the widgets that have a button, in button order and without the add/remove button;
	 * element k answers command id 1020 + k.
	 */
	private Vector/*<Widget>*/ m_widgets;
	/**
	 * Non-null while a carousel's sub screen is shown in the overlay layer. actionPerformed then
	 * takes its second branch; abortOpenEffect, a sub widget command or sizeChanged clears it.
	 */
	private OpenEffect m_openEffect = null;
	private Component m_selectedCarouselComponent;
	private Widget m_selectedCarouselWidget;
	/**
	 * Null while the display is landscape; sizeChanged adds or removes it when the orientation
	 * changes.
	 */
	private Container m_bottomTextContainer;

	public HomeScreen()
	{
		super(Polaris.m_app, 594);
		m_bAddBackToHomeCommand = false;
		
		SoftRefImageFactory.enable();
		
		setUIID("HomeScreen");
		
		// The back command carries id 1007. actionPerformed uses it to close an open search or,
		// when the search is minimal, to exit the app.
		setBackCommand(new Command(null, 1007));
		
		m_addRemoveComponent = TouchLookAndFeel.getInstanceTouch().createHomeScreenWidget(1010, this, Translator.getText(208), Images.getImage("/ctemplate/homescreen_icons/homescreen_addremove.png", true)); // added to the grid in resetWidgets
		
		// The 1x1 grid is a placeholder; updateGridLayout replaces it once the component count and
		// screen width are known.
		m_widgetsContainer = new ScrollableContainer(new GridLayout(1, 1, false), true/*vertical*/);
		
		Container contentPane = new Container(new BorderLayout());
		m_searchBarComp = new SearchBarComponent(m_app, this);
		m_searchBarComp.setSearchInputHint(Translator.getText(250));
		
		contentPane.addComponent(BorderLayout.NORTH, m_searchBarComp);
		contentPane.addComponent(BorderLayout.CENTER, m_widgetsContainer);
		setContentPane(contentPane);
		
		// Starts with the search minimal, so the back command exits instead of closing a search.
		setSearchVisible(false);
		
		removeAllCommands();
		initMenuCommands();
		
		createAndAddBottomTextContainer();
	}

	private void createAndAddBottomTextContainer()
	{
		// Two equal columns: the left label is right-aligned and the right label left-aligned, so
		// both texts meet at the middle.
		m_bottomTextContainer= new Container(new GridLayout(1, 2, true));
		m_bottomTextContainer.setUIID("BottomStatusBar");
		// The height comes from the theme's "size" extension for "BottomStatusBar", using element
		// 1. Without the extension, the container keeps its layout height.
		int[] sizeArr = UIManager.getInstance().getExtensionIntArr("BottomStatusBar", "size");
		if (sizeArr != null)
		{
			m_bottomTextContainer.setPreferredH(sizeArr[1]);
		}
		
		TMLabel label = new TMLabel();
		label.setUIID("BottomStatusBarLeft");
		label.setText(Translator.getText(1886));
		label.setAlignment(Component.RIGHT);
		m_bottomTextContainer.addComponent(label);
		
		label = new TMLabel();
		label.setUIID("BottomStatusBarRight");
		label.setText(Translator.getText(1887));
		label.setAlignment(Component.LEFT);
		m_bottomTextContainer.addComponent(label);

		getContentPane().addComponent(BorderLayout.SOUTH, m_bottomTextContainer);
	}
	
	/**
	 * Menu order follows the addCommand calls. Help, store and account appear only when their
	 * customization flag is true, and social only when networks are available.
	 */
	protected void initMenuCommands()
    {
        Command cmd;

        // ABOUT
        cmd = new Command(Translator.getText(1221), Images.getImage("/i/menus/mi_about.png"), 100082);
        addCommand(cmd);
        
        // Help
        if (IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED"))
        {
	        cmd = new Command(Translator.getText(1351), Images.getImage("/i/menus/mi_help.png"), 100083);
	        addCommand(cmd);
        }
        
        if(AbstractSocialHandler.areNetworksAvilable())
        {
        	// Social
        	cmd = new Command(Translator.getText(750), Images.getImage("/i/menus/mi_my_profiles.png"), 100101);
	        addCommand(cmd);
        }
        
        // settings
        cmd = new Command(Translator.getText(1550), Images.getImage("/i/menus/mi_settings.png"), 100074);
        addCommand(cmd);
        
        // store
        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_STORE_OPTION"))
        {
        	cmd = new Command(Translator.getText(1582), Images.getImage("/i/menus/mi_store.png"), 100085);
            addCommand(cmd);
        }

        // account
        if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION"))
        {
	        cmd = new Command(Translator.getText(60), Images.getImage("/i/menus/mi_my_account.png"), 100081);
	        addCommand(cmd);
        }
        
        // exit
        cmd = new Command(Translator.getText(1164), Images.getImage("/i/menus/mi_exit.png"), 100076);
        addCommand(cmd);
       
        // support
        cmd = new Command(Translator.getText(493), Images.getImage("/i/menus/mi_support.png"), 100075);
        addCommand(cmd);
    }
	
	private void resetWidgets()
	{
		// A null result means the store holds no choice, so DEFAULT_VISIBILITY decides which
		// widgets get a button.
		Vector allOpenedWidgets = m_app.m_carouselStore.getAllOpened("homeScreen");
		m_widgetsContainer.removeAll();
		
		// Widgets are rebuilt from carousel properties on every show, so choices saved in screen
		// 595 appear the next time this screen is shown.
		Widget[] widgets = Widget.createWidgetsFromProperties(IncaResourceManager.getInstance().getCarousel().getWidgets("homeScreen"), this, m_app);
		
		int commandId = 1020;
		m_widgets = new Vector/*<Widget>*/();
		for (int w=0; w < widgets.length; w++)
		{
			Widget widget = widgets[w];
			String widgetEditable = (String)widget.getProperties().get("EDITABLE");
			String widgetVisibleByDefault = (String)widget.getProperties().get("DEFAULT_VISIBILITY");
			// A widget gets a button when EDITABLE is "false", or when the store gives no list and
			// DEFAULT_VISIBILITY is absent or "true", or when the stored list holds its id.
			if ((widgetEditable != null && widgetEditable.equals("false")) ||
				(allOpenedWidgets == null && (widgetVisibleByDefault == null || widgetVisibleByDefault.equals("true"))) ||
				(allOpenedWidgets != null && allOpenedWidgets.contains(widget.getId())))
			{
				m_widgets.addElement(widget);
			
				// Ids rise in step with m_widgets, so actionPerformed can subtract 1020 to find
				// the widget.
				ExTouchButton homeScreenWidget = TouchLookAndFeel.getInstanceTouch().createHomeScreenWidget(commandId++, this, widget.getDescription(), widget.getFocusedImage());
				m_widgetsContainer.addComponent(homeScreenWidget);
			}
		}
		
		m_widgetsContainer.addComponent(m_addRemoveComponent); // repositioned by updateGridLayout
		updateGridLayout();		

		if (m_searchBarComp.isMinimal())
			setFocused(m_widgetsContainer);
	}
	
	/**
	 * Recomputes the columns and rows for the current width, moves the add/remove button to the
	 * last slot of the first row (or to the end when there are fewer components than columns), and
	 * rebuilds arrow-key focus. Example: 5 widgets plus the button make 6 components; with 3
	 * columns the grid has 2 rows and the button lands at index 2.
	 */
	private void updateGridLayout()
	{
		int numOfWidgets = m_widgetsContainer.getComponentCount();
		if (numOfWidgets > 0)
		{
			int numOfWidgetsPerRow;
			numOfWidgetsPerRow = getNumOfColumns(m_addRemoveComponent.getPreferredW());
			// Adding 0.9999999 before the int cast rounds the row count up: 7 components over 3
			// columns gives 2.33 + 0.99, which becomes 3 rows.
			m_widgetsContainer.setLayout(new GridLayout((int)(0.9999999+(double)numOfWidgets/(double)numOfWidgetsPerRow), numOfWidgetsPerRow, false));
			m_widgetsContainer.removeComponent(m_addRemoveComponent);
			m_widgetsContainer.addComponent((numOfWidgetsPerRow-1 >= numOfWidgets-1)?(numOfWidgets-1):(numOfWidgetsPerRow-1),m_addRemoveComponent);
			// The container itself is passed as the upper focus component, so focus arriving on it
			// is sent to the first button.
			updateFocusOrder(m_widgetsContainer, numOfWidgetsPerRow, false/*circular*/, m_widgetsContainer);
		}
	}
	
	/**
	 * Sets up the focus order
	 * 
	 * @param widgetsContainer the container
	 * @param numOfColumns number of columns in container
	 * @param circular if true, focus wraps between the first and the last widget
	 * @param upperFocusComponent component whose focus in every direction goes to the first widget
	 */
	public static void updateFocusOrder(Container widgetsContainer, int numOfColumns, boolean circular , Component upperFocusComponent)
	{
		int numOfWidgets = widgetsContainer.getComponentCount();
		if (numOfWidgets > 0)
		{
			Component firstComp = widgetsContainer.getComponentAt(0);
			int numOfRows = (int)(0.9999999+(double)numOfWidgets/(double)numOfColumns);
			Component currentComponent;
			Component upComponent;
			Component downComponent;
			Component leftComponent;
			Component rightComponent;
			
			// Walks the grid row by row and skips empty cells of the last row. Up stays put on the
			// top row, and down stays put when the cell below is empty. Left from column 0 goes to
			// the last cell of the row above, which is always full. Right from the last column
			// goes to the first cell of the next row. With circular, the first and last components
			// wrap to each other. Example with 5 components in 3 columns: index 2 goes right to 3
			// and down to itself; index 4 goes right to itself.
			for (int i=0; i < numOfRows; i++)
			{
				for (int j=0; j < numOfColumns; j++)
				{
					if (i*numOfColumns+j < numOfWidgets)
					{
						currentComponent = widgetsContainer.getComponentAt(i*numOfColumns+j);
	
						if (i > 0)
							upComponent = widgetsContainer.getComponentAt((i-1)*numOfColumns+j);
						else
							upComponent = currentComponent;
						
						if (i < (numOfRows-1) && (i+1)*numOfColumns+j < numOfWidgets)
							downComponent = widgetsContainer.getComponentAt((i+1)*numOfColumns+j);
						else
							downComponent = currentComponent;
						
						if (j > 0)
							leftComponent = widgetsContainer.getComponentAt(i*numOfColumns+j-1);
						else if (j == 0 && i > 0)
							leftComponent = widgetsContainer.getComponentAt((i-1)*numOfColumns+numOfColumns-1);
						else if (j == 0 && i == 0 && circular)
							leftComponent = widgetsContainer.getComponentAt(numOfWidgets-1);
						else
							leftComponent = currentComponent;
						
						if (j < numOfColumns-1 && i*numOfColumns+j+1 < numOfWidgets)
						{
							rightComponent = widgetsContainer.getComponentAt(i*numOfColumns+j+1);
						}
						else if (j == numOfColumns-1 && i < numOfRows-1)
						{
							rightComponent = widgetsContainer.getComponentAt((i+1)*numOfColumns);
						}
						else if ((i*numOfColumns+j) == numOfWidgets-1 && circular)
						{
							rightComponent = widgetsContainer.getComponentAt(0);
						}
						else
						{
							rightComponent = currentComponent;
						}
						currentComponent.setNextFocusUp(upComponent);
						currentComponent.setNextFocusDown(downComponent);
						currentComponent.setNextFocusRight(rightComponent);
						currentComponent.setNextFocusLeft(leftComponent);
					}
				}
			}
			
			upperFocusComponent.setNextFocusDown(firstComp);
			upperFocusComponent.setNextFocusUp(firstComp);
			upperFocusComponent.setNextFocusRight(firstComp);
			upperFocusComponent.setNextFocusLeft(firstComp);
		}
	}
	
	/**
	 * Returns at least 3 columns. Beyond that, one column is added for every three more buttons
	 * that fit the width: if 6 fit, 3 columns; if 7 fit, 4; if 10 fit, 5. A zero widget width
	 * counts as 1, which avoids division by zero.
	 */
	protected int getNumOfColumns(int widgetWidth)
	{
		int maxNumOfColumns = getWidth()/ (widgetWidth == 0 ? 1 : widgetWidth);
		if(maxNumOfColumns == 0)
			maxNumOfColumns = 1;
		return 3 < maxNumOfColumns ? (maxNumOfColumns-3 - 1)/3 + 3 : 3;
	}

	public void onShowScreen()
	{
		// Rebuilds the grid first, so widget choices saved while another screen was shown take
		// effect before the header is set and the base class shows the screen.
		resetWidgets();
		setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false, isBack(), !isPortraitDisplay()), (byte) 1, "TabBarBottomShadow");
		getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8); // should be called after new header is updated
		super.onShowScreen();	
	}
	
	public void onPop()
	{
		setSearchVisible(false);
		
		super.onPop();
	}

	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		
		setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false, false, !isPortraitDisplay()), (byte) 1, "TabBarBottomShadow");
		getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8); // should be called after new header is updated
		
		// An overlay open during a resize gets the new size and is then dropped from m_openEffect,
		// so later commands take the normal branch.
		if(m_openEffect != null)
		{
			m_openEffect.sizeChanged(w,h);
			m_openEffect = null;
		}
		
		// A new width can change the column count, so the grid layout and focus order are rebuilt.
		updateGridLayout();
		if(isPortraitDisplay())
		{
			if(m_bottomTextContainer == null)
				createAndAddBottomTextContainer();
		}
		else if(m_bottomTextContainer != null)
		{
			getContentPane().removeComponent(m_bottomTextContainer);
			m_bottomTextContainer= null;
		}
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);
		
		if (!evt.isConsumed())
		{
			int id = evt.getCommand().getId();
			// Without an overlay, ids 1007–1011 handle back, search, the screen 595 button and
			// demo navigation, and ids from 1020 select home-screen widgets.
			if (m_openEffect == null)
			{
				switch (id)
				{
					case 1007:
					{
						if (m_searchBarComp.isMinimal())
							m_app.actionPerformed(new ActionEvent(m_app.getExitCommand(true)));
						else
							setSearchVisible(false);
						break;
					}
					
					case 1008:
					{
						if (!m_searchBarComp.isMinimal())
							setSearchVisible(false);
						break;
					}
					case 1009:
					{
						setSearchVisible(true);
						break;	
					}
					
					case 1010:
					{
						m_app.getScreen(595).show();
						break;	
					}
						
					case 1011:
					{
		                m_app.startDemoNavigation();
						break;
					}
					
					default:
					{
						// The widget index and the grid index differ past the add/remove button.
						// Example: with 3 columns and 5 widgets the button sits at index 2, so id
						// 1022 is widget 2 but grid component 3.
						if (id >= 1020 && id < 1020 + m_widgets.size())
						{
							id -= 1020;
							Widget widget = (Widget)m_widgets.elementAt(id);
							
							if (id >= m_widgetsContainer.getComponentIndex(m_addRemoveComponent))
								id += 1; // deal with m_addRemoveComponent which stands in the middle of the array
						
							m_selectedCarouselWidget = widget;
							m_selectedCarouselComponent = m_widgetsContainer.getComponentAt(id);
							if(widget instanceof CarouselWidget)
							{
								// Scrolls the tapped button into view first, because the overlay
								// opens from that button's absolute Y position and its bottom
								// edge.
								m_widgetsContainer.scrollComponentToVisible(m_selectedCarouselComponent);
								SubHomeScreen comp = new SubHomeScreen(this,((CarouselWidget)widget).getProperties());
								comp.invalidate();
								m_openEffect = new OpenEffect(m_selectedCarouselComponent, m_selectedCarouselComponent.getAbsoluteY());
								int w = getWidth();
								int h = getHeight();
								m_openEffect.setPreferredSize(new Dimension(w,h));
								m_openEffect.setWidth(w);
								m_openEffect.setHeight(h);							
								int y = m_selectedCarouselComponent.getAbsoluteY() + m_selectedCarouselComponent.getHeight();
								m_openEffect.start(this,this, comp , y);
								// The overlay covers the full screen size in layer "CustLayer".
								// Focus moves into the sub screen, so its commands arrive here.
								setLayer("CustLayer",m_openEffect);
								setFocused(comp);
							}
							else
							{
								executeWidget(widget);
							}
						}
						break;
					}
				}
			}
			else
			{
				// With an overlay open, 1007 and 1008 close it, and 1009 closes it and opens the
				// search. Ids from 1011 run the sub screen's widget at that offset, then stop and
				// remove the overlay.
				switch (id)
				{
				case 1007:
					abortOpenEffect();
					break;
					
				case 1008:
					abortOpenEffect();
					break;
					
				case 1009:
					abortOpenEffect();
					setSearchVisible(true);
					break;
				default:
				{
					if (id >= 1011 && id < 1011 + ((SubHomeScreen)m_openEffect.m_subContainer).m_widgets.length)
					{
						id -= 1011;
						Widget widget = ((SubHomeScreen)m_openEffect.m_subContainer).getWidget(id);
						
						executeWidget(widget);
						if (m_openEffect != null)
						{
							m_openEffect.stop();
							removeLayer(m_openEffect);
							m_openEffect = null;
						}
					}
					getComponentForm().repaint();
					break;
				}
				}
			}
			evt.consume();
		}
	}
	public void onPointerReleased(int x, int y)
	{
		// A release outside the sub screen closes the overlay. A release on the minimal search
		// bar, when dragged is that bar, opens the search. A release on the grid closes an open
		// search unless a dialog is shown. All other releases go to the base class.
		if(m_openEffect != null && !m_openEffect.m_subContainer.contains(x,y)) // user clicked outside the sub commands
			abortOpenEffect();
		else if (dragged == m_searchBarComp && m_searchBarComp.contains(x,y) && m_searchBarComp.isMinimal())
		{
			setSearchVisible(true);
			m_widgetsContainer.onPointerExit(x, y);
		}
		else if (m_widgetsContainer.contains(x,y) && !m_searchBarComp.isMinimal() && !ScreenManager.isDialogDisplayed()) // tapping the widgets closes the open search
		{
			setSearchVisible(false);
			m_widgetsContainer.onPointerExit(x, y);
		}
		else
			super.onPointerReleased(x, y);
	}
	
	/**
	 * Opening from minimal mode disables the grid, refreshes the bar with the user's country code,
	 * shows the full search and routes key events to the bar. The location is passed on every open
	 * call, even if the search is already open. Closing acts only when the search is open: it
	 * stops the search, shows the minimal bar, removes the key listener and returns focus to the
	 * grid.
	 */
	public void setSearchVisible(boolean visible)
	{
		boolean isMinimalSearchMode = m_searchBarComp.isMinimal();
		if (visible)
		{
			if (isMinimalSearchMode)
			{
				m_widgetsContainer.setFocus(false);
				m_widgetsContainer.setEnabled(false);
				m_searchBarComp.updateControls((m_userLocation == null)?null:m_userLocation.getCountryCode());
				m_searchBarComp.showSearchComponent(false);
				addKeyListener(m_searchBarComp);
				m_searchBarComp.revalidate();
			}
			
			m_searchBarComp.setLocationForSearch(m_userLocation.cloneLoc());
		}
		else if (!isMinimalSearchMode)
		{
			m_widgetsContainer.setEnabled(true);
			m_searchBarComp.stopSearch();
			m_searchBarComp.showSearchComponent(true);
			removeKeyListener(m_searchBarComp);
			setFocused(m_widgetsContainer);
			m_searchBarComp.revalidate();
		}
	}

	public void onGps()
	{
		super.onGps();
		
		// Also forwards the GPS event to screen 501 when ScreenManager.peek returns it.
		AScreen mainScreen = ScreenManager.peek(501);
		if (mainScreen != null)
			mainScreen.onGps();
		
		long currentTime = System.currentTimeMillis();
		if(currentTime > m_nextUserLocationUpdateTime)
		{
			// Only a valid position is taken (argument 30000). Without one the timer is left
			// unchanged, so the next onGps tries again.
			GPSPacket packet = m_app.m_posEngine.getValidPosition(30000);
			
			if(packet != null)	
			{
				// Set 300 s ahead before geocoding starts; onRevGeoCode sets it again, and
				// onRevGeoCodeError shortens it to 5 s.
				m_nextUserLocationUpdateTime = 300 * 1000 + currentTime;
				m_userLocation = new Location(packet);
				
				m_app.reverseGeoCode(m_userLocation, this);
			}
		}
	}

	/**
	 * Plays the overlay backwards and clears m_openEffect, using the m_selectedCarouselWidget
	 * stored when the overlay opened. The report carries "1", where executeWidget sends "0", so
	 * closing without choosing is reported apart from running a widget.
	 */
	private void abortOpenEffect()
	{
		m_openEffect.reverse();
		m_openEffect = null;
		Widget widget = m_selectedCarouselWidget;
		if(widget.getId() != null)
		{
			DynamicReport report = new DynamicReport(16, 0, true, 600000, 0L);		
			report.addReportParam(1, "homeScreen");
			report.addReportParam(2,widget.getId());
			report.addReportParam(3, "1");
			ReportingEngine.getInstance().addReport(report);
		}		
		
	}

	private void executeWidget(Widget widget)
	{
		// Search widgets get the result of cloneLoc rather than the shared static location.
		Location usrLocation = m_userLocation.cloneLoc();
		if (widget instanceof SearchWidget)
		{
			((SearchWidget)widget).setLocationForSearch(usrLocation);
		}
		else if (widget instanceof SearchResultsWaiterWidget)
		{
			((SearchResultsWaiterWidget)widget).setLocationForSearch(usrLocation);
		}
		
		widget.execute();
		
		// Widgets without an id run but are not reported.
		if(widget.getId() != null)
		{
			DynamicReport report = new DynamicReport(16, 0, true, 600000, 0L);		
			report.addReportParam(1, "homeScreen");
			report.addReportParam(2,widget.getId());
			report.addReportParam(3, "0");
			ReportingEngine.getInstance().addReport(report);			
		}
	}

	public void onRevGeoCode(Location loc)
	{
		// Replaces the shared location with the geocoded one; setSearchVisible later reads its
		// country code.
		m_userLocation  = loc;						
		m_nextUserLocationUpdateTime  = System.currentTimeMillis() + 300 * 1000;
	}

	public void onRevGeoCodeError(Location loc, byte error, String description)
	{
		// On failure the location is kept, and a new attempt is allowed after 5 s instead of 300
		// s.
		m_nextUserLocationUpdateTime  = System.currentTimeMillis() + 5 * 1000;
	}
}
