package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer): writes a route found in the town's road
 * graph in the form the app's route repository reads (bradavik/repository/ABinaryRepository
 * putRouteHeaderData, putSegData, fillSegment, fillLink): chunks 18, 5 and one chunk 6 (the
 * reply's chunk 44, the count of routes, is TrafficService's).
 * One navigable segment per street edge, ids 1..n in travel order; points in metres from a
 * reference point south-west of the town.
 */
class RouteWriter
{
    /** Bytes of the quad tree's one leaf (ABinaryRepository.findQuadGroup). */
    private static final int QUAD_LEAF_SIZE = 16;

    private final List<TownData.Edge> m_path;
    private final int m_routeId;
    private final boolean m_pedestrian;
    private final int m_refLat;
    private final int m_refLon;
    private final List<TownData.Traffic> m_events = new ArrayList<TownData.Traffic>();
    private final List<TownData.Camera> m_cameras = new ArrayList<TownData.Camera>();
    /** Whether the app asked for speed limits (route request flag 8): each link carries its street's km/h as its limit. */
    boolean m_speedLimits;

    RouteWriter(TownData data, List<TownData.Edge> path, boolean traffic, boolean pedestrian, int routeId)
    {
        m_pedestrian = pedestrian;
        m_path = path;
        m_routeId = routeId;
        int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE;
        for (TownData.Node n : data.m_nodes.values()) {
            minLat = Math.min(minLat, n.m_lat);
            minLon = Math.min(minLon, n.m_lon);
        }
        // 0.01 degree margin so that every point has positive metres
        m_refLat = minLat - 10000;
        m_refLon = minLon - 10000;
        if (traffic) {
            // in the order the route meets them
            for (TownData.Edge e : path) {
                for (TownData.Traffic t : data.m_traffic) {
                    if (t.m_edge == e) {
                        m_events.add(t);
                    }
                }
            }
        }
    }

    /** Adds the town's cameras of the given types that the route passes, in the order it meets them. */
    RouteWriter cameras(TownData data, List<Integer> types)
    {
        for (TownData.Edge e : m_path) {
            for (TownData.Camera c : data.m_cameras) {
                if (c.m_edge == e && types.contains(c.m_type)) {
                    m_cameras.add(c);
                }
            }
        }
        return this;
    }

    /** Metres east and north of the reference point, as bradavik/common/util/GeoConverter. */
    private int[] metres(int lat, int lon)
    {
        long x = Math.round((lon - m_refLon) * Math.cos(Math.toRadians(lat / 1e6)));
        return new int[] {(int) Math.round(111316.0 * x / 1e6), (int) Math.round(111316.0 * (lat - m_refLat) / 1e6)};
    }

    private static int shiftFor(long value)
    {
        int s = 0;
        while ((value >> s) > 0xFFFF) {
            s++;
        }
        return s;
    }

    void write(StandInServer.Reply reply) throws IOException
    {
        int n = m_path.size();
        int[] d2d = new int[n + 1];
        int[] t2d = new int[n + 1];
        for (int i = n - 1; i >= 0; i--) {
            TownData.Edge e = m_path.get(i);
            d2d[i] = d2d[i + 1] + e.m_lengthM;
            // without traffic delays: the app adds the events' delays itself
            t2d[i] = t2d[i + 1] + (int) Math.round(e.m_lengthM * 3.6 / (m_pedestrian ? 5 : e.m_kmh));
        }
        int distShift = shiftFor(d2d[0]);
        int timeShift = shiftFor(t2d[0]);

        // names: one lookup entry and one record per street name
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream lookup = new ByteArrayOutputStream();
        Map<String, Integer> lookupOffset = new LinkedHashMap<String, Integer>();
        for (TownData.Edge e : m_path) {
            if (!lookupOffset.containsKey(e.m_name)) {
                lookupOffset.put(e.m_name, lookup.size());
                int rec = names.size();
                names.write(0);                         // attrib: type 0, no extra info
                new DataOutputStream(names).writeUTF(e.m_name);
                lookup.write(1);
                lookup.write(rec >> 8);
                lookup.write(rec);
            }
        }

        ByteArrayOutputStream segs = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(segs);
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            TownData.Edge e = m_path.get(i);
            boolean last = i == n - 1;
            offsets[i] = segs.size();
            int[] a = metres(e.m_from.m_lat, e.m_from.m_lon);
            int[] b = metres(e.m_to.m_lat, e.m_to.m_lon);
            write24(s, a[0]);
            write24(s, a[1]);
            int roadType = e.m_kmh >= 60 ? 1 : e.m_kmh >= 40 ? 2 : 3;
            s.writeByte((roadType << 1) | (roadType << 4));
            s.writeShort(lookupOffset.get(e.m_name));
            int steps = Math.max(1, (Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) + 126) / 127);
            s.writeShort(steps);
            int px = a[0], py = a[1];
            for (int k = 1; k <= steps; k++) {
                int x = a[0] + (int) Math.round((b[0] - a[0]) * (double) k / steps);
                int y = a[1] + (int) Math.round((b[1] - a[1]) * (double) k / steps);
                s.writeByte(x - px);
                s.writeByte(y - py);
                px = x;
                py = y;
            }
            // forward link: navigable, on the best route, one successor (the next segment)
            s.writeByte(last ? 0 : 1 << 3);
            s.writeByte(0x02 | 0x04 | ((last ? 31 : 0) << 3));
            writeInstruction(s, i);
            if (!last) {
                s.writeShort(i + 2);
                s.writeByte(0x03);                      // connected, accessible
            }
            s.writeShort(d2d[i] >> distShift);
            s.writeShort(t2d[i] >> timeShift);
            if (m_speedLimits) {
                s.writeByte(e.m_kmh / 5);               // km/h, fixed, in steps of 5
            }
            // backward link: not navigable, no successors
            s.writeByte(0);
            s.writeByte(31 << 3);
        }

        ByteArrayOutputStream traffic = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(traffic);
        // delays in minutes: the event's own and the total of it and the events after it
        int totalDelay = 0;
        for (TownData.Traffic ev : m_events) {
            totalDelay += ev.m_delayMin;
        }
        for (TownData.Traffic ev : m_events) {
            int link = m_path.indexOf(ev.m_edge) + 1;
            t.writeShort(ev.m_id);
            t.writeShort(link);
            t.writeShort(link);
            t.writeShort(d2d[link - 1] >> distShift);
            t.writeShort(d2d[link] >> distShift);
            t.writeByte(ev.m_type);
            byte[] text = ev.m_text.getBytes("UTF-8");
            t.writeShort(ev.m_text.length());
            t.writeShort(text.length);
            t.write(text);
            t.writeShort(0);
            t.writeShort(ev.m_delayMin);
            t.writeShort(totalDelay);
            t.writeInt(ev.m_severity);
            totalDelay -= ev.m_delayMin;
        }

        // speed cameras halfway along their street; point alerts
        ByteArrayOutputStream cameras = new ByteArrayOutputStream();
        DataOutputStream k = new DataOutputStream(cameras);
        for (TownData.Camera cam : m_cameras) {
            int i = m_path.indexOf(cam.m_edge);
            k.writeShort(cam.m_id);
            k.writeShort(i + 1);
            k.writeShort((d2d[i + 1] + cam.m_edge.m_lengthM / 2) >> distShift);
            k.writeShort(0);
            k.writeByte(cam.m_limit);
            k.writeByte(cam.m_type);
            k.writeShort(cam.m_provider);
            k.writeByte(0);
        }

        DataOutputStream c = reply.chunk(18);
        c.writeInt(m_routeId);
        c.writeShort(0);
        c.writeInt(60);                                 // seconds to the next route update
        c.writeByte(m_events.isEmpty() ? 0 : 1);
        c.writeInt(0);
        c.writeByte(0);
        c.writeBoolean(true);
        for (int v : box(m_path)) {
            c.writeInt(v);
        }

        c = reply.chunk(5);
        c.writeInt(0);
        c.writeInt(m_refLon);
        c.writeInt(m_refLat);
        c.writeInt(m_refLon);                           // projection base
        c.writeByte((distShift << 4) | timeShift);
        c.writeShort(1);                                // origin link
        c.writeInt(0);
        c.writeShort(n);                                // destination link
        c.writeInt(m_path.get(n - 1).m_lengthM);
        c.writeShort(0);
        c.writeInt(0);
        c.writeByte(m_speedLimits ? 1 | 8 : 1);         // right-hand traffic, speed limits on the links
        c.writeInt(segs.size());
        c.writeShort(n);
        c.writeInt(0);                                  // no render-only segments
        c.writeShort(n + 1);
        c.writeShort(0);
        c.writeShort(lookup.size());
        c.writeShort(names.size());
        c.writeShort(0);                                // shields
        c.writeShort(m_events.size());
        c.writeShort(m_cameras.size());
        c.writeInt(0);                                  // traffic age
        // quad tree box, in the segments' metres: from the reference point to past the route's far corner
        int[] far = {0, 0};
        for (TownData.Edge e : m_path) {
            int[] m = metres(e.m_to.m_lat, e.m_to.m_lon);
            far[0] = Math.max(far[0], m[0] + 1000);
            far[1] = Math.max(far[1], m[1] + 1000);
        }
        c.writeInt(0);
        c.writeInt(0);
        c.writeInt(far[1]);
        c.writeInt(far[0]);
        c.writeByte(1);                                 // quad tree: one leaf, the whole box
        c.writeInt(QUAD_LEAF_SIZE);
        c.writeShort(0);                                // sounds
        c.writeInt(0);
        c.writeShort(0);

        c = reply.chunk(6);
        c.writeShort(1);
        c.writeShort(n);
        c.writeShort(-1);
        c.writeShort(0);
        c.writeInt(0);
        c.writeShort(segs.size());
        c.writeInt(0);
        c.writeShort(0);
        c.writeShort(0);                                // names offset
        c.writeShort(names.size());
        c.writeShort(0);                                // lookup offset
        c.writeShort(lookup.size());
        c.writeShort(0);                                // shields
        c.writeShort(0);
        c.writeShort(0);
        c.writeShort(traffic.size());
        c.writeShort(0);
        c.writeShort(cameras.size());
        c.writeShort(0);                                // sounds
        c.writeByte(1);                                 // quad entries: the leaf at offset 0
        write24(c, 0);
        c.writeByte(QUAD_LEAF_SIZE);
        c.writeByte(0x03);                              // level 0, index 0, leaf with an id
        c.writeShort(0);                                // leaf id
        c.writeByte(1);                                 // has data
        c.writeShort(0);                                // no crossing navigation segments
        c.writeShort(0);                                // no crossing map segments
        c.writeShort(1);                                // navigation segments 1..n
        c.writeShort(n);
        c.writeShort(0);                                // no map segments
        c.writeShort(0);
        for (int off : offsets) {
            write24(c, off);
        }
        segs.writeTo(c);
        lookup.writeTo(c);
        names.writeTo(c);
        traffic.writeTo(c);
        cameras.writeTo(c);
    }

    /** The path's bounding box in mixels, in the route header's order: min y, max y, min x, max x. */
    static int[] box(List<TownData.Edge> path)
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (TownData.Edge e : path) {
            for (TownData.Node node : new TownData.Node[] {e.m_from, e.m_to}) {
                int[] m = TileWriter.mixels(node.m_lat, node.m_lon);
                minX = Math.min(minX, m[0]);
                maxX = Math.max(maxX, m[0]);
                minY = Math.min(minY, m[1]);
                maxY = Math.max(maxY, m[1]);
            }
        }
        return new int[] {minY, maxY, minX, maxX};
    }

    /**
     * The instruction of link i (ABinaryRepository.fillLink, inca InstructionBuilder): the last
     * link is the destination (junction type 5, one link); a link that turns into the next one, or
     * goes straight on into another street, is a junction of two links (itself and the next);
     * else none. Turns: type 1, type 3 when sharp; straight on: type 6; street to street roads.
     */
    private void writeInstruction(DataOutputStream s, int i) throws IOException
    {
        if (i == m_path.size() - 1) {
            s.writeByte(0x01 | (4 << 3));
            s.writeShort(0);
            s.writeByte(1 | (1 << 2));
            return;
        }
        TownData.Edge e = m_path.get(i), next = m_path.get(i + 1);
        int turn = (int) Math.round(Math.toDegrees(heading(next) - heading(e)));
        turn = ((turn % 360) + 540) % 360 - 180;      // -180..179, positive to the left
        boolean straight = Math.abs(turn) < 30;
        if (straight && e.m_name.equals(next.m_name)) {
            s.writeByte(0);
            return;
        }
        int type = straight ? 6 : Math.abs(turn) > 120 ? 3 : 1;
        int direction = straight ? 13 : turn > 0 ? 14 : 15;
        s.writeByte(0x01 | ((type - 1) << 3));
        s.writeShort((direction - 13) | (Math.abs(turn) << 4) | (e.m_name.equals(next.m_name) ? 0 : 1 << 13));
        s.writeByte(1 | (2 << 2));                    // visibility 2 (spoken), two links
    }

    /** The edge's heading in radians, anticlockwise from east. */
    private double heading(TownData.Edge e)
    {
        int[] a = metres(e.m_from.m_lat, e.m_from.m_lon);
        int[] b = metres(e.m_to.m_lat, e.m_to.m_lon);
        return Math.atan2(b[1] - a[1], b[0] - a[0]);
    }

    private static void write24(DataOutputStream d, int v) throws IOException
    {
        d.writeByte(v >> 16);
        d.writeByte(v >> 8);
        d.writeByte(v);
    }
}
