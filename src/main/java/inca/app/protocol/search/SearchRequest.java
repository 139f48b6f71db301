/*
 * Builds a search request and serializes it in writeBytes in a fixed order. The order is country,
 * units, device position, trigger byte, map bounding box, page ID, search text, paging, view
 * state, extra parameters, an optional SearchEvent and the server items of the current response
 * page. Most page-related parts come from the SearchResponsePage, and each missing part is written
 * as count 0 or an empty string.
 */
package inca.app.protocol.search;

import bradavik.common.app.Request;
import bradavik.common.location.Location;

import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 This provides an implementation of the search request.
 */
public class SearchRequest extends Request
{
	private final String m_SearchText;
	private final SearchEvent m_SearchEvent;
    private final String m_CountryCode;
	private final int m_StartRow;
	private final int m_MaxRows;
	private final Location m_Location;
	private final SearchResponsePage m_SearchPageResponse;
	private final byte m_clientTrigger;
    private final int[] m_mapBBox;

	/**
	   Constructs a SearchRequest object.
	 */
	public SearchRequest( int[] mapBBox,Location deviceLocation,String countryCode , String searchText, String pageId, Location locationItem, int maxRows, int starIndex, byte clientTrigger)
	{
		// populateMixels is called on the given device location before it is stored, so that
		// location must not be null.
		deviceLocation.populateMixels();
        m_mapBBox = mapBBox;
		m_SearchText = searchText;
        // A location item is wrapped as a SearchItemTypeLocation carrying the request's country
        // code and sent as the search event; without one, no event is sent.
        if( locationItem != null ) {
            locationItem.setCountryCode(countryCode);
            SearchItem searchItem = new SearchItemTypeLocation(locationItem,"cdeckGroup");
            m_SearchEvent = new SearchEvent(searchItem);
        }
        else {
            m_SearchEvent = null;
        }
        m_CountryCode = countryCode;
		m_StartRow = starIndex;
		m_MaxRows = maxRows;
		m_Location = deviceLocation;
		// A bare page holding only the page ID is wrapped, so writeBytes can send that ID through
		// the same path as a real response page.
		SearchPage page = new SearchPage(null, pageId,"",null,"","","","",null);
		m_SearchPageResponse = new SearchResponsePage(page);
		m_clientTrigger = clientTrigger;
	}

    public SearchRequest(int[] mapBBox,String searchText, SearchEvent searchEvent, String countryCode, int startRow, int maxRows, Location location, SearchResponsePage searchPageResponse, byte clientTrigger)
	{
        m_mapBBox = mapBBox;
		m_SearchText = searchText;
		m_SearchEvent = searchEvent;
        m_CountryCode = countryCode;
		m_StartRow = startRow;
		m_MaxRows = maxRows;
		m_Location = location;
		m_SearchPageResponse = searchPageResponse;
		m_clientTrigger = clientTrigger;
	}

	public byte getType()
	{
		return 25;
	}

	public byte getVersion()
	{
		// The protocol version depends on the USE_NEW_SEARCH customization flag: 30 when it is
		// set, 5 otherwise.
		return (byte)(IncaResourceManager.getInstance().getCustomization().isTrue("USE_NEW_SEARCH") ? 30 : 5);
	}

	public boolean writeBytes(DataOutputStream dout) throws IOException
	{
        dout.writeUTF(m_CountryCode);
        dout.writeByte(AppSettings.s_units);
		dout.writeInt(m_Location.m_latitude);
		dout.writeInt(m_Location.m_longitude);
		dout.writeInt(5);
		dout.writeByte(m_clientTrigger);
        // The bounding box array must hold at least four values; only the first four are sent.
        dout.writeInt(m_mapBBox[0]);
        dout.writeInt(m_mapBBox[1]);
        dout.writeInt(m_mapBBox[2]);
        dout.writeInt(m_mapBBox[3]);

		if (m_SearchPageResponse != null && (m_SearchPageResponse.getPage() != null) && (m_SearchPageResponse.getPage().m_ID != null) )
		{
			dout.writeUTF(m_SearchPageResponse.getPage().m_ID);
		}
		else
		{
			dout.writeUTF("");
		}
		dout.writeUTF(m_SearchText);
		dout.writeInt(m_StartRow);
		dout.writeInt(m_MaxRows);
		if (m_SearchPageResponse != null && m_SearchPageResponse.getViewState() != null)
		{
			dout.writeInt(m_SearchPageResponse.getViewState().length);
			dout.write(m_SearchPageResponse.getViewState());
		}
		else
		{
			dout.writeInt(0);
		}

		if (m_SearchPageResponse != null && m_SearchPageResponse.getExtraSearchParameters() != null)
		{
			// Each map is written as its size followed by key-value pairs in Hashtable enumeration
			// order; extra parameters must have String keys and values, or the casts fail.
			dout.writeInt(m_SearchPageResponse.getExtraSearchParameters().size());
			Enumeration e = m_SearchPageResponse.getExtraSearchParameters().keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				dout.writeUTF((String) key);
				dout.writeUTF((String) m_SearchPageResponse.getExtraSearchParameters().get(key));
			}
		}
		else
		{
			dout.writeInt(0);
		}

		if (m_SearchEvent != null)
		{
			dout.writeBoolean(true);
			m_SearchEvent.write(dout);
		}
		else
		{
			dout.writeBoolean(false);
		}

		dout.writeInt(0);

		// Each server item is written as its key followed by the item's own serialized form.
		if (m_SearchPageResponse != null && m_SearchPageResponse.getServerItems() != null)
		{
			dout.writeInt(m_SearchPageResponse.getServerItems().size());
			Enumeration e = m_SearchPageResponse.getServerItems().keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				dout.writeUTF(key);
				SearchItem value = ((SearchItem) m_SearchPageResponse.getServerItems().get(key));
				value.write(dout);
			}
		}
		else
		{
			dout.writeInt(0);
		}
		return true;
	}
}
