/*
 * Shows search results fetched through m_logic and puts up a cancel dialog while a request runs,
 * either alongside or in place of the header animation. startSearch reads optional entries from
 * the table given to setRequestParams (page id, loading text, no-results text) and starts the
 * fetch. dataFinished or onResponseError ends the search: they remove the dialog, stop the
 * animation, then show the screen, process a pending item or report an error. After results
 * arrive, images for location results download in the background, and this screen repaints on each
 * downloader callback while it is current. The header uses a template component when its resource
 * file exists, and otherwise a back button, a centre area and an animation sprite.
 */
package inca.app.gui.touch.screens.search;

import bradavik.common.imageDownloader.IUrlImageBasedReciver;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.location.Location;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.results.IResultListener;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchPage;
import inca.app.utils.NetworkUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * a Search Screen containing a list of items Manages the displaying of the detail screens
 * 
 */
public class GenericSearchScreen extends SearchScreen implements IUrlImageBasedReciver{

	/***This Dialog is displayed to allow the user to cancel a search especcaily search around location.*/
	private TMDialog m_dialogCancel;

	/** The system time of the last repaint that was done by the force flag after the last update by the imageDownloader*/
	private long m_imageDownloaderUpdateTime;

	/** The listener that is notified when search responses are received. If no listener exist it should be null. */
	private IResultListener m_listener = null;
	/** whether  the user have canceld the search or not*/
	private boolean m_searchWasCanceled = false;
	
	/**
	 * Set by startSearchingAnimation and cleared by stopSearchingAnimation, so repeated start
	 * calls during one search do nothing and only the first stop call acts.
	 */
	private boolean m_isSearching = false;
    /**
     * Keys read from this table are "pageID", "LOADING_TEXT" and "NO_RESULTS". Any non-empty table
     * is also attached to the location sent with the request. It starts empty and is replaced, not
     * merged, by setRequestParams.
     */
    private Hashtable m_requestParamsHash;

	/**
	 * constructor
	 */
	public GenericSearchScreen(){
		super(Polaris.m_app, 600);
		// The value is copied to each next screen in createNextScreen.
		m_pushResultsToSearchStack = false;
		m_requestParamsHash = new Hashtable();
	}
	
	public void startSearch(SearchEvent searchEvent) {
		// The cancel flag and any pending item from an earlier search are reset first, so they
		// cannot affect this search's dataFinished.
		m_searchWasCanceled = false;
		showCancelDialog();
		this.m_processItemResponse = null;
		int maxRowsInPage = 15;
		
		m_strNewSearchRequest = getMainText(); 

		startSearchingAnimation();

		Location poiGroupLocation = null;

		String pageID;

		// With an empty table poiGroupLocation stays null, and the get below returns null for
		// pageID.
		if (m_requestParamsHash.size() > 0) {
			poiGroupLocation = new Location(true);
			poiGroupLocation.m_locationParamsHash = m_requestParamsHash;
		}
		
		pageID = (String)m_requestParamsHash.get("pageID");

		setAuditParams();
		
		// Asks for pages of 15 rows starting at m_startIndex. The response fills
		// m_searchResponsePage, which dataFinished later copies into m_searchReceivedResponsePage.
		m_logic.startFetchData(m_strNewSearchRequest, m_startIndex, maxRowsInPage, 
							   searchEvent, m_searchResponsePage, 
							   (byte) 2, m_mapBBox, m_countryCode,
						       2,poiGroupLocation,pageID);
	}
	
	public void startSearchingAnimation(boolean force) {
		// With a header template present the standard sprite is not in the header, so the cancel
		// dialog is shown instead whenever this screen is visible or its parent has a template.
		if (!m_isSearching && (force||!headerTemplateAvilable())){
			m_isSearching = true;
			if(m_headerTemplate!= null && (this.isVisible() || needToShowChancelDialog()))
				showCancelDialog();
			else
				super.startSearchingAnimation(force);
		}
	}
	private boolean needToShowChancelDialog() {
		boolean ret = false;
		// The cast assumes that any parent with id 600 is a GenericSearchScreen; createNextScreen
		// gets its next screens by that same id.
		if(m_parentScreen !=null && m_parentScreen.m_id== 600){
			ret = ((GenericSearchScreen)m_parentScreen).headerTemplateAvilable();
		}
		return ret;
	}
	public void stopSearchingAnimation(){
		if(m_isSearching){
			m_isSearching = false;
			if(m_headerTemplate==null)
			super.stopSearchingAnimation();
			removeCancelDialog();
		}
	}

	public void dataFinished(){
		boolean showErrorMessage = false;
		if (m_parentScreen != null){
			// The parent is stopped as well, since createNextScreen makes the previous screen the
			// parent and that screen may still be showing its dialog or animation.
			m_parentScreen.stopSearchingAnimation();
		}
		removeCancelDialog();
		stopSearchingAnimation();
		clearSavedResponse();
		
		if(m_bPageResponseReceived)
			m_searchReceivedResponsePage = m_searchResponsePage;
		
		if (!m_logic.m_bErrorReceived){
		}
		// finish processing all the items
		this.finishAllItems();
		
		// Disconnect from server
		m_logic.stopFetchingData(m_app);

		// Image downloads start only after the fetch is closed and the items are finished, so they
		// run against the final result model.
		getDynamicImages();
		

		
		m_strCurrentSearchRequest = getMainText(); 
		m_strNewSearchRequest = null;
		if (m_list.getModel().getSize()>0 && m_list.getSelectedIndex()==0)
			m_list.setSelectedIndex(0, true);
		
		updateHeaderComponents(true);

		// The screen shows itself only if asked to, is not already shown or current, and has no
		// popup. An empty result model marks the no-results error instead.
		if (m_bShowScreenOnResponse && !isVisible() && ScreenManager.current() != this && (m_popUpScreen == null)){
			if(m_searchingModel.getSize() > 0)
				show();
			else
				showErrorMessage = true;
			
		}
		
		// show item that was received after screen already was shown
		if (m_processItemResponse!= null){
			// An item that arrived after the screen was shown takes priority, and it suppresses
			// the no-results error.
			processItemReceived (m_processItemResponse);
			m_processItemResponse = null;
			showErrorMessage = false;
		}

		// A search the user cancelled never reports that no results were found.
		if(showErrorMessage && !m_searchWasCanceled)
			showNoResultsFoundError();
	}
	
	private void showNoResultsFoundError() {
		String errorText = (String)m_requestParamsHash.get("NO_RESULTS");
		// Falls back to translated text 223 when the parameter is missing or empty.
		if(errorText==null || errorText.length()<=0)
			errorText = Translator.getText(223);
		TMDialog errorDialog = new TMDialog(errorText,false);
		errorDialog.show();
	}

//Listen to command events
	public void actionPerformed(ActionEvent evt) {
		Command cmd = evt.getCommand();
		// Command 100040 is the one given to the cancel dialog in showCancelDialog. The event is
		// consumed so the superclass does not handle it as well; all other commands go to super.
		if(cmd!=null && cmd.getId()==100040){
			m_searchWasCanceled = true;
			stopSearch();
			if(m_parentScreen!=null && m_parentScreen.selectedItemSearchGroup!=null)
				m_parentScreen.selectedItemSearchGroup.isInLoad = false; 
			removeCancelDialog();
			if(m_listener!=null)
				m_listener.onCancelPressed();
			evt.consume();
		}
		else
			super.actionPerformed(evt);
	}

	private void showCancelDialog() {
		String loadingText = (String)m_requestParamsHash.get("LOADING_TEXT");
	
		if(loadingText!=null && loadingText.length()>0)
			m_dialogCancel = TMLookAndFeel.getInstance().createSearchingDialog(true,100040,loadingText);
		else
			m_dialogCancel = TMLookAndFeel.getInstance().creatSearchingDialog(true,100040);
		// The dialog reports its cancel command back to actionPerformed on this screen.
		m_dialogCancel.setCommandListener(this);
		m_dialogCancel.show();
	}
	private void removeCancelDialog(){
		// Can be called several times; after the first call the field is null and later calls do
		// nothing.
		if(m_dialogCancel!=null){
			m_dialogCancel.dispose();
			m_dialogCancel=null;
		}
	}

	private void getDynamicImages(){
		
		Vector locVec = getModel().getLocationResultVector();

		// Downloads start only when the model has a location vector, and this screen receives the
		// downloader callbacks.
		if (locVec != null) {
		ImageDownloader imageDownloader = ImageDownloader.getInstance(m_app.getAppServices());
		imageDownloader.addLocationsAndStartDownload(locVec,0, this);
		}
	}
	public boolean onDownloaderFinished() {
		AScreen screen = ScreenManager.current();
		boolean result = false;
		// Repaints only when the current screen has this screen's id. It records the time that
		// shouldUpdateListenerOnFinished compares against.
		if(screen!=null && screen.m_id==m_id)
		{
			screen.repaint();
			this.m_imageDownloaderUpdateTime = System.currentTimeMillis();
		}
		return result;
	}
	public boolean shouldUpdateListenerOnFinished() {
		// True once more than 5000 ms have passed since the last such repaint: after a repaint at
		// 10000 it is false at 14000 and true at 15001. Before any repaint the field is 0, so it
		// is true.
		return (System.currentTimeMillis() - this.m_imageDownloaderUpdateTime) > 5000;
	}
	
	public void onPop(){
		// Stops this receiver's downloads and drops the listener before the superclass pops the
		// screen.
		ImageDownloader.getInstance(m_app.getAppServices()).stopDownloadAndCleanCach(this,0);
		m_listener = null;
		super.onPop();
	}

	public void setRequestParams(Hashtable genericParamsObject) {
		// The table must not be null, because startSearch and the dialog methods call methods on
		// it directly.
		m_requestParamsHash = genericParamsObject;
		
	}
	/**
	 * Sets the listener that is notified when search responses are received.
	 * @param listener The listener. If no listener exist it should be null
	 * 
	 * 
	 */
	
	public void setResultListener(IResultListener listener) {
		this.m_listener = listener;
	} 

	/******EVENTS HANDLERS******/
	public void onResponseError(byte error, String message)  {

		removeCancelDialog();

		String strError = null;
		strError = NetworkUtils.getMessage(error,strError);
		
		boolean bDisplayError = false;
		SearchScreen searchListenerScreen = this;

		if (m_nextScreen != null)
			searchListenerScreen =  m_nextScreen;

		// The error is handled only when there is no next screen, the next screen is this one, or
		// this screen is visible; otherwise it is ignored.
		if(m_nextScreen == null || 
		   this == m_nextScreen || 
		   this.isVisible()){
			
			// While a popup is visible, only the animation stops and the error goes to a dialog.
			if ((m_popUpScreen != null) && m_popUpScreen.isVisible()){
				// if pop up screen is visible stop serch animation but 
				// don't call searchListenerScreen.dataFinished
				//because currently visible pop up screen will stay visible
				stopSearchingAnimation();
				bDisplayError = true;
			}
			else 
				searchListenerScreen.dataFinished();
			searchListenerScreen.m_bSendNewRequest = true;
			// A visible screen shows the error itself; a hidden one passes it to the listener, if
			// there is one.
			if(bDisplayError || this.isVisible())showErrorDialog(strError);
			else{
				if(m_listener!=null)m_listener.errorReceived(null,error, strError);
			}
		}
	}
	

	public void updateHeaderComponents(boolean reposition) {

		// The header text is refreshed from the page first, because the titles set below come from
		// it.
		if (reposition)
		// Update the search headers first .. m_strCurrentSearchRequest is
		// displayed in the search header .
		updateHeaderTextFromPage(); 
		
		if(m_searchResponsePage!=null)
		{
			SearchPage page = m_searchResponsePage.m_Page;
			if(page !=null)
				m_currentPageId = page.m_ID; 
		}
		
		boolean showTipcont = false;

		//Set header constant text;
		m_headerTitle.setText(m_txtHeaderExternally!=null? m_txtHeaderExternally:m_txtHeaderTitle);
		m_headerTitle.setIcon(m_headerIcon);
		setFocused(m_listContainer);

		m_headerSubTitle.setText(m_txtHeaderSubTitle);
		if (m_txtHeaderSubTitle.length()>0){
			// The parent checks stop a component from being added twice or removed when it is not
			// attached.
			if (m_headerSubTitle.getParent() == null)
				m_inerHeaderCenter.addComponent("South", m_headerSubTitle);
		}
		else{
			if (m_headerSubTitle.getParent() != null)
				m_inerHeaderCenter.removeComponent(m_headerSubTitle);
		}

		m_headerTipLabel.setText(m_txtHeaderTip);
		if(m_txtHeaderTip.length()>0){
			showTipcont = true;
			m_headerTipLabel.setTickerEnabled(true);
		}

		if (showTipcont){
			if (m_headerTipContainer.getParent() == null)
				m_subTitleContainer.addComponent("South",m_headerTipContainer);
		}
		else{
			if (m_subTitleContainer.getParent() != null)
				m_subTitleContainer.removeComponent(m_headerTipContainer);
		}

		// The toggle and sprite are detached and the toggle emptied on each rebuild, then added
		// again only where the chosen layout needs them.
		if (m_compHeaderToggle.getParent() != null)
			m_subTitleContainer.removeComponent(m_compHeaderToggle);

		if(m_searchAnimSprite.getParent() !=null){
			m_searchAnimSprite.getParent().removeComponent(m_searchAnimSprite);			
		}
		m_compHeaderToggle.removeAll();

		if (this.addActionButton()) {
			
			if (m_compHeaderToggle.getParent() == null)
				m_subTitleContainer.addComponent("North", m_compHeaderToggle);

		} 
		
		if (m_subTitleContainer.getParent() == null)
			getContentPane().addComponent("North", m_subTitleContainer);
	
		m_compHeader.removeAll();
		if(this.headerTemplateAvilable()){
			if(m_headerTemplateHash==null){
				m_headerTemplateHash = new Hashtable();
			}
			// The template receives the current title, subtitle and tip under the keys TT, TST and
			// TTIP.
			m_headerTemplateHash.put("TT",""+m_headerTitle.getText());
			m_headerTemplateHash.put("TST",""+m_headerSubTitle.getText());
			m_headerTemplateHash.put("TTIP",""+m_headerTipLabel.getText());
			m_headerTemplate = createTemplateComponent(m_headerTemplateName,m_headerTemplateHash);

			m_compHeader.setUIID("HeaderContainerWithTemplate");
				
			m_compHeader.addComponent("North", m_headerTemplate);
			this.setHeaderSize(true);
		}else{
			m_compHeader.setUIID("HeaderContainer");
			m_compHeaderCenter.setUIID("SearchHeaderCenterCont");
			m_searchAnimSprite.setUIID("SearchAnimSprite");
			m_inerHeaderCenter.setUIID("SearchHeaderInerCenterCont");
			m_searchAnimSprite.setRTL(false);
			
			if(m_backButton != null)
				m_compHeader.addComponent("West", m_backButton);
			m_compHeader.addComponent("Center", m_compHeaderCenter);
			m_compHeader.addComponent("East", m_searchAnimSprite);
			this.setHeaderSize(false);
			
		}
		// Layout and repaint run last, so both header branches take effect at once.
		reLayout(getContentPane());
		repaint();
	}
	
	/**
	 * creates the next screen and initialize it with the given params.
	 * 
	 * @return The SearchScreen object.
	 */
	protected SearchScreen createNextScreen (SearchEvent searchEvent)
	{
		// The next screen comes from the app by id 600. It takes this screen's stack flag, search
		// type and response page, and gets this screen as its parent.
		SearchScreen searchScreen = (SearchScreen) m_app.getScreen(600);
		searchScreen.m_pushResultsToSearchStack = this.m_pushResultsToSearchStack;
		searchScreen.setSearchScreenType(m_strSearchType);
		searchScreen.initFromPage("", "", null, getMainText(), searchEvent, m_searchResponsePage);

		searchScreen.m_parentScreen = this;

		return searchScreen;
	}

	public boolean headerTemplateAvilable() {
		// The template counts as available only when the resource named m_headerTemplateName plus
		// ".bin" can be loaded.
		return ResourceFiles.getFile(m_headerTemplateName+".bin", 0)!=null;
	}
}
