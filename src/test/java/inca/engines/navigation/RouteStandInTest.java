package inca.engines.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bradavik.common.location.Location;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import com.lanvino.navigator.NavigatorTestRunner;
import inca.app.protocol.StandInNetwork;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A directions-only route asked by the app's NavigationEngine, computed by the stand-in server
 * (stubs/server: shortest path over its road graph) and read by the engine into its route
 * repository, then walked link by link as guidance does.
 */
@RunWith(NavigatorTestRunner.class)
public class RouteStandInTest
{
    private final CountDownLatch m_done = new CountDownLatch(1);
    private final List<String> m_calls = new ArrayList<String>();
    private byte m_errorCode;
    private NavigationEngine m_engine;

    @Before
    public void setUp() throws Exception
    {
        StandInNetwork.start();
        INavigationListener listener = (INavigationListener) Proxy.newProxyInstance(INavigationListener.class.getClassLoader(),
                new Class[] {INavigationListener.class}, (proxy, method, args) -> {
                    m_calls.add(method.getName());
                    if (method.getName().equals("onRouteError")) {
                        m_errorCode = (Byte) args[1];
                    }
                    if (method.getName().equals("onRouteError") || method.getName().equals("onRouteFullyDownloaded")) {
                        m_done.countDown();
                    }
                    return null;
                });
        m_engine = new NavigationEngine(listener, null, null, new PositionEngine(null, false));
    }

    private static Location at(int lat, int lon)
    {
        Location l = new Location((byte) 1);
        l.m_latitude = lat;
        l.m_longitude = lon;
        return l;
    }

    private void route(Location from, Location to) throws InterruptedException
    {
        RoutePreferences prefs = new RoutePreferences();
        // 14: directions only, no guidance loop
        assertEquals(0, m_engine.startNavigate(from, to, prefs, (byte) 14, "test-route"));
        assertTrue(m_done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void fastestRouteIsWalkedLinkByLinkToTheDestination() throws Exception
    {
        // from Harbor Road's west end to Ridge Road's north end, across town
        route(at(32075950, 34773600), at(32084050, 34786400));

        assertTrue(m_calls.toString(), m_calls.contains("onDirections"));
        IRepository repository = m_engine.m_navRoute.m_repository;
        Link link = new Link();
        Segment segment = new Segment();
        List<String> streets = new ArrayList<String>();
        int id = repository.getOriginLinkID();
        int total = repository.getLinkDistToDest(id);
        int walked = 0;
        while (id != 0) {
            assertEquals(1, repository.fillLink(id, link));
            assertTrue(link.m_isNavigable);
            repository.fillSegmentWithNames(id, segment);
            String street = new String(repository.getSegLabel(segment.m_names[0].m_nameOffset));
            if (streets.isEmpty() || !streets.get(streets.size() - 1).equals(street)) {
                streets.add(street);
            }
            walked += repository.getRouteLinkLength(id);
            if (link.m_nextLink == 0) {
                assertEquals(repository.getDestinationLinkID1(), id);
            }
            id = link.m_nextLink;
        }
        assertEquals("Harbor Road", streets.get(0));
        assertEquals("Ridge Road", streets.get(streets.size() - 1));
        // about 1.2 km west to east plus 0.9 km south to north
        assertTrue(String.valueOf(total), total > 2000 && total < 2300);
        assertEquals(total, walked, 5);
    }

    @Test
    public void sameStartAndEndIsARouteError() throws Exception
    {
        route(at(32081400, 34780000), at(32081450, 34780050));

        assertEquals(-43, m_errorCode);
    }
}
