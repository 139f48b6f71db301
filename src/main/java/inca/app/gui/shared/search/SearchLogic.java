/*
 * Sends one search request at a time through the app's network manager and passes its outcome to
 * the registered SearchListeners. The startFetchData overloads fill in the device position, the
 * map bounding box and the country code. They then cancel any unfinished earlier request and send
 * a new SearchRequest with this object as its response listener. The network callbacks ignore any
 * request other than the current one and decode the response bytes into SearchResponse objects.
 * Page responses are kept in a table keyed by page ID, so a later results response is handed to
 * listeners as its stored page. The three public flags track the current request's state for
 * callers.
 */
package inca.app.gui.shared.search;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;

import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.events.SearchListener;

import inca.app.Polaris;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchRequest;
import inca.app.protocol.search.SearchResponse;
import inca.app.protocol.search.SearchResponsePage;
import inca.app.protocol.search.SearchResponseResults;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchLogic implements IResponseListener
{
	int 			 m_debugItem  = 1;
	Vector 			 m_listeners = new Vector();
	public boolean 	 m_bErrorReceived = false;
	
	Polaris m_pApp = null;
	
	private SearchRequest   m_searchRequest;
	public  boolean 		m_bDataIsFetching;
	public  boolean 		m_bEndOfResponseReceieved;
	
	/**
	 * Pages keyed by m_Page.m_ID, filled both from pages passed to startFetchData and from type 0
	 * responses; nothing in this class removes entries, so they stay across searches.
	 */
	private Hashtable		m_pages = null;

	public SearchLogic(Polaris pApp)
	{
		m_pApp = pApp;

		m_searchRequest = null;
		m_bDataIsFetching = false;
		m_bEndOfResponseReceieved = false;
		
		m_pages = new Hashtable();
	}

	/**
	 * Cancels only while a fetch is running and its end has not arrived; dropping the reference
	 * makes later callbacks for that request fail the identity checks. m_bErrorReceived is reset
	 * whatever the state.
	 */
	public void stopFetchingData(Polaris app)
	{
		// if we have data fetching, then cancel it and if we lost items, then error
		if ( m_bDataIsFetching && !m_bEndOfResponseReceieved )
		{
			m_bDataIsFetching = false;
			
			if ( m_searchRequest != null )
			{
				// let network manager know that this request is no longer valid
				app.getNetworkManager().cancelRequest( m_searchRequest, false );				
				m_searchRequest = null;
			}
		}		
	
		m_bErrorReceived = false;
	}
	
	/**
	 * Uses the given location as the request location with mode 0, no source location and an empty
	 * page ID, so the non-mode-2 constructor builds the request.
	 */
	public void startFetchDataForLocation(Location location, String szSearchText, int startIndex, int maxRows, SearchEvent searchEvent, SearchResponsePage page, byte triggerClient, GeomUtils.BoundingBox mapBoundingBox, String mapCountryCode )
	{
		startFetchData(location, szSearchText,  startIndex,  maxRows,  searchEvent,  page,  triggerClient,  mapBoundingBox,  mapCountryCode, 0, null, "" );	
	}
	
	/**
	 * Passes mode 0, a null source location and an empty page ID; the next overload then adds the
	 * device position.
	 */
	public void startFetchData(String szSearchText, int startIndex, int maxRows, SearchEvent searchEvent, SearchResponsePage page, byte triggerClient, GeomUtils.BoundingBox mapBoundingBox, String mapCountryCode )
	{
		startFetchData(  szSearchText,  startIndex,  maxRows,  searchEvent,  page,  triggerClient,  mapBoundingBox,  mapCountryCode, 0, null, "" ); 
	}
    
	public void startFetchData(String szSearchText, int startIndex, int maxRows, SearchEvent searchEvent, SearchResponsePage page, byte triggerClient, GeomUtils.BoundingBox mapBoundingBox, String mapCountryCode, int mode, Location location, String pageID )
	{
		// try to retrieve the current position of the user
		GPSPacket position = null;
		// The position engine is asked only when both the app and its engine exist, with 30000 as
		// its argument; otherwise the Location is built from a null packet.
		if ( m_pApp != null && m_pApp.m_posEngine != null )
			position = m_pApp.m_posEngine.getValidPosition( 30000 );
		Location deviceLocation = new Location(position);

		// The device location becomes the request location, and the caller's location goes on as
		// the source location, which only mode 2 uses.
		startFetchData(   deviceLocation,  szSearchText,  startIndex,  maxRows,  searchEvent,  page,  triggerClient,  mapBoundingBox,  mapCountryCode, mode, location, pageID );
	}
	
	public void startFetchData(Location location, String szSearchText, int startIndex, int maxRows, SearchEvent searchEvent, SearchResponsePage page, byte triggerClient, GeomUtils.BoundingBox mapBoundingBox, String mapCountryCode , int mode, Location sourceLocation, String pageID )
	{
		m_bErrorReceived = false;

		// Storing the page here lets a later type 1 response with the same page ID resolve to it
		// in responseReceived.
		if ( page != null )
			m_pages.put( page.m_Page.m_ID, page );

		// Cancels any unfinished earlier request so that only the newest is current; this also
		// clears m_bErrorReceived.
		stopFetchingData( m_pApp );

		GeomUtils.BoundingBox boundingBox = mapBoundingBox;
		if ( boundingBox == null )
			boundingBox = m_pApp.getMapBoundingBox( true );

		// Handed to SearchRequest in the order bottom, top, left, right.
		int bbox[] = {boundingBox.m_bottom,
					  boundingBox.m_top,
					  boundingBox.m_left,
					  boundingBox.m_right};

		// search request can fail.
		try
		{
			String countryCode;
			if ( mapCountryCode != null )
				countryCode = mapCountryCode;
			else
				countryCode = m_pApp.getCurrCountry().m_code;
				
			// Mode 2 builds the request from page ID and source location with a fixed 0 in place
			// of the start index; any other mode uses the search event, start index and page.
			if (mode==2)
				m_searchRequest = new SearchRequest(bbox, location , countryCode ,szSearchText,  pageID ,sourceLocation, maxRows , 0, triggerClient );
			else
				m_searchRequest = new SearchRequest(bbox, szSearchText, searchEvent, countryCode, startIndex, maxRows, location, page, triggerClient );
		}
		catch (Exception e)
		{
			// A failed build sends nothing and notifies no listener, and the flags are not set for
			// a new fetch.
			return;
		}

		// Set before the send, so any callback for this request finds the fetching state.
		m_bDataIsFetching = true;
		m_bEndOfResponseReceieved = false;

		// Send the request and register us as listener
		m_pApp.getNetworkManager().sendRequest(m_searchRequest, this, 50);
	}
	
	public void addSearchListener( SearchListener locationListener )
	{
		m_listeners.addElement( locationListener );
	}

	public void removeSearchListener( SearchListener locationListener )
	{
		m_listeners.removeElement( locationListener );
	}

	/**
	 * Listeners run in the order they were added, on the calling thread.
	 */
	public void notifyOnResponse( SearchResponse response, int responseType )
	{
		Enumeration en = m_listeners.elements();
		while ( en.hasMoreElements() )
		{
			SearchListener cl = ( SearchListener ) en.nextElement();
			cl.onResponse( response, responseType );
		}
	}

	public void notifyOnError( byte errorCode, String szMessage )
	{
		Enumeration en = m_listeners.elements();
		while ( en.hasMoreElements() )
		{
			SearchListener cl = ( SearchListener ) en.nextElement();
			cl.onResponseError( errorCode, szMessage );
		}
	}

	@Override
	public void errorReceived( Request request, byte errorCode, String errorDesc )
	{
		// Callbacks for earlier or cancelled requests are ignored by identity comparison.
		if ( request != m_searchRequest )
			return;

		// Set before listeners run, so they can read it; fetching is cleared only after them.
		m_bErrorReceived = true;

		// handle here the error received
		notifyOnError( errorCode, errorDesc );

		m_bDataIsFetching = false;
	}

	@Override
	public boolean responseReceived( Request request, byte triggerClient, byte[] entityData )
	{
		// Returns false only for requests that are not current; otherwise true, even when decoding
		// fails, because the Throwable is caught.
		if ( request != m_searchRequest )
			return false;

		try
		{
			Hashtable 				pages			= null;
			SearchResponse			response;

			// only this response type is built against the stored pages
			if ( 39 == triggerClient )
				pages = m_pages;
				
			response = SearchResponse.construct( new DataInputStream( new ByteArrayInputStream( entityData ) ), pages );
			
			// Read before the swap below, so listeners get type 1 even when the response is
			// replaced by its page.
			int responseType = response.m_Type;
			
			// A type 0 response is stored under its page ID, replacing any earlier entry; a type 1
			// response is replaced by the page stored for its ID, which is null if none was
			// stored.
			if ( response.m_Type == 0 )
				m_pages.put( ((SearchResponsePage)response).m_Page.m_ID, response );
			else if ( response.m_Type == 1 )
				response = (SearchResponse)m_pages.get(((SearchResponseResults)response).getPageId());

			notifyOnResponse( response, responseType );
		}
		catch ( Throwable t )
		{
			// A decoding or listener failure is printed and swallowed; listeners get no error
			// call.
			t.printStackTrace();
		}
		return true;
	}

	@Override
	public void requestCancelled( Request request, boolean resended )
	{
		if ( request != m_searchRequest )
			return;

		// if we have data fetching, then cancel it and if we lost items, then error
		if ( !resended )
		{
			if ( m_bDataIsFetching )
				m_bErrorReceived = true;
			else
				m_bErrorReceived = false;
			
			m_bDataIsFetching = false;
		}
	}

	@Override
	public void endOfResponse( Request request )
	{
		if ( request != m_searchRequest )
			return;

		// Set before dataFinished, so a later stopFetchingData does not cancel a completed
		// request; fetching is cleared only after the listeners run.
		m_bEndOfResponseReceieved = true;
	        
		Enumeration en = m_listeners.elements();
		while ( en.hasMoreElements() )
		{
			SearchListener cl = ( SearchListener ) en.nextElement();
			cl.dataFinished();
		}

		m_bDataIsFetching = false;
	}
}
