package inca.engines.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bradavik.common.instruction.Instruction;
import bradavik.common.lc.LCResult;
import bradavik.common.location.Location;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.util.Translator;
import bradavik.instruction.InstUtil;
import bradavik.instruction.InstructionBuilder;
import com.lanvino.navigator.NavigatorTestRunner;
import inca.app.protocol.StandInNetwork;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    /**
     * Counted down by the first `onRouteError` or `onRouteFullyDownloaded`. JUnit makes a new
     * instance per test, so each test gets a fresh latch.
     */
    private final CountDownLatch m_done = new CountDownLatch(1);
    /**
     * The names of the listener methods called, in call order. The list is printed when
     * `onDirections` is missing.
     */
    private final List<String> m_calls = new ArrayList<String>();
    /**
     * Taken from the second argument of `onRouteError`.
     */
    private byte m_errorCode;
    private NavigationEngine m_engine;

    @Before
    public void setUp() throws Exception
    {
        StandInNetwork.start();
        // The proxy answers null for every method it sees.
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
        // Fails if neither end callback arrives within 30 seconds.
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
        // The walk starts at the origin link. `total` is that link's distance to the destination,
        // which should equal the whole route length.
        int id = repository.getOriginLinkID();
        int total = repository.getLinkDistToDest(id);
        int walked = 0;
        // A next-link id of 0 ends the chain.
        while (id != 0) {
            // `fillLink` returns 1 when the link is found in the repository.
            assertEquals(1, repository.fillLink(id, link));
            assertTrue(link.m_isNavigable);
            repository.fillSegmentWithNames(id, segment);
            // The street is the first name of the link's segment, looked up in the label table by
            // its offset.
            String street = new String(repository.getSegLabel(segment.m_names[0].m_nameOffset));
            // Consecutive links of the same street add one entry, so `streets` lists the streets
            // in the order they are driven.
            if (streets.isEmpty() || !streets.get(streets.size() - 1).equals(street)) {
                streets.add(street);
            }
            walked += repository.getRouteLinkLength(id);
            if (link.m_nextLink == 0) {
                // The link with no successor must be the route's destination link.
                assertEquals(repository.getDestinationLinkID1(), id);
            }
            id = link.m_nextLink;
        }
        assertEquals("Harbor Road", streets.get(0));
        assertEquals("Ridge Road", streets.get(streets.size() - 1));
        // about 1.2 km west to east plus 0.9 km south to north
        assertTrue(String.valueOf(total), total > 2000 && total < 2300);
        // The summed link lengths may differ from the origin's distance to the destination by at
        // most 5.
        assertEquals(total, walked, 5);
    }

    @Test
    public void straightOnIntoAnotherStreetAndTheOneLinkDestinationBuildTheirInstructions() throws Exception
    {
        // from Harbor Road's west end straight east into Quay Road, to the Quay Lighthouse
        route(at(32075950, 34773600), at(32076100, 34789400));

        IRepository repository = m_engine.m_navRoute.m_repository;
        InstructionBuilder builder = new InstructionBuilder();
        // The builder reads the repository that the engine filled for this route.
        builder.init(repository, false, "en", null, 0);
        // the junction of Harbor Road's last link and Quay Road: straight on (icon 0)
        assertEquals(0, iconOf(build(builder, repository, repository.getOriginLinkID())));
        // The app's bundled texts are loaded, so the formatted sentences below are the English
        // ones.
        Translator.initText(Files.readAllBytes(Paths.get("src/main/res/raw/text_bin")));
        assertEquals("In 500m, continue straight from Harbor Road onto Quay Road",
                InstUtil.formatIncarInstructionText(0, 500, "Quay Road", "Harbor Road", -1, 0));
        // The pedestrian text omits the street being left ("from Harbor Road").
        assertEquals("In 500m, continue straight onto Quay Road",
                InstUtil.formatPedestrianInstructionText(0, 500, "Quay Road", "Harbor Road", -1, 0));

        // the destination: a junction of one link, with the arrival action (32)
        Instruction arrival = build(builder, repository, repository.getDestinationLinkID1());
        // The arrival instruction's type-8 icon is 23.
        assertEquals(23, iconOf(arrival));
        boolean arrives = false;
        for (int i = 0; i < arrival.m_numActions; i++) {
            // It is enough for any one of the actions to be of type 32.
            arrives |= arrival.m_actions[i].m_actionType == 32;
        }
        assertTrue(arrives);
    }

    /** The instruction built for a position at the start of the link, as guidance builds it. */
    private static Instruction build(InstructionBuilder builder, IRepository repository, int linkId)
    {
        LCResult position = new LCResult();
        // The position is placed at the start of the link, with the distance to the destination
        // the repository gives for that link.
        position.m_status = 1;
        position.m_linkID = linkId;
        position.m_distanceToDestination = repository.getLinkDistToDest(linkId);
        Instruction inst = new Instruction();
        // `buildInstruction` must return 1. Only the last Instruction, `inst`, is returned and
        // checked.
        assertEquals(1, builder.buildInstruction(position, new Instruction(), inst, true, true, 41, false));
        return inst;
    }

    /**
     * Returns -1 when no action has type 8.
     */
    private static int iconOf(Instruction inst)
    {
        for (int i = 0; i < inst.m_numActions; i++) {
            if (inst.m_actions[i].m_actionType == 8) {
                return inst.m_actions[i].m_iconCode;
            }
        }
        return -1;
    }

    @Test
    public void sameStartAndEndIsARouteError() throws Exception
    {
        // The two points are 50 apart in each coordinate. The engine answers `onRouteError`, not a
        // route.
        route(at(32081400, 34780000), at(32081450, 34780050));

        assertEquals(-31, m_errorCode);
    }
}
