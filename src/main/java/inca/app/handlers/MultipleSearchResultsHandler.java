/*
 * Runs a nearby search for one page of points of interest and hands the resulting locations to an
 * IResultListener. execute stores the location and sends a SearchRequest through the network
 * manager, with this object as the response listener, while a cancel dialog is shown.
 * responseReceived builds a page from the response chunks or takes a single redirect location, and
 * endOfResponse passes the result on. Avatar icons of the results are then queued in the shared
 * ImageDownloader. The cancel command, errors and screen push or pop also come through this
 * object, and they share the request and flag fields.
 */
package inca.app.handlers;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.imageDownloader.IUrlImageBasedReciver;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.imageDownloader.ImgWrapper;
import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.TMStringTokenizer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.results.IResultListener;
import inca.app.protocol.search.SearchRequest;
import inca.app.protocol.search.SearchResponse;
import inca.app.protocol.search.SearchResponsePage;
import inca.app.protocol.search.SearchResponseRedirection;
import inca.app.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MultipleSearchResultsHandler implements IResponseListener , IUrlImageBasedReciver , ActionListener{

	private TMDialog 	m_dialogCancel;
	/**
	 * Set only when onDownloaderFinished reports a repaint, and read by
	 * shouldUpdateListenerOnFinished.
	 */
	private long 		m_imageDownloaderUpdateTime;
	public Location   m_location; 
	/**
	 * Identity of the current request, kept so that chunks or endOfResponse from an older request
	 * (compared with ==) are ignored.
	 */
	private SearchRequest	m_searchRequestOK;
	/**
	 * Filled by a type 38 chunk and extended in place by later type 39 chunks; null until then.
	 */
	private SearchResponsePage m_searchResponsePage;
	/**
	 * Destination taken from a type 42 redirection chunk, used only when the page has no
	 * locations.
	 */
	private Location 			m_singleLocation;
	
	//Dummy avatar urls
	String[] dummyURL = {	"http://avatars.example/avatar_01.jpg",
							"http://avatars.example/avatar_02.jpg",
							"http://avatars.example/avatar_03.jpg",
							"http://avatars.example/avatar_04.jpg",
							"http://avatars.example/avatar_05.jpg",
							"http://avatars.example/avatar_06.jpg",
							"http://avatars.example/avatar_07.jpg",
							"http://avatars.example/avatar_08.jpg",
							"http://avatars.example/avatar_09.jpg",
							"http://avatars.example/avatar_10.jpg",
							"http://avatars.example/avatar_11.jpg"
							};
	private SearchRequest m_lastSearchRequest = null;
	private IResultListener m_listener = null;
	
	private final int MAX_ITEM_SEARCH_RESULTS = 50;
	private String m_pageId = null;
	/**
	 * Starts true so stopRequest cancels nothing before the first request; false while a request
	 * is outstanding.
	 */
	private boolean  m_lastSearchRequestGotResponse = true;
	private boolean m_showCancelDialog = true;
	private boolean m_isDayMode = true;
	private boolean m_cancelWasPressed = false;
	public boolean m_isTweetSearch = false;
	private Polaris m_app;
	public final String m_category;
	private Location m_poiGroupLocation;
	
	
	public MultipleSearchResultsHandler() 
	{
		this.m_app = Polaris.getInstance();
		this.m_category = "";
	}
	
	public MultipleSearchResultsHandler(String category,Location poiGroupLocation) 
	{
		this.m_app = Polaris.getInstance();
		this.m_category = category;
		this.m_poiGroupLocation = poiGroupLocation;
		// The poiGroupLocation argument must be non-null and its params hash supplies the page ID,
		// which may be null.
		m_pageId =  (String )this.m_poiGroupLocation.m_locationParamsHash.get("pageID");
	}
	
	public MultipleSearchResultsHandler(String category,String searchParams,int autidFlowType) 
	{
		this.m_app = Polaris.getInstance();
		this.m_category = category;
		// getPageID also creates m_poiGroupLocation, so it must run before the next line or that
		// call would hit a null field.
		m_pageId = getPageID(category, searchParams);
		m_poiGroupLocation.setAuditFlowType(autidFlowType);
	}
	
	
	/**
	 * Parses searchParams such as "pageID=7;type=x" into a fresh Location's params hash, giving
	 * {pageID=7, type=x}, sets the category as its description and returns the "pageID" value, or
	 * null if there is none. A token without "=" makes substring throw.
	 */
	private String getPageID(String category,String searchParams)
	{
		m_poiGroupLocation = new Location(true);
		Hashtable hash=m_poiGroupLocation.m_locationParamsHash;
		
		TMStringTokenizer tokenizer = new TMStringTokenizer(searchParams, ";");
		int numOfTokens = tokenizer.countTokens();
		for (int i = 0 ; i < numOfTokens; i++) {
			String tmpToken = tokenizer.nextToken();// key=value
			int indexOfInternalDelim = tmpToken.indexOf("=");
			String tmpKey = tmpToken.substring(0, indexOfInternalDelim);
			String tmpVal = tmpToken.substring(indexOfInternalDelim + 1);
			hash.put(tmpKey, tmpVal);
		}
		m_poiGroupLocation.setDescription(this.m_category);
		return (String)hash.get("pageID");
	}
		
	/**
	 * starts the actual search
	 * @param location
	 */
	public void execute(Location location)
	{
		m_location = location;
		
		// Any earlier search still in flight is cancelled first, inside that method.
		handleFindNearbyFlow();
		
	}

	private void handleFindNearbyFlow()
	{
		
		String text = "";
		String countryCode = "";
		
		stopRequest();
		// Per-search state is reset so that results or a cancel from the previous search cannot
		// leak into this one.
		m_cancelWasPressed = false;
		m_searchResponsePage = null;
		m_singleLocation = null;
		// sending and waiting for response, having cancel option
		
		// creating request:
		countryCode = m_location.getCountryCode();
		if (countryCode == null || countryCode.trim().length() == 0) {
			// An empty or blank country code from the location falls back to the app's last valid
			// one from the map.
			countryCode = m_app.getLastValidCountryCodeFromMap();
		}
		
		// Both latitude entries and both longitude entries are the same point, so the box has zero
		// size around the search location, e.g. lat 100, lon 200 gives {100, 100, 200, 200}.
		int[] mapBBox = new int[4];
		mapBBox[0] = m_location.m_latitude;
		mapBBox[1] = m_location.m_latitude;
		mapBBox[2] = m_location.m_longitude;
		mapBBox[3] = m_location.m_longitude;
		m_lastSearchRequest =
			new SearchRequest(	
					mapBBox,
					m_location, 
					countryCode, 
					text,
					m_pageId,
					m_poiGroupLocation,
					MAX_ITEM_SEARCH_RESULTS,
					0,
					(byte) 1);
		
		m_lastSearchRequestGotResponse = false;
		m_searchRequestOK = m_lastSearchRequest;
		// The request is sent before the dialog appears, so a fast response may reach
		// endOfResponse while the dialog is being created.
		m_app.getNetworkManager().sendRequest(m_lastSearchRequest, this, 100); 
		showCancelDialog();
	}
	
	public void stopRequest()
	{
		// Only an unanswered request is cancelled. After a response or an error the flag is true
		// and this does nothing.
		if( ! m_lastSearchRequestGotResponse)
		{
			m_app.getNetworkManager().cancelRequest(m_lastSearchRequest, false);
			m_lastSearchRequest = null;
		}
	}
	
	@Override
	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		// parses the search response chunks according to their type
		if( ! m_cancelWasPressed)
		{
			try
			{
				// Type 38 must come first. Types 39 and 42 register m_searchResponsePage under its
				// page ID so the parsed chunk joins that page, and if it is still null the
				// resulting exception is caught below.
				if (type == 38)
				{
					SearchResponse searchResponse = SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(chunk)), null);
					m_searchResponsePage = (SearchResponsePage)searchResponse;
				}
				else if (type == 39)
				{
					if(m_searchRequestOK == request)
					{
						Hashtable pages = new Hashtable(1);
						pages.put(m_searchResponsePage.m_Page.m_ID, m_searchResponsePage);
						SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(chunk)), pages);
					}
				}
				else if(type == 42)
				{
					if(m_searchRequestOK == request)
					{
						Hashtable pages = new Hashtable(1);
						pages.put(m_searchResponsePage.m_Page.m_ID, m_searchResponsePage);
						SearchResponse searchResponse = SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(chunk)), pages);
						SearchResponseRedirection searchResponseRedirection = (SearchResponseRedirection)searchResponse;
						m_singleLocation = searchResponseRedirection.m_DestinationLocation; 
					}
				}

			}catch (Throwable t) {
				// Any parse failure is printed and dropped. The method still returns true, and
				// endOfResponse then reports whatever was parsed.
				t.printStackTrace();
			}
		}
		return true;
	}
	
	public void setResultListener(IResultListener listener) {
		m_listener = listener;
	}
	
	@Override
	public void endOfResponse(Request request) 
	{
		// The dialog is closed for every request, but results are delivered only for the current
		// one.
		removeCancelDialog();
		if(m_searchRequestOK == request)
		{
			m_lastSearchRequestGotResponse = true;
			if(m_listener != null)
			{
				Vector locations = null;
				if(m_searchResponsePage != null)
				{
					locations = m_searchResponsePage.getLocations();
				}
				if(this.m_isTweetSearch)
				{
					// Tweet searches also get the raw page locations, before the single-location
					// fallback below is applied.
					TwitterHandler.getInstance().handleLocationResults(locations);	
				}

				if((locations == null || locations.size() <= 0) && m_singleLocation != null)
				{
					locations = new Vector();
					locations.addElement(this.m_singleLocation);
				}
				// Called before the listener, so avatar downloads are queued before the listener
				// handles the results.
				checkAndCreateAvatarPinRequest(locations);
				m_listener.onResultReceived(this,locations);
			}
		}
	}
	
	public void checkAndCreateAvatarPinRequest(Vector locations)
	{
		if(locations != null && locations.size() > 0)
		{
			Location loc = (Location)locations.elementAt(0);
			// Only the first location is checked. If it has an icon URL, all locations are
			// scanned.
			if(loc != null && loc.getIconImageUrl() != null)
			{
				createAvatarPinRequest(locations);
			}
		}
	}
	
	private void createAvatarPinRequest(Vector locations)
	{
		boolean hasNewAvatars = false;
		
		ImageDownloader imageDownloader = ImageDownloader.getInstance(m_app.getAppServices());
		
		for(int i = 0; i < locations.size(); ++i)
		{
			Location loc = (Location)locations.elementAt(i);
			String iconURL = loc.getIconImageUrl();
			// URLs already cached at index 0 are skipped, so startDownload runs only when at least
			// one new image was queued.
			if ((iconURL == null) ||
				ImageDownloader.getInstance(m_app.getAppServices()).getImage(0, iconURL)!= null)
			{
				continue;
			}

			imageDownloader.addToDownloadQueue(new ImgWrapper(loc.getIconImageUrl(), null, this , 0, true));				
			hasNewAvatars = true;
	   }
		if (hasNewAvatars)
		{
			imageDownloader.startDownload();
		}
	}

	public void stopImageDownloader() 
	{
		ImageDownloader.getInstance(m_app.getAppServices()).stopDownload(this);
	}
	
	public void onPushScreen() 
	{
		ImageDownloader.getInstance(m_app.getAppServices()).updateCacheReferenceIndex(0, true);
	}

	public void onPopScreen() 
	{
		// Undoes onPushScreen: the downloader's index 0 cache reference is released and both
		// caches are cleared. Then the map centre is copied into a new Location that becomes the
		// best current location.
		Images.cleanCache(0);
		stopImageDownloader();			
		
		ImageDownloader imageDownloader = ImageDownloader.getInstance(m_app.getAppServices());
		imageDownloader.updateCacheReferenceIndex(0, false);
		imageDownloader.cleanCache(0);
		
		m_app.resetOriginalOrResolvedLocation();
		Location currLoc = m_app.getMapCenter();
		currLoc.populateMixels();
		
		Location loc = new Location((byte)11);
		loc.copyPosition(currLoc);
		m_app.m_locationRepository.setBestCurrentLocation(loc, false);
	}

	@Override
	public void requestCancelled(Request request, boolean resend) {
		
	}

	@Override
	public void errorReceived(Request request, byte code, String message) 
	{
		removeCancelDialog();
		// After a cancel the error is dropped silently, apart from closing the dialog.
		if( ! m_cancelWasPressed)
		{			
			m_lastSearchRequestGotResponse = true;
			if(m_listener != null)
			{
				m_listener.errorReceived(request, code,message);
			}
			String strError = null;
			// getMessage is passed a null default string and its result is shown as the dialog
			// text.
			strError = NetworkUtils.getMessage(code, strError);
			showErrorDialog(strError);
		}
	}
	
	private void showErrorDialog(String message)
	{
		Command CONFIRMED_COMMAND = new Command(Translator.getText(1065), 100036);
		TMDialog errorDialog = new TMDialog(message,CONFIRMED_COMMAND,null);
		errorDialog.show();
	}

	private void showCancelDialog()
	{
		if(m_showCancelDialog)
		{
			// The dialog's command ID 100040 is the one actionPerformed checks for.
			m_dialogCancel = TMLookAndFeel.getInstance().creatSearchingDialog(m_isDayMode,100040);
			m_dialogCancel.setCommandListener(this);
			m_dialogCancel.show();
		}
	}
	
	public void showCancelDialog(boolean show)
	{
		m_showCancelDialog = show;
	}
	
	private void removeCancelDialog()
	{
		if(m_dialogCancel != null)
		{
			m_dialogCancel.dispose();
			m_dialogCancel = null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The request is cancelled and m_cancelWasPressed is set, so any chunks or errors still
		// arriving are ignored by responseReceived and errorReceived.
		if(evt.getCommand().getId() == 100040)
		{	
			if(m_lastSearchRequest != null)
			{
				m_app.getNetworkManager().cancelRequest(m_lastSearchRequest, false);    
				m_lastSearchRequest = null;
			}
			m_cancelWasPressed = true;
			removeCancelDialog();
			if(m_listener != null)
			{
				m_listener.onCancelPressed();
			}
			evt.consume();
		}
	}

	public void setDayMode(boolean isDayMode) {
		m_isDayMode = isDayMode;
	}
		
	public boolean shouldUpdateListenerOnFinished()
	{
		 // True once more than 5000 ms have passed since the last repaint, e.g. last at 10000 and
		 // now 14000 gives 4000, so false. Before any repaint the time is 0, so it is true.
		 return (System.currentTimeMillis() - m_imageDownloaderUpdateTime) > 5000L;
	}
	
	public boolean onDownloaderFinished() {
		// Only a current AMapScreen has its bubble refreshed and is repainted, and only then is
		// the update time recorded.
		AScreen screen = ScreenManager.current();
		boolean result = false;
		
		if(screen != null)
		{
			if(screen instanceof AMapScreen)
			{
				((AMapScreen)screen).updateFlexibleBubble();				
				 result = true;
			}
			if(result)
			{
				screen.repaint();
			}
		}
		if(result)
		{
			m_imageDownloaderUpdateTime = System.currentTimeMillis();
		}
		return result;
	}
}
