/*
 * Shows the traffic route alternatives as a list beside a map preview, with a drive button and a
 * back button. show() stores the alternatives on the navigation controller, copies them into
 * m_routes, builds the header, then builds a portrait or landscape layout. onShowScreen() works
 * out a bounding box when none is set, centres and zooms the shared map on it, and highlights
 * alternative 0. List selections, the drive button and the back button arrive as command ids in
 * actionPerformed. A repaint alarm, armed in the constructor, repaints the map through doAlarm,
 * and sizeChanged rebuilds the whole layout for the new orientation.
 */
package inca.app.gui.touch.screens.navigation;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IMapEventsListener;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.tile.MapObjectLocation;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.map.AMap;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.map.MapComponentTouch;
import inca.engines.navigation.Route;
import inca.engines.navigation.RouteAlternative;
import inca.engines.navigation.TrafficAlternatives;

import java.util.Vector;

public class TrafficAlternativesScreen extends BaseScreen implements IAlarmWaiter, IMapEventsListener{
	
	/**
	 * Id passed to the alarm and matched again in doAlarm to tell this screen's repaint alarm
	 * apart from alarms handled by the superclass.
	 */
	private static int REPAINT_MAP_ALARM_ID =1;
	/**
	 * Colour passed to setRenderingRoutes each time the highlighted alternative changes.
	 */
	private static int ALT_COLOR;
	private static int SELECT_ROUTE_TIP_TIMEOUT;
	/**
	 * Height of one list row; the portrait layout multiplies it by the number of alternatives.
	 */
	private static int LIST_ITEM_H;
	/**
	 * Delay used each time m_repaintMapAlarm is armed.
	 */
	private static int TIMEOUT_REPAINT_MAP ;
	AlternativeMapComponent m_mapComp;
	private String m_txtHeaderSubTitle;
	private String m_txtHeaderTitle;
	protected boolean m_isResultOfUpdate = false; //indicates whether the screen is shown as a result of a traffic alternative update
	
	private Container m_compHeader;
    private TMLabel m_headerTitle;
    private ExTouchButton m_backButton;
    
    private TMLabel  m_headerSubTitle;
    private Polaris m_app;
    private ExTouchButton m_driveBotton;
    
    private RouteAlternativeCellRenderer m_cellRenderer;
    
    private ScrollableContainer m_scrollableListCont;
    protected TMList m_routList;
    
    private IncaAlarm m_repaintMapAlarm;
    
    /**
     * Holds RouteAlternative objects and backs the list model; it is cleared and refilled in
     * place, so the list models built from it keep the same Vector instance.
     */
    protected Vector m_routes;

	/**
	 * Reads the theme extension values once, when the class loads, so all instances share them.
	 */
	static
	{
		UIManager ui = UIManager.getInstance();
		ALT_COLOR = ui.getExtensionColor("RouteAlternativeRenderingColor", null);
		SELECT_ROUTE_TIP_TIMEOUT = ui.getExtensionInt("RouteAlternative", "SELECT_ROUTE_TIP_TIMEOUT");
		LIST_ITEM_H = ui.getExtensionInt("RouteAlternative", "LIST_ITEM_H");
		TIMEOUT_REPAINT_MAP	 = ui.getExtensionInt("RouteAlternative", "TIMEOUT_REPAINT_MAP");
	}
	public TrafficAlternativesScreen()
	{
		super(Polaris.m_app, 564);
		setUIID("SearchScreen");
		m_app = Polaris.m_app;
		m_routes = new Vector();
		m_repaintMapAlarm = new IncaAlarm(REPAINT_MAP_ALARM_ID);
		// The alarm is armed only here; doAlarm arms it again only while the screen is not
		// visible.
		IncaTimer .setAlarm(m_repaintMapAlarm, this, TIMEOUT_REPAINT_MAP );
	}
	/**
	 * Builds the portrait layout: subtitle and list at the top, map in the centre, drive button at
	 * the bottom. It reads m_txtHeaderSubTitle and the header, so initHeaderComponent must run
	 * first.
	 */
	private void initCenterComponent()
	{
		 // Fallback row count used when there are no alternatives.
		 int listItemcount = 2;
			m_routList = new TMList();
			m_routList.setModel(new DefaultListModel(m_routes));
			m_routList.setUIID("MyPlacesList");
			// 1008 is the command id that the selection case in actionPerformed handles.
			m_cellRenderer = new RouteAlternativeCellRenderer(this, m_routList, 1008, -1);
			m_routList.setListCellRenderer(m_cellRenderer);
			m_routList.addActionListener(this);
			
			// Command id 1009 is the drive case in actionPerformed.
			m_driveBotton =  new ExTouchButton(
					new Command(Translator.getText(1647), 1009),
					this, "TrafficAlternativeDriveButton");
			m_driveBotton.setText(2,
					Translator.getText(1647),
					1);
			m_mapComp = new AlternativeMapComponent(m_app, this); 
			//Center:
			m_headerSubTitle = new TMLabel(m_txtHeaderSubTitle );
			m_headerSubTitle.setUIID("TrafficAltHeaderTip");
			Container innerContainer = new Container(new BorderLayout());
			Container subHeadercontainer = new Container(new BorderLayout());
			subHeadercontainer.addComponent(BorderLayout.NORTH, m_headerSubTitle);
			m_scrollableListCont =new ScrollableContainer(new BorderLayout(), true);
	        m_scrollableListCont.addComponent(BorderLayout.CENTER, m_routList);
	        subHeadercontainer.addComponent(BorderLayout.CENTER,m_scrollableListCont);
	        subHeadercontainer.setUIID("TrafficAltListCont");
	       
	        TrafficAlternatives trafficAlt = m_app.m_navController.m_trafficAlternatives;
	        if(trafficAlt != null && trafficAlt.m_alternatives != null)
	        	listItemcount = trafficAlt.m_alternatives.length;
	        //list height fits all alternatives
	        int listContPreferredH= listItemcount*LIST_ITEM_H;
	        m_scrollableListCont.setPreferredH(listContPreferredH);
	        
			Container container = new Container(new BorderLayout());
			// The content takes the screen height less the header height, which is why the header
			// is set before this method runs.
			container.setPreferredSize(new Dimension(getWidth(),
					 getHeight() - getHeader(true).getPreferredH()));
			container.setUIID("TrafficAlternativeScreenContent");
			
			Container mapcontainer = new Container(new BorderLayout());
			innerContainer.setUIID("TrafficAlternativeScreenMap");
			innerContainer.addComponent(BorderLayout.CENTER, m_mapComp);
			mapcontainer.addComponent(BorderLayout.CENTER, innerContainer);
			
			getContentPane().setLayout(new BorderLayout());
			container.addComponent(BorderLayout.NORTH, subHeadercontainer);
			
			container.addComponent(BorderLayout.CENTER, mapcontainer);
			container.addComponent(BorderLayout.SOUTH, m_driveBotton);
			container.setUIID("TrafficAltListCont");
			getContentPane().setUIID("TrafficAltListCont");
			setContentPane(container);
	}
	/**
	 * Builds the landscape layout: subtitle and list on the left at half the screen width, map and
	 * drive button to the right. Old content is removed first because this runs again on every
	 * size change.
	 */
	private void initLandscapeComponent()
	{
		getContentPane().removeAll();
		m_routList = new TMList();
		m_routList.setModel(new DefaultListModel(m_routes));
		m_routList.setUIID("MyPlacesList");
		m_cellRenderer = new RouteAlternativeCellRenderer(this, m_routList, 1008, -1);
		m_routList.setListCellRenderer(m_cellRenderer);
		m_routList.setItemGap(0);
		m_routList.addActionListener(this);
		
		m_headerSubTitle = new TMLabel(m_txtHeaderSubTitle );
		m_headerSubTitle.setUIID("TrafficAltHeaderTip");
		
		m_driveBotton =  new ExTouchButton(
				new Command(Translator.getText(1647), 1009),
				this, "TrafficAlternativeDriveButton");
		m_driveBotton.setText(2,
				Translator.getText(1647),
				1);
		
		m_mapComp = new AlternativeMapComponent(m_app, this); 
		m_scrollableListCont =new ScrollableContainer(new BorderLayout(), true);
		m_scrollableListCont.setUIID("TrafficAltListCont");
		m_scrollableListCont.setPreferredW(getWidth()/2);
		Container mapcontainer = new Container(new BorderLayout());
		mapcontainer.setUIID("TrafficAlternativeScreenMap");
		
		// Disabled here, so the map preview does not act on input in landscape.
		m_mapComp.setEnabled(false);
		//don't paint the map itself
		m_mapComp.getStyle().setBgTransparency(0);
		mapcontainer.addComponent(BorderLayout.CENTER, m_mapComp);
		Container mapSidecontainer= new Container(new BorderLayout());
		mapSidecontainer.setUIID("TrafficAltListCont");
		mapSidecontainer.addComponent(BorderLayout.CENTER, mapcontainer);
		mapSidecontainer.addComponent(BorderLayout.SOUTH, m_driveBotton);
		getContentPane().setLayout(new BorderLayout());
		
		m_scrollableListCont.addComponent(BorderLayout.CENTER, m_routList);
        m_scrollableListCont.addComponent(BorderLayout.NORTH, m_headerSubTitle);
        final Container container = new Container(new BorderLayout());
		container.addComponent(BorderLayout.WEST,  m_scrollableListCont );
		container.addComponent(BorderLayout.CENTER,  mapSidecontainer );
		container.setUIID("TrafficAlternativeScreenContent");
		getContentPane().setUIID("TrafficAltListCont");
		getContentPane().addComponent(BorderLayout.CENTER,  container );
	}
	/**
	 * Refills m_routes from the controller's current alternatives. If there are none, the vector
	 * is left empty.
	 */
	private void createRoutesVector()
	{
		if ( null == m_routes)
			m_routes = new Vector();
		m_routes.removeAllElements();
		TrafficAlternatives trafficAlt = m_app.m_navController.m_trafficAlternatives;
		if(trafficAlt != null && trafficAlt.m_alternatives != null)
			for(int i=0; i<trafficAlt.m_alternatives.length;i++)
				m_routes.addElement(trafficAlt.m_alternatives[  i] );
	}
	/**
	 * trafficAlternative must not be null. When its source is SOURCE_UPDATE it must also hold at
	 * least one alternative, because element 0 is read.
	 */
	public void show(TrafficAlternatives trafficAlternative)
	{
		m_app.m_navController.m_trafficAlternatives = trafficAlternative;
		createRoutesVector();
		
		initHeaderComponent();
		if(!isPortraitDisplay())
		{
			initLandscapeComponent();
		}
		else
		{
			initCenterComponent();
		}
		
		m_isResultOfUpdate = (trafficAlternative.m_altSource == TrafficAlternatives.SOURCE_UPDATE);
		if ( m_isResultOfUpdate )
		{
			// For an update, the first alternative's route is fetched from the session with audit
			// code 19 before the list is refilled.
			RouteAlternative alt = trafficAlternative.m_alternatives[0];
			alt.m_context.m_audit = 19;
			m_app.m_navEngine.fetchRouteFromSession(alt.m_id, alt.m_context, true, false);
		}
		createRoutesVector();
		show();
	}
	/**
	 * Sets the header texts and builds the top bar. When the look and feel returns no back button,
	 * only the centred title is added.
	 */
	private void initHeaderComponent()
	{
		 m_txtHeaderTitle = Translator.getText(1420);
		 m_txtHeaderSubTitle = Translator.getText(1190);
		 m_compHeader = new Container(new BorderLayout());
		 m_compHeader.setUIID("HeaderContainer");
		 m_headerTitle = new TMLabel(m_txtHeaderTitle);
		 m_headerTitle.setUIID("TrafficAltHeaderTitle" );
		 m_headerTitle.setAlignment(Component.CENTER);
	
		 m_backButton = TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(100059, 
				 this,TMLookAndFeel.getInstance().isDayMode());
			
	        if ( null != m_backButton) m_compHeader.addComponent(BorderLayout.WEST, m_backButton);
		    m_compHeader.addComponent(BorderLayout.CENTER, m_headerTitle);
		  
        setHeader(m_compHeader);
	}
	
	/**
	 * The alternatives are read before super.actionPerformed runs. Any event that the superclass
	 * leaves unconsumed is consumed at the end, even when no case matches.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		TrafficAlternatives trafficAlt = m_app.m_navController.m_trafficAlternatives;
		super.actionPerformed(evt);
		if(!evt.isConsumed())
		{
			Command cmd = evt.getCommand();
			if (cmd != null)
			{
				switch(cmd.getId())
				{
				
				case 1008:
							// Re-renders the map with the tapped row as the highlighted
							// alternative.
							int index = m_routList.getSelectedIndex();
							m_app.m_navController.setRenderingRoutes(trafficAlt,index,ALT_COLOR);
							repaint();
							break;		
				case 1009:
							m_app.m_navController.onTrafficAlternativeSelected(trafficAlt,  m_routList.getSelectedIndex(),m_isResultOfUpdate);
					break;
				// Back button id, the one given to createTopBarBackButton.
				case 100059:
					ScreenManager.pop(true);
					break;
				}
			}
			evt.consume();
		}
	}
	
	/**
	 * Re-renders using the current list selection, so a fetched route is drawn with whichever row
	 * is selected.
	 */
	public void onAlternativeRouteFetched(Route route)
	{
		m_app.m_navController.setRenderingRoutes(m_app.m_navController.m_trafficAlternatives,
				m_routList.getSelectedIndex(),ALT_COLOR);
		repaint();
	}
    /**
     * Requires the controller to hold non-null alternatives. Layout runs first so that m_mapComp
     * has a real width and height for the zoom calculation.
     */
    public void onShowScreen()
    {
    	//this is for the components to be layed out
    	getContentPane().invalidate();
    	getContentPane().layoutContainer();
    	createRoutesVector();
    	TrafficAlternatives trafficAlt = m_app.m_navController.m_trafficAlternatives;
    	if (trafficAlt.m_alternatives != null)
	    { 
	    	 // Bounding boxes are stored as [north, south, east, west]. Routes without m_route are
	    	 // skipped. If every route is skipped, the extremes stay at MIN_VALUE and MAX_VALUE.
	    	 if (trafficAlt.m_boundingBox == null)
	    	 {
	    		 // no bboxs .. lets calculate them from our routes.
	    		 
	    		 int north = Integer.MIN_VALUE,
	    		 east = Integer.MIN_VALUE,
	    		 south = Integer.MAX_VALUE,
	    		 west = Integer.MAX_VALUE;
	    		 
	    		 
	    		 RouteAlternative[] alternatives = trafficAlt.m_alternatives;
	    		 if (alternatives != null)
		    	 {
		    		 Route  route;
		    		 for(int i=0; i<alternatives.length;i++)
		    		 {
		    			 route= alternatives[i].m_route ;
		    			 if(route != null)
		    			 {
		    				 //Set bbox
		    				 north = Math.max(north, route.m_boundingBoxFromServer[0]);
		    				 // Example: boxes [100,50,300,200] and [120,40,280,210] combine to
		    				 // north 120, south 40, east 300, west 200.
		    				 east = Math.max(east, route.m_boundingBoxFromServer[2]);
		    				 south = Math.min(south,route.m_boundingBoxFromServer[1]);
		    				 west = Math.min(west,route.m_boundingBoxFromServer[3]);
		    			 }
		    		 }
		    		 int[]boundingBox = new int[4];
		    		 boundingBox[0] = north ;
		    		 boundingBox[1] = south ;
		    		 boundingBox[3] = west ;
		    		 boundingBox[2] = east ;
		    		 trafficAlt.m_boundingBox =boundingBox;
		    	 }
	    		 
	 	             
	    		}
	    	 
	    	    int bb[] = trafficAlt.m_boundingBox;
	    		Location center =  new Location((byte) 11);
	    		// Each bound is halved before adding so the sum cannot overflow int. With the
	    		// example above, lon = 100+150 = 250 and lat = 20+60 = 80; odd bounds can lose 1
	    		// to truncation (3/2+5/2 = 3).
	    		int lon = (bb[3]/2)+(bb[2]/2);
	    		int lat = (bb[1]/2)+(bb[0]/2);
	    		
	    		center.m_xyMixels = GeomUtils.GeoPair_set(lon,lat);
	    		center.populateLatLon();
	    		int topPadding = 0;
	    		// If we have a destination we create a padding for it.
	    		if( m_app.m_locationRepository.m_currDestination != null)
	    		{
	    			Image destIcon = m_app.m_locationRepository.m_currDestination.getIcon(true, (byte) 3);
	    			if( destIcon != null)
	    			{
	    				// Example: a 40-pixel-high destination icon gives 20 pixels of top
	    				// padding, so an icon at the top edge is not clipped.
	    				topPadding = destIcon.getHeight()>>1;
	    			}
	    		}
	    		m_app.getMainMap().setPadding(topPadding,0,0,0);
	    		//in order to listen for PANNING INITIATED and other events.
				m_app.setMapEventsListener(this);
	    		// Zoom is fitted to the box and to the component size worked out by the layout
	    		// above. The bounds are passed in the order north, south, west, east.
	    		m_app.setMapParams(new MapParams(center,
						m_app.calcMapZoomFromBB(bb[0],bb[1],bb[3], bb[2],
							m_mapComp.getHeight(),m_mapComp.getWidth()), (byte) 1),true);
	    		m_mapComp.initBg();
	    		m_mapComp.setVisible(true);
	    		m_mapComp.revalidate();
	    		// Alternative 0 is highlighted first, which may not match the list's own
	    		// selection.
	    		m_app.m_navController.setRenderingRoutes(trafficAlt,0,ALT_COLOR);
	 	}
    	super.onShowScreen();
    }
    /**
     * Tells the navigation controller before the superclass handles the pop.
     */
    public void onPop()
	{
    	m_app.m_navController.onTrafficAltScreenPop();
		super.onPop();
	}
    
	/**
	 * Presses over the map component are dropped. Every other component gets pointerPressed,
	 * whether or not it is a list.
	 */
	public void onPointerPressed(int x, int y) 
	{
		Component c = getComponentAt( x, y);
		if ( !(c instanceof MapComponentTouch ))
		{
			if (c instanceof TMList) 
				c.pointerPressed( x, y);
			else
				c.pointerPressed( x, y);
		}
	}
	/**
	 * A list gets onPointerSelect on release, and that selection drives the 1008 command path.
	 * Other non-map components get pointerReleased.
	 */
	public void onPointerReleased(int x, int y) 
	{
		Component c = getComponentAt( x, y);
		if ( !(c instanceof MapComponentTouch ))
		{
			if (c instanceof TMList) 
				c.onPointerSelect(x, y);
			else
				c.pointerReleased( x, y);
		}
	}
	/**
	 * A size change rebuilds the header and the layout for the new orientation. The new map
	 * component needs initBg again, because the painter is attached per instance.
	 */
	public void sizeChanged(int w,int h)
	{
		super.sizeChanged(w, h);
		initHeaderComponent();
		if(!isPortraitDisplay())
		{
			initLandscapeComponent();
		}
		else
		{
			initCenterComponent();
		}
		
		m_mapComp.initBg();
		m_mapComp.setVisible(true);
		m_mapComp.revalidate();
		
	}
	
	/**
	 * Repaints the map only for this screen's alarm while visible, without arming it again. When
	 * the screen is hidden the alarm is armed again for any id, and the id goes to the superclass.
	 */
	public boolean doAlarm(int alarmID)
	{
		boolean ret = false;
		if (alarmID == REPAINT_MAP_ALARM_ID && isVisible())
		{
			m_mapComp.repaint();
			ret = true;
		}
		else {
			if ( !this.isVisible())
				IncaTimer.setAlarm(m_repaintMapAlarm, this, TIMEOUT_REPAINT_MAP);
			ret = super.doAlarm(alarmID);
		}
		return ret;
	}
/////////////////////////////////////////////////////////////////////
//						AlternativeMapComponent					   //
/////////////////////////////////////////////////////////////////////
	static class AlternativeMapComponent extends Container {
		/**
		 * Shared map painter taken from the application, not owned by this component.
		 */
		private AMap painter;

		/**
		 * Sets the shared painter to map type 1, which affects the map wherever that painter is
		 * used.
		 */
		public AlternativeMapComponent(Polaris app, AScreen scrn) {
			getStyle().setBgTransparency(0);
				painter = (AMap) app.getMapPainter();
				painter.setMapType((byte) 1);
		}
		

		/**
		 * Refreshes the map data before the normal repaint, so an alarm-driven repaint draws
		 * current map content.
		 */
		public void repaint() {
			painter.refreshMap();
			super.repaint();
		}

		/**
		 * Makes the map painter this container's background. onShowScreen and sizeChanged call it
		 * after building a layout.
		 */
		public void initBg(){
			getStyle().setBgPainter(painter);
		}

		////////////// Touch Functions ///////////////////////////
		public void pointerReleased(int x, int y) {}

		/**
		 * Left empty so presses that reach the map component do nothing.
		 */
		public void onPointerPressed(int x, int y) {
		}
	}
	
	////////////// ImapEvent Functions ///////////////////////////
	public void onMapAnimationsFinished(){}
	/**
	 * The screen registers itself as the map listener in onShowScreen. These callbacks do nothing;
	 * onMapTap returns false and getBubbleState returns 0.
	 */
	public void onMapPan(int xMove, int yMove){}
	public void jumpOrSlideToNewLocFinished(){}
	public void setLegDeltaX(int DeltaX){}
	public boolean onMapTap(Location loc, boolean inPerpetuate){return false;}
	public void onMapObjectFocusGained(MapObjectLocation obj){}
	public void onMapObjectFocusLost(){}
	public void onZoomBarClose(){}
	public byte getBubbleState(){return 0;}
	public void onZoomChanged(int newZoom){}
	public void resetZoomBarState(boolean forceDisable){}
	public void onMapDraggedEnd() {}
	public void onMapDraggedStart() {}
	public void onMapCenterMovedByGpsTriggerForTheFirstTime() {}
}
