package inca.app.protocol.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import com.lanvino.navigator.NavigatorTestRunner;
import inca.app.protocol.StandInNetwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's SearchRequest answered by the stand-in server (stubs/server) and read back by the
 * app's SearchResponse, as SearchLogic does: a page (chunk 38), then more rows of that page
 * (chunk 39).
 */
@RunWith(NavigatorTestRunner.class)
public class SearchStandInTest
{
    /**
     * Page ID to SearchResponsePage. It lives for the whole test, so the second and third searches
     * in `moreRowsFillTheStoredPage` find the page stored by the first.
     */
    private final Hashtable m_pages = new Hashtable();
    /**
     * The last response parsed. It is set to null before each search, so an exchange that delivers
     * no chunk leaves null here rather than the previous answer.
     */
    private SearchResponse m_response;
    /**
     * Set only by `errorReceived`; it stays 0 while no error arrives.
     */
    private byte m_error;

    @Before
    public void setUp() throws Exception
    {
        // `start` creates the server, app object and resource manager only once, but it
        // initializes the network manager again on every call.
        StandInNetwork.start();
    }

    private void search(String text, int startRow, int maxRows, SearchResponsePage page) throws Exception
    {
        Location here = new Location((byte) 1);
        here.m_latitude = 32080000;
        here.m_longitude = 34780000;
        // Two latitude bounds and then two longitude bounds, each 10000 either side of `here` (for
        // example 32080000 - 10000 = 32070000).
        int[] bbox = {32070000, 32090000, 34770000, 34790000};
        m_response = null;
        // A null page asks for a new page from `startRow`. Passing the stored page asks for more
        // rows of that page.
        SearchRequest request = new SearchRequest(bbox, text, null, "XL", startRow, maxRows, here, page, (byte) 2);
        StandInNetwork.exchange(request, new IResponseListener() {
            public boolean responseReceived(Request r, byte type, byte[] data)
            {
                try {
                    // Only chunk 39 gets the stored pages, because it adds rows to a page that an
                    // earlier answer delivered.
                    m_response = SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(data)), type == 39 ? m_pages : null);
                    if (m_response.m_Type == 0) {
                        m_pages.put(((SearchResponsePage) m_response).getPage().m_ID, m_response);
                    }
                } catch (Exception e) {
                    // Rethrown unchecked, since `responseReceived` cannot throw checked
                    // exceptions.
                    throw new AssertionError(e);
                }
                return true;
            }

            public void endOfResponse(Request r)
            {
            }

            public void errorReceived(Request r, byte code, String message)
            {
                m_error = code;
            }

            public void requestCancelled(Request r, boolean timeout)
            {
            }
        });
        // `exchange` returns only after end, error or cancel, or it throws after 30 seconds, so
        // `m_error` is final here.
        assertEquals(0, m_error);
    }

    @Test
    public void matchesComeNearestFirstWithTheirDetails() throws Exception
    {
        search("cafe", 0, 15, null);

        Vector found = ((SearchResponsePage) m_response).getLocations();
        assertEquals(2, found.size());
        Location first = (Location) found.elementAt(0);
        assertEquals("Almond Cafe", first.getName());
        assertEquals("555-0104", first.getPhoneNumber());
        assertEquals("Olive Road Cafe", ((Location) found.elementAt(1)).getName());

        search("no such place", 0, 15, null);
        // A text with no match still gives a page, with an empty item list rather than an error.
        assertTrue(((SearchResponsePage) m_response).getPage().getLocationItems().isEmpty());
    }

    @Test
    public void moreRowsFillTheStoredPage() throws Exception
    {
        search("Kfar Tamarin", 0, 5, null);
        SearchResponsePage page = (SearchResponsePage) m_response;
        // Only 5 of the matches come back, because `maxRows` is 5.
        assertEquals(5, page.getLocations().size());

        search("Kfar Tamarin", 5, 5, page);

        // A more-rows answer parses as type 1 rather than as a new page (type 0), so `m_pages` is
        // not overwritten.
        assertEquals(1, m_response.m_Type);
        // `section` is read from the first page's object, which the later answers fill in place.
        SearchSection section = (SearchSection) ((SearchGroup) page.getPage().m_Groups.elementAt(0)).m_Sections.elementAt(0);
        assertNotNull(section.m_Items);
        assertEquals(5, section.m_Items.size());
        // 13 matches in all: 5 from the first page, 5 here and 3 in the last batch, so
        // `m_HasMoreResults` stays true until rows 10 to 12 arrive.
        assertEquals(13, section.m_ResultCount);
        assertTrue(section.m_HasMoreResults);

        search("Kfar Tamarin", 10, 5, page);
        // `m_Items` holds only the batch just received: 3 rows, not 13.
        assertEquals(3, section.m_Items.size());
        assertFalse(section.m_HasMoreResults);
    }
}
