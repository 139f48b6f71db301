package inca.app.gui.touch.screens.results;

import bradavik.common.app.IncaTimer;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.Tooltip;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.handlers.MultipleSearchResultsHandler;
import inca.app.interfaces.IMapDawdlingListener;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

/**
 * This class represents the Map screen that shows multiple search results.
 * The results are shown as pins on the map, a bar on top allows moving from
 * one result to another, and the active result is marked with a bubble.
 * For dynamic results, new results are requested when the map is moved or
 * zoomed.
 */
public class SearchResultsOnMapScreen extends AMapScreen implements IResultListener, IMapDawdlingListener {

	/**
	 * MultipleSearchResultsHandler object, used for getting location list of results.
	 */
	private MultipleSearchResultsHandler m_searchHandler;
	
	/**
	 * MultipleResultsBar object, used for location action bar.
	 */
	private MultipleResultsBar m_topBar;	

	/**
	 * Location of screen init.
	 */
	private Location m_initLoc;
	
	/**
	 * True when returning to this screen after it was hidden.
	 */
	private boolean m_backToThisScreen;

	/**
	 * Represents the location of where the map center when a search result was
	 * received.
	 */
	private Location m_centerLocation = null;

	/**
	 * Vector of Location, represents set of location to set on the map.
	 */
	protected Vector m_searchResultsToShowOnMap = null;

	/**
	 * True once populateMixels has run for the current result set.
	 */
	private boolean m_locationsMixelsPopulated = false;

	/**
	 * Byte variable - represents the type of mode in which the Map Component
	 * should have when the method setMapSearchResults(..) is called.<br/>
	 * (Because some times we want to adjust the view to search results and some
	 * times we want to keep the current zoom level and map center location.)
	 */
	private byte m_mapZoomMode = 1;

	/**
	 * Boolean - indicates if any results were received from the server when you
	 * asked for them in your search request. True if results were not received
	 * and false if they were.
	 */
	boolean m_noResultsAtAll = false;
	
	/**
	 * indicate if the map is move.
	 */
	private boolean m_mapChanged = false;
	
	/**
	 * Vector with the search results displayed in the current zoom level. 
	 */
	private Vector m_locationsDisplayedInCurrentZoomLevel = new Vector();
	
	/**
	 * when true show advertise.
	 */
	private boolean m_showAdvertise = true;
	
	/**
	 * All the location in are came to screen to show. 
	 */
	private Vector m_locationItems;
	
	/**
	 * true when is static result
	 */
	private boolean m_isStaticResult = false;
	
	/**
	 * search category.
	 */
	private String m_category = null;
	
	/**
	 * the minimum time in seconds a tooltip stays displayed.
	 */
	private final int TIME_TO_NOTIFY_SEC = 2;
	
	/**
	 * current results index.
	 */
	protected int m_currentLocationIndex = 0;
	
	/**
	 * total number of results.
	 */
	protected int m_searchResultSize = 0;
	
	/**
	 * if the default location mode.
	 */
	protected boolean m_isLastStateWasDefault = false;
	
	/**
	 * if should remove the current tooltip
	 */
	private boolean m_removeOldToolTip = false;
	
	/**
	 * indicate if the tooltip is show.
	 */
	private boolean m_toolTipIsDisplayForLesThenMinTime = false;
	
	/**
	 * To show tooltip after that.
	 */
	private String m_nextTip;
	
	/**
	 * To show tooltip after that.
	 */
	private boolean m_nextAnimation;
	
	/**
	 * Location of bubble when size changed.
	 */
	private Location m_bubbleLocWhenSizeChanged;
	
	/**
	 * Disable reseting results onZoomChange call
	 */
	private boolean m_disableResetResult;
	
	/**
	 * Orientation values for m_sizeType. SIZE_DEFAULT means no layout has been recorded yet.
	 */
	private final byte SIZE_DEFAULT = 0;
	
	private final byte SIZE_PORTRAIT = 1;
	
	private final byte SIZE_LANDSCAPE = 2;
	
	/**
	 * When null, the translated default text is shown for an empty result set.
	 */
	private String m_strNoResultsAtAll = null;
	
	/**
	 * Orientation of the screen when it was last laid out or hidden.
	 */
	private byte m_sizeType;
	
	/**************	CONSTRUCTOR	*/
	public SearchResultsOnMapScreen() 
	{
		super(Polaris.m_app, 544, false);
		
		setUIID("SearchResultsOnMapScreen");
		this.setScrollable(false);
		this.setTintColor(0xb2000000);	//because the fullscreen is map view - we need to cover the map with tint to make the soft keys labels and popups visible
		this.m_mapscreenTypeAudit = 14;
		this.m_firstBackCloseBubble = false;
		
		m_sizeType = SIZE_DEFAULT;
		m_enableAddressPinOnSearchResMap = IncaResourceManager.getInstance().getCustomization().isTrue("EMABLE_ADDRESS_PIN_ON_SEARCH_RES_MAP");
	}

	
	public void setFollowMeMode(boolean isFollowMe) {
	}
	
	public boolean onMapTap(Location loc, boolean isFromScroll) {
		int tapInd;
		boolean ret = true;
		// Cleared first, so a tap on a result does not count as a map move. Otherwise toggleDawdle
		// would fetch new results.
		m_mapChanged = false;		// ignore this map change
		
		super.onMapTap(loc, isFromScroll);	//call base onMapTap
		
		if ((loc != null)&& (!isFromScroll)&&(m_locationsDisplayedInCurrentZoomLevel!=null)) {
			int size = m_locationsDisplayedInCurrentZoomLevel.size();
			Location locationDisplayedInCurrentZoomLevel;
			
			for (tapInd = 0; tapInd < size; tapInd++) {
				locationDisplayedInCurrentZoomLevel = (Location)(m_locationsDisplayedInCurrentZoomLevel.elementAt(tapInd));
				if(locationDisplayedInCurrentZoomLevel.equals(loc)){
					// static results are counted and shown in their own order (showBubble), not the map's
					m_currentLocationIndex = m_isStaticResult ? m_searchResultsToShowOnMap.indexOf(loc) : tapInd;
					if(m_isStaticResult){
						m_topBar.setCounter(m_topBar.getCounter());
					}
					
					m_topBar.checkAndChangeButtonState();
					
					return true;
				}
			}
		}
		
		//tap was not on a result: mark the map as changed, or remove the old bubble
		if(m_enableAddressPinOnSearchResMap){
			m_mapChanged = true;
		}else{
			removeLocBubble(true, true);
			ret =false;
		}
		
		return ret;
	}
	
	public void onHideScreen() {
		// stop the image downloder in case you watching the map when you hide.
		if (m_searchHandler != null){
			m_searchHandler.stopImageDownloader();
		}
		
		m_backToThisScreen = true;
		// Recorded so that sizeChanged on return rebuilds only if the device was rotated while
		// hidden.
		m_sizeType = (isPortraitDisplay()) ? SIZE_PORTRAIT : SIZE_LANDSCAPE;
		super.onHideScreen();
	}

	private void addToolTip(String message, boolean animation) {
		
		// A tooltip stays up for at least TIME_TO_NOTIFY_SEC. Messages that arrive during that
		// time are held, and only the newest one is kept until the alarm fires.
		if(!m_toolTipIsDisplayForLesThenMinTime){

			Tooltip searchTooltip = new Tooltip(this,message,null,animation,1,0);
			this.setTooltip(searchTooltip);
			
			m_toolTipIsDisplayForLesThenMinTime = true;
			
			// Alarm id 242 must match the id handled in doAlarm, which ends the minimum display
			// time.
			IncaTimer.setAlarm(242, this,TIME_TO_NOTIFY_SEC * 1000);
		}
		else{
			m_nextTip = message;
			m_nextAnimation = animation;
		}
	}

	private void initMultipleResultsBar(boolean isStaticResult){
		Command cmdBack = new SearchResultOnMapBackCommand(this,Translator.getText(1625));
		
		if(!isStaticResult)
		{
			m_topBar = new MultipleResultsBar(this,Translator.getText(128),m_category,cmdBack);
		}
		else if(m_category != null && m_category.length()>0)
		{
			// The search keyword is shown in quotation marks,
			// for example: "Pizza" or "Cafes" etc...
			Translator.getText(1067, "<title>", m_category);
			m_topBar = new MultipleResultsBar(this,'\"'+m_category+'\"',cmdBack);
		}
		else
		{
			m_topBar = new MultipleResultsBar(this,null, cmdBack);
		}
	}

	public void sizeChanged(int w, int h) {
		boolean isPortraitNewSize = (w < h) ? true : false;
		boolean isResetResultsNeeded = false;
		
		// A rebuild is needed on the first layout (SIZE_DEFAULT) or when the orientation differs
		// from the one recorded at the last layout or hide. Returning with the same orientation
		// keeps the current results.
		if ((m_sizeType == SIZE_DEFAULT)||(isPortraitNewSize && m_sizeType == SIZE_LANDSCAPE)||(!isPortraitNewSize && m_sizeType == SIZE_PORTRAIT)){
			isResetResultsNeeded = true;
		}
		
		if (!m_backToThisScreen || isResetResultsNeeded) {
			m_bubbleLocWhenSizeChanged = null;
			
			// Only dynamic results save the bubble location. After the reset, onResultReceived
			// looks for the same place among the new results and reopens its bubble.
			if (!m_isStaticResult) {//if dynamic status, save current bubble's loc
				if (m_bubble != null)
					m_bubbleLocWhenSizeChanged = m_bubble.getLocation();
			}
			
			removeLocBubble(true, true);
			super.sizeChanged(w, h);
			initMultipleResultsBar(m_isStaticResult);
			m_topBar.checkAndChangeButtonState();
			m_topBar.sizeChanged(w, h);
			
			if (isResetResultsNeeded) {
				m_mapChanged = true;
			}
			// Pads the map's top by the header's bottom edge (its y plus preferred height), so the
			// map starts below the header.
			m_mapComp.setPadding(getHeader(false).getPreferredH()+getHeader(false).getY(),0,0,0);
			
			if (m_bubbleLocWhenSizeChanged != null) {//if at last status bubble was present, set its location as current map location.
				m_app.moveMapToNewLoc(m_bubbleLocWhenSizeChanged, (byte) 1, true);
			}
			
			if (isResetResultsNeeded) {
				resetResults();
			}
			
			// When a saved bubble is waiting for new dynamic results, the bubble is shown later by
			// onResultReceived, not here.
			if (m_bubbleLocWhenSizeChanged == null || !isResetResultsNeeded) {
				showBubble();
			}

			m_sizeType = (isPortraitNewSize) ? SIZE_PORTRAIT : SIZE_LANDSCAPE ;
		}
		
	}
	
	public void setNoResultsMessages(String sNoResAtAll){
		m_strNoResultsAtAll = sNoResAtAll;
	}
	
	/**
	 * Shows dynamic search results received from the given handler.
	 * @param searchHandler
	 * @param locationItems
	 * @param zoomMode
	 */
	public void show(MultipleSearchResultsHandler searchHandler,Vector locationItems,byte zoomMode) {
		
		m_searchHandler = searchHandler;
		m_searchHandler.showCancelDialog(false);
		
		m_isStaticResult = false;
		m_searchHandler.setResultListener(this);
		
		m_locationItems = locationItems;
		m_mapZoomMode = zoomMode;
		
		//get search location
		m_initLoc = m_searchHandler.m_location;
		m_category = m_searchHandler.m_category;
		
		init();
		super.show();
	}

	public void show(Location loc,String categoty,Vector locationItems,byte zoomMode) {
		
		//mark as static screen
		m_isStaticResult = true;
		
		m_locationItems = locationItems;
		m_category = categoty;
		m_initLoc = loc;
		m_mapZoomMode = zoomMode;
		
		init();
		super.show();
	}
	
	private void init(){
		// Static results keep the current map position. Dynamic results first center on the search
		// location.
		if (!m_isStaticResult)
			m_app.moveMapToNewLoc(m_initLoc, (byte) 1,true);
		
		// generate the vector of location which will go on screen on this stage
		// this vector will retrieve location which is come from dynamic handlers or static app manager.
		generateResultsVector(m_initLoc,m_locationItems);
		
		// Static results have a fixed count: the number of non-null items given to show().
		if(m_isStaticResult)
			m_searchResultSize = (m_searchResultsToShowOnMap == null) ? 0 : m_searchResultsToShowOnMap.size();
			
		initMultipleResultsBar(m_isStaticResult);
		m_app.setMapDawdlingListener(this,2);
	}

	public void onDisplay() {
		// Keeps onZoomChanged from clearing and re-requesting results while they are first placed
		// on the map. Any zoom change raised inside positionResultsOnMap is ignored, and the flag
		// is cleared right after.
		m_disableResetResult = true;
		// add the results (locations) to map
		positionResultsOnMap(true,true);	
		
		m_disableResetResult = false;
		// Only the first display uses the zoom mode passed to show(). Later displays, such as
		// returning to this screen, place the results with mode 0.
		m_mapZoomMode = 0;

		m_topBar.checkAndChangeButtonState();
		
		if(m_initBubbleLoc == null)
			showBubble();
		
		super.onDisplay();
		
		m_backToThisScreen = false;
	}
	
	//Override from AMapScreen
	public void removeDialog(){
		super.removeDialog();
		showBubble();
	}

	private void generateResultsVector(Location centerLocation, Vector locationItems) {
		// Copies the non-null elements into a new vector. The caller's vector is not changed.
		if ((locationItems != null)&&(!locationItems.isEmpty())) {
			m_searchResultsToShowOnMap = new Vector();
			int length = locationItems.size();
			Object currentLocationObj;
			for (int i=0; i<length; i++) {
				currentLocationObj = locationItems.elementAt(i);
				if (currentLocationObj != null) {
					m_searchResultsToShowOnMap.addElement(currentLocationObj);
				}
			}
		} else {
			// there is no results
			m_searchResultsToShowOnMap = locationItems;
			// With no results, the field holds the given null or the same empty vector.
			// positionResultsOnMap treats both as "no results".
			addToolTip(m_strNoResultsAtAll==null?
					Translator.getText(223): m_strNoResultsAtAll,false);
		} 
		m_centerLocation = centerLocation;
	} 
	
	public void onShowScreen() {
		m_app.setMapAccuracy(true);
		super.onShowScreen();
		m_mapComp.setPadding(getHeader(false).getPreferredH()+getHeader(false).getY(),0,0,0);
		
		if (m_searchHandler != null)
			m_searchHandler.checkAndCreateAvatarPinRequest(m_searchResultsToShowOnMap);
	}
	
	private void positionResultsOnMap(boolean adjustZoomAndCenterToResults,boolean adjustZoomIfnecessary) {
		
		// flag to know if no results at all
		m_noResultsAtAll = (m_searchResultsToShowOnMap == null) || (m_searchResultsToShowOnMap.isEmpty());
		
		if (!m_noResultsAtAll) {
			// Mixels are populated once per result set. onResultReceived clears the flag for each
			// new set. m_centerLocation must be non-null at this point.
			if (!m_locationsMixelsPopulated) {
				int numOfSearchResultsReceivedFromEngine = m_searchResultsToShowOnMap.size();
				//mark each location with resolved state(so it wont be resolved) and set its representation type
				Location currLocation;
				m_centerLocation.populateMixels();
				
				for (int i = 0; i < numOfSearchResultsReceivedFromEngine; i++) {
					currLocation = (Location) m_searchResultsToShowOnMap.elementAt(i);
					currLocation.populateMixels();
					currLocation.m_isResolved = true;
					// Marks each result as resolved so it will not be resolved again.
					currLocation.setRepType((byte) 66);
				}
		
				m_locationsMixelsPopulated=true;
			}
			
			if (adjustZoomAndCenterToResults){
				
				m_locationsDisplayedInCurrentZoomLevel=m_app.setMapSearchResults(m_centerLocation,
						 															m_searchResultsToShowOnMap,
						 															m_mapZoomMode);
			}
			else{
				
				m_locationsDisplayedInCurrentZoomLevel=m_app.setResultsOnMap(m_searchResultsToShowOnMap,adjustZoomIfnecessary);
			}
			
			//if there are more locations on displayed on map then we need to change search result size bigger
			if(!m_isStaticResult && m_locationsDisplayedInCurrentZoomLevel != null)
				m_searchResultSize = m_locationsDisplayedInCurrentZoomLevel.size();
				
			repaint();
		}
	}
	
	private void getMoreResults(){
		
		addToolTip(Translator.getText(35),true);
		
		//reset result
		if (m_searchResultsToShowOnMap != null)
			m_searchResultsToShowOnMap.removeAllElements();
		m_searchResultSize = 0;
		m_currentLocationIndex = 0;
		
		Location current = m_app.getLastMapCenter(); //The current map center

		m_topBar.checkAndChangeButtonState();
		
		if (m_searchHandler != null)
			m_searchHandler.execute(current);
	}
	
	protected void showBubble(){
		
		m_mapChanged = false;
		
		// -1 means no result was selected (see onResultReceived). The bubble then falls back to
		// the first result.
		if (m_currentLocationIndex == -1)
			m_currentLocationIndex = 0;
			
		Location currentLocation = null;
		
		// Static results index the full list, while dynamic results index only those displayed at
		// the current zoom. An index past the end leaves currentLocation null.
		if(m_isStaticResult){
			if(m_searchResultsToShowOnMap != null && m_searchResultsToShowOnMap.size()>m_currentLocationIndex)
				currentLocation = (Location)(m_searchResultsToShowOnMap.elementAt(m_currentLocationIndex));	
		}else{
			if(m_locationsDisplayedInCurrentZoomLevel!=null && m_locationsDisplayedInCurrentZoomLevel.size()>m_currentLocationIndex)
				currentLocation = (Location)(m_locationsDisplayedInCurrentZoomLevel.elementAt(m_currentLocationIndex));	
		}
		
		super.onMapTap(currentLocation, true);
		
		if(m_bubble != null){
			m_bubble.disableAoutoClose();
			
			Location loc = m_bubble.getLocation();
			
			if (loc != null) {
				loc.setBubbleLoc(true);
				
				//Auto center location which has Bubble.
				m_app.setMepAttNewPinchedLocToAnimate(loc);
			}
			
			onMapAnimationsFinished();
		}
	}

	public void onResultReceived(MultipleSearchResultsHandler handler,Vector locations) {

		m_locationsMixelsPopulated = false;
		removeTooltip();
		
		generateResultsVector(m_app.getMapCenter(false), locations);
		positionResultsOnMap(false,true);
		
		m_isLastStateWasDefault = false;
		// Stays -1 unless the saved bubble location is found among the new displayed results.
		m_currentLocationIndex = -1;
		//find location on current map bounds, if any.
		if (m_bubbleLocWhenSizeChanged != null) {
			int tapInd;
			int size = 0;
			if (m_locationsDisplayedInCurrentZoomLevel != null) {
				size = m_locationsDisplayedInCurrentZoomLevel.size();
			}
			
			Location locationDisplayedInCurrentZoomLevel;
			for (tapInd = 0; tapInd < size; tapInd++) {
				locationDisplayedInCurrentZoomLevel = (Location)(m_locationsDisplayedInCurrentZoomLevel.elementAt(tapInd));
				// Matched by content, because the new results are different objects from the saved
				// location.
				if(m_bubbleLocWhenSizeChanged.contentEequals(locationDisplayedInCurrentZoomLevel)){
					m_currentLocationIndex = tapInd;
					break;
				}
			}
			
			m_bubbleLocWhenSizeChanged = null;//reset location
			if (m_currentLocationIndex >= 0) {//show bubble if element was found in new current map set
				showBubble();
				// Index 0 is the first result, so the previous button is enabled only past it.
				if (m_currentLocationIndex > 0)
					m_topBar.setPrevButtonEnabled(true);
			}
		}
		
		// The next button is enabled as soon as at least one result is counted.
		if(m_searchResultSize>=1) 
			m_topBar.setNextButtonEnabled(true);	
	}
	
	public void removeTooltip() {
		
		// While a tooltip is inside its minimum time, removal is only noted here and done when
		// alarm 242 fires.
		if(!m_toolTipIsDisplayForLesThenMinTime)
			super.removeTooltip();
		else
			m_removeOldToolTip = true;
	}

	
	public void toggleDawdle(boolean isDawdling) {
		
		// New results are fetched only for dynamic results after the map was dragged, zoomed or
		// tapped off a result. The flag is cleared on every call.
		if(!m_isStaticResult && m_mapChanged){
			getMoreResults();
		}
		
		m_mapChanged = false;
	}
	
	public boolean doAlarm(int alarmId) {
		boolean ret = false;

		if(alarmId == 242) {
			//stop timer and allow showing tooltips
			m_toolTipIsDisplayForLesThenMinTime = false;
			if(m_nextTip != null){
				addToolTip(m_nextTip,m_nextAnimation);
				//clear next tip
				m_nextTip = null;
				m_nextAnimation = false;
			}
			else  if(m_removeOldToolTip){
				removeTooltip();
			}
			
			// Cleared on every alarm. A pending tooltip takes priority over a pending removal.
			m_removeOldToolTip = false;
		}
		else{
			ret = super.doAlarm(alarmId);
		}

		return ret;
	}
	
	public void jumpOrSlideToNewLocFinished() {
		super.jumpOrSlideToNewLocFinished();
		if(m_isStaticResult)
			positionResultsOnMap(false,false);
	}
	
	public void onMapDraggedEnd() {
		super.onMapDraggedEnd();
		if(m_isStaticResult)
			positionResultsOnMap(false,false);
		// Marks the move so the next dawdle fetches results for the new area.
		m_mapChanged = true;		
	}

	public void onZoomChanged(int newZoom) {
		super.onZoomChanged(newZoom);
		
		if (!m_disableResetResult) {
			// Clears the results shown on the map before they are placed or requested again.
			m_app.setResultsOnMap(null, false);
			resetResults();
		}
	}
	
	private void resetResults() {
		if(m_isStaticResult)
			positionResultsOnMap(false,false);
		else
			getMoreResults();
	}
	
	public void onPush() {
		super.onPush();
		m_mapComp.setInterActiveMode((byte) 2, false);
		m_app.setMapAttMotionMode((byte) 1);
		m_mapComp.setMapType((byte) 3);
		
		if(m_searchHandler!=null)
			m_searchHandler.onPushScreen();
	}
	
	/**
	 * Notifies the handler before the base class pops the screen.
	 */
	public void onPop() {
		if(m_searchHandler!=null)
			m_searchHandler.onPopScreen();
		super.onPop();
	}
	
	public void errorReceived(Request request, byte errorId, String errorMsg) {

		// clear the tooltip
		removeTooltip();
	}
	
	/**
	 * Action performed when the cancel button is pressed. 
	 * 
	 */
	public void onCancelPressed(){
		//don't do nothing(prevent from user to stop the results)
	}
 
	public void disableAdvertseOnScreen(){
		m_showAdvertise = false;
	}
	
	public byte getBannerAdvertiseScreenType(){
		return (m_showAdvertise)?(byte) 1:(byte) 0;
	}
	
	/**
	 * Static nested class, so it reaches the screen through the reference passed in.
	 */
	private static final class SearchResultOnMapBackCommand extends TMCommand{
		SearchResultsOnMapScreen m_outer;
		
		public SearchResultOnMapBackCommand(SearchResultsOnMapScreen outer, String command) {
			super(command);
			m_outer = outer;
		}

		public void actionPerformed(ActionEvent ev) {
			// Stops a request in progress so its results do not arrive after the screen is closed.
			if (m_outer.m_searchHandler != null)
				m_outer.m_searchHandler.stopRequest(); //stop request in case current request is in progress
			
			AScreen.setIsBack(true);
			ScreenManager.pop(true);
		}
	}
	
	/** Indicates if tapping the map outside the results keeps the bubble and marks the map as changed*/
	private final boolean m_enableAddressPinOnSearchResMap;
	
	@Override
	public void keyReleased(int keyCode) {
		if (keyCode == backSK) {
			if (m_searchHandler != null){
				// Same as the back command: stops any request in progress before the pop.
				m_searchHandler.stopRequest(); //stop request in case current request is in progress
			}
			
			setIsBack(true);
			// back soft key has been clicked
			ScreenManager.pop(true);
		}
		else{
		super.keyReleased(keyCode);
		}
	}
}
