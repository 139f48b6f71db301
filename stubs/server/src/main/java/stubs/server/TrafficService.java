package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in server (see StandInServer): the traffic server's work on routes
 * (requests 4 and 14). A route goes the town's plain fastest (or shortest) way; a traffic-aware
 * route carries the traffic events it meets and a speed-camera-aware route the cameras of the
 * asked types it passes (RouteWriter). Where a route meets events, the way round them (the
 * fastest way counting the events' delays) is offered when it is faster: with a new route asked
 * with alternatives (traffic status 4) as the second route of the reply, and while driving in the
 * answer to a route update (chunk 33). The routes sent are kept by navigation and route id, for
 * the app to fetch one again (request 4 sub 1, to show it) or to drive it (sub 2). Road reports
 * that drivers send (request 23, report type 9) are kept for the map's reports layer (TileWriter).
 */
class TrafficService
{
    /** Seconds an offered alternative stays valid. */
    private static final int OFFER_VALIDITY = 300;

    private final TownData m_data;
    private final Map<String, Navigation> m_navigations = new ConcurrentHashMap<String, Navigation>();
    /** Road reports received: incident type, lat, lon. */
    private final List<int[]> m_reports = new CopyOnWriteArrayList<int[]>();

    /** One route sent to a navigation. */
    private static class Kept
    {
        int m_id;
        List<TownData.Edge> m_path;
        RouteWriter m_writer;
    }

    /** The routes of one navigation: the one driven and the ones offered. */
    private static class Navigation
    {
        final Map<Integer, Kept> m_routes = new HashMap<Integer, Kept>();
        boolean m_shortest;
        boolean m_pedestrian;
        boolean m_traffic;
        List<Integer> m_cameraTypes;
        boolean m_speedLimits;
        Kept m_current;
        long m_offered;
    }

    TrafficService(TownData data)
    {
        m_data = data;
    }

    /** Request 4 sub 0: a new route from a to b (the junctions nearest the two points, or for two points at one junction the other end of the origin's street), and its alternative when asked for. */
    void newRoute(String navId, TownData.Node a, TownData.Node b, boolean shortest, boolean pedestrian, int trafficStatus,
        List<Integer> cameraTypes, boolean speedLimits, StandInServer.Reply reply) throws IOException
    {
        List<TownData.Edge> path = m_data.shortestPath(a, b, shortest, pedestrian, false);
        if (path == null) {
            reply.error(-41, "No route found");
            return;
        }
        if (path.isEmpty()) {
            reply.error(-31, "Origin and destination are the same place");
            return;
        }
        Navigation nav = new Navigation();
        nav.m_shortest = shortest;
        nav.m_pedestrian = pedestrian;
        nav.m_traffic = trafficStatus != 0 && !pedestrian;
        nav.m_cameraTypes = cameraTypes;
        nav.m_speedLimits = speedLimits;
        m_navigations.put(navId, nav);
        nav.m_current = keep(nav, path);
        List<Kept> sent = new ArrayList<Kept>();
        sent.add(nav.m_current);
        List<TownData.Edge> around = trafficStatus == 4 ? around(nav, path) : null;
        if (around != null) {
            sent.add(keep(nav, around));
        }
        reply.chunk(44).writeByte(sent.size());
        for (Kept k : sent) {
            k.m_writer.write(reply);
        }
    }

    /** Request 4 sub 1 (show) or 2 (drive): a route sent before; sub 2 makes it the one driven. */
    void fetch(String navId, int sub, int routeId, StandInServer.Reply reply) throws IOException
    {
        Navigation nav = m_navigations.get(navId);
        Kept k = nav == null ? null : nav.m_routes.get(routeId);
        if (k == null) {
            reply.error(-42, "No route stored for this navigation");
            return;
        }
        if (sub == 2) {
            nav.m_current = k;
            nav.m_offered = 0;
        }
        reply.chunk(44).writeByte(1);
        k.m_writer.write(reply);
    }

    /**
     * Request 14: the traffic status of the rest of the driven route from the car's link, and
     * the way round the events ahead when it is faster (offered again once an offer expired).
     */
    void update(DataInputStream in, StandInServer.Reply reply) throws IOException
    {
        Navigation nav = m_navigations.get(in.readUTF());
        if (nav == null) {
            reply.error(-42, "No route stored for this navigation");
            return;
        }
        int link = in.readShort();
        List<TownData.Edge> path = nav.m_current.m_path;
        List<TownData.Edge> ahead = path.subList(Math.max(0, Math.min(link, path.size()) - 1), path.size());
        DataOutputStream c = reply.chunk(32);
        c.writeByte(0);
        c.writeByte(nav.m_traffic && delay(ahead) > 0 ? 1 : 0);
        List<TownData.Edge> around = System.currentTimeMillis() - nav.m_offered > OFFER_VALIDITY * 1000L ? around(nav, ahead) : null;
        if (around == null) {
            return;
        }
        Kept k = keep(nav, around);
        nav.m_offered = System.currentTimeMillis();
        c = reply.chunk(33);
        c.writeInt(OFFER_VALIDITY);
        c.writeInt(-1);
        c.writeInt(time(ahead) + delay(ahead) - time(around) - delay(around));
        List<TownData.Edge> both = new ArrayList<TownData.Edge>(ahead);
        both.addAll(around);
        for (int v : RouteWriter.box(both)) {
            c.writeInt(v);
        }
        c.writeByte(k.m_id);
        c.writeInt(length(around));
        c.writeInt((time(around) + 59) / 60);
        c.writeInt(delay(around));
    }

    /** A road report (DynamicReport type 9): parameter 0 the incident type, 1 and 2 the position. */
    void roadReport(Map<Integer, String> params)
    {
        m_reports.add(new int[] {Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2))});
    }

    List<int[]> reports()
    {
        return m_reports;
    }

    private Kept keep(Navigation nav, List<TownData.Edge> path)
    {
        Kept k = new Kept();
        k.m_id = nav.m_routes.size() + 1;
        k.m_path = path;
        k.m_writer = new RouteWriter(m_data, path, nav.m_traffic, nav.m_pedestrian, k.m_id);
        k.m_writer.m_speedLimits = nav.m_speedLimits;
        if (nav.m_cameraTypes != null) {
            k.m_writer.cameras(m_data, nav.m_cameraTypes);
        }
        nav.m_routes.put(k.m_id, k);
        return k;
    }

    /**
     * The way from the path's first street on that goes round the traffic events of the rest
     * of it, or null when it meets none (or none after its first street, which the car is on),
     * or the way round is not faster.
     */
    private List<TownData.Edge> around(Navigation nav, List<TownData.Edge> path)
    {
        if (!nav.m_traffic || delay(path.subList(1, path.size())) == 0) {
            return null;
        }
        TownData.Edge first = path.get(0);
        List<TownData.Edge> rest = m_data.shortestPath(first.m_to, path.get(path.size() - 1).m_to, nav.m_shortest, false, true);
        if (rest == null) {
            return null;
        }
        List<TownData.Edge> around = new ArrayList<TownData.Edge>();
        around.add(first);
        around.addAll(rest);
        return time(around) + delay(around) < time(path) + delay(path) ? around : null;
    }

    /** Seconds of driving, without traffic. */
    private static int time(List<TownData.Edge> path)
    {
        double s = 0;
        for (TownData.Edge e : path) {
            s += e.m_lengthM * 3.6 / e.m_kmh;
        }
        return (int) Math.round(s);
    }

    /** Seconds of traffic delay. */
    private static int delay(List<TownData.Edge> path)
    {
        int s = 0;
        for (TownData.Edge e : path) {
            s += e.m_delaySec;
        }
        return s;
    }

    private static int length(List<TownData.Edge> path)
    {
        int m = 0;
        for (TownData.Edge e : path) {
            m += e.m_lengthM;
        }
        return m;
    }
}
