package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The data of the stand-in server (see StandInServer): one made-up town read from a small text
 * file (stubs/server/data/town.txt). One record a line, fields split by '|', '#' starts a comment.
 * Coordinates are microdegrees. Records:
 * <pre>
 * town|name|countryCode
 * login|OK (or ACTIVATION, DISCLAIMER, PACKAGES, DAILY_MESSAGE, UPGRADE, INSTALL)   the step a login answers
 * permissions|0x308                  login permission bits
 * providers|1,140                    provider ids the login grants (road incidents, UGC, ...)
 * param|key|value                    server parameters sent with the login
 * message|title|text                 daily message (step DAILY_MESSAGE)
 * disclaimer|title|text              disclaimer (step DISCLAIMER)
 * upgrade|file                       the upgrade, a file of web/ (steps UPGRADE: browser, INSTALL: download and install)
 * node|id|lat|lon                    road graph junction
 * street|fromNode|toNode|kmh|oneway(0/1)|name   kmh: its speed limit, at which routes drive it
 * place|id|lat|lon|name|address|phone|category|country   country code: the town's when left out
 * contact|placeId|email|webPage       a place's e-mail and web page (a file of web/), either may be empty
 * traffic|id|fromNode|toNode|type|delayMinutes|severity|description
 * camera|id|fromNode|toNode|type|speedLimitKmh|provider   speed camera halfway along a street, one direction
 * weather|lat|lon|radiusMetres|cur,low,high,icon;cur,low,high,icon;...
 * package|id|nav or voice|name|price|details|nameId
 * voucher|code|packageId
 * voucherplace|placeId|category|offer|serial|validFrom|validUntil|redeemCode   a voucher of a place (VoucherService)
 * owned|packageId                   a package the account owned before (purchases in the app stay unpaid)
 * member|userId|email|nick|rank|password   a community member (CommunityService)
 * social|network|user|password|name  an account of a social network, twitter or facebook (SocialNetworks)
 * tweet|user|lat|lon|minutesAgo|text a tweet (SocialNetworks)
 * kv|driver|key|value                key-value service answers
 * ad|placeId|radiusMetres|minutes|secondsShown|text|template|adType|providerId   an ad of a place (see Ads; text and template may be empty)
 * </pre>
 */
public class TownData
{
    /** How far from the reference a search finds places (metres). */
    public static final int NEAR_METRES = 3000;

    public static class Node { int m_id; int m_lat; int m_lon; List<Edge> m_out = new ArrayList<Edge>(); }
    public static class Edge { Node m_from; Node m_to; int m_kmh; String m_name; int m_lengthM; int m_delaySec; }
    public static class Place { String m_id; int m_lat; int m_lon; String m_name; String m_address; String m_phone; String m_category; String m_email = ""; String m_web = ""; String m_country; }
    public static class Traffic { int m_id; Edge m_edge; int m_type; int m_delayMin; int m_severity; String m_text; }
    public static class Camera { int m_id; Edge m_edge; int m_type; int m_limit; int m_provider; }
    public static class Weather { int m_lat; int m_lon; int m_radius; int[][] m_days; String[] m_icons; }
    public static class Pkg { int m_id; int m_type; String m_name; String m_price; String m_details; String m_nameId; }

    /** The folder of the data file: its web/ folder holds the files served on GET. */
    public Path m_dir;
    public String m_townName = "";
    public String m_country = "";
    public String m_loginStep = "OK";
    public int m_permissions;
    public int[] m_providers = new int[0];
    public Map<Integer, String> m_params = new HashMap<Integer, String>();
    public Map<String, String[]> m_texts = new HashMap<String, String[]>();
    public Map<Integer, Node> m_nodes = new HashMap<Integer, Node>();
    public List<Edge> m_edges = new ArrayList<Edge>();
    public List<Place> m_places = new ArrayList<Place>();
    public List<Traffic> m_traffic = new ArrayList<Traffic>();
    public List<Camera> m_cameras = new ArrayList<Camera>();
    public List<Weather> m_weather = new ArrayList<Weather>();
    public List<Pkg> m_packages = new ArrayList<Pkg>();
    public Map<String, Integer> m_vouchers = new HashMap<String, Integer>();
    public List<String[]> m_voucherPlaces = new ArrayList<String[]>();
    public Set<Integer> m_owned = new HashSet<Integer>();
    public List<String[]> m_members = new ArrayList<String[]>();
    public List<String[]> m_socialAccounts = new ArrayList<String[]>();
    public List<String[]> m_tweets = new ArrayList<String[]>();
    public List<String[]> m_keyValues = new ArrayList<String[]>();
    public List<String[]> m_ads = new ArrayList<String[]>();

    public static TownData load(Path file) throws IOException
    {
        TownData d = new TownData();
        d.m_dir = file.toAbsolutePath().getParent();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int n = 0;
            while ((line = r.readLine()) != null) {
                n++;
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                if (line.trim().length() == 0) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                try {
                    d.add(f);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + n + ": " + e, e);
                }
            }
        }
        for (Edge e : d.m_edges) {
            e.m_lengthM = (int) Math.round(distance(e.m_from.m_lat, e.m_from.m_lon, e.m_to.m_lat, e.m_to.m_lon));
        }
        return d;
    }

    private void add(String[] f)
    {
        switch (f[0]) {
        case "town": m_townName = f[1]; m_country = f[2]; break;
        case "login": m_loginStep = f[1].toUpperCase(Locale.ROOT); break;
        case "permissions": m_permissions = Integer.decode(f[1]); break;
        case "providers": m_providers = Arrays.stream(f[1].split(",")).mapToInt(Integer::parseInt).toArray(); break;
        case "param": m_params.put(Integer.valueOf(f[1]), f[2]); break;
        case "message": case "disclaimer": case "upgrade": m_texts.put(f[0], Arrays.copyOfRange(f, 1, f.length)); break;
        case "node": {
            Node node = new Node();
            node.m_id = Integer.parseInt(f[1]);
            node.m_lat = Integer.parseInt(f[2]);
            node.m_lon = Integer.parseInt(f[3]);
            m_nodes.put(node.m_id, node);
            break;
        }
        case "street": {
            Node a = node(f[1]);
            Node b = node(f[2]);
            int kmh = Integer.parseInt(f[3]);
            addEdge(a, b, kmh, f[5]);
            if (!"1".equals(f[4])) {
                addEdge(b, a, kmh, f[5]);
            }
            break;
        }
        case "place": {
            Place p = new Place();
            p.m_id = f[1];
            p.m_lat = Integer.parseInt(f[2]);
            p.m_lon = Integer.parseInt(f[3]);
            p.m_name = f[4];
            p.m_address = f[5];
            p.m_phone = f[6];
            p.m_category = f[7];
            p.m_country = f.length > 8 ? f[8] : m_country;
            m_places.add(p);
            break;
        }
        case "contact": {
            for (Place p : m_places) {
                if (p.m_id.equals(f[1])) {
                    p.m_email = f[2];
                    p.m_web = f[3];
                }
            }
            break;
        }
        case "traffic": {
            Traffic t = new Traffic();
            t.m_id = Integer.parseInt(f[1]);
            t.m_edge = edge(node(f[2]), node(f[3]));
            t.m_type = Integer.parseInt(f[4]);
            t.m_delayMin = Integer.parseInt(f[5]);
            t.m_severity = Integer.parseInt(f[6]);
            t.m_text = f[7];
            t.m_edge.m_delaySec += t.m_delayMin * 60;
            m_traffic.add(t);
            break;
        }
        case "camera": {
            Camera c = new Camera();
            c.m_id = Integer.parseInt(f[1]);
            c.m_edge = edge(node(f[2]), node(f[3]));
            c.m_type = Integer.parseInt(f[4]);
            c.m_limit = Integer.parseInt(f[5]);
            c.m_provider = Integer.parseInt(f[6]);
            m_cameras.add(c);
            break;
        }
        case "weather": {
            Weather w = new Weather();
            w.m_lat = Integer.parseInt(f[1]);
            w.m_lon = Integer.parseInt(f[2]);
            w.m_radius = Integer.parseInt(f[3]);
            String[] days = f[4].split(";");
            w.m_days = new int[days.length][3];
            w.m_icons = new String[days.length];
            for (int i = 0; i < days.length; i++) {
                String[] v = days[i].split(",");
                for (int j = 0; j < 3; j++) {
                    w.m_days[i][j] = Integer.parseInt(v[j].trim());
                }
                w.m_icons[i] = v[3].trim();
            }
            m_weather.add(w);
            break;
        }
        case "package": {
            Pkg p = new Pkg();
            p.m_id = Integer.parseInt(f[1]);
            p.m_type = "voice".equals(f[2]) ? 2 : 1;
            p.m_name = f[3];
            p.m_price = f[4];
            p.m_details = f[5];
            p.m_nameId = f[6];
            m_packages.add(p);
            break;
        }
        case "voucher": m_vouchers.put(f[1], Integer.valueOf(f[2])); break;
        case "voucherplace": m_voucherPlaces.add(Arrays.copyOfRange(f, 1, 8)); break;
        case "owned": m_owned.add(Integer.valueOf(f[1])); break;
        case "member": m_members.add(Arrays.copyOfRange(f, 1, 6)); break;
        case "social": m_socialAccounts.add(Arrays.copyOfRange(f, 1, 5)); break;
        case "tweet": m_tweets.add(Arrays.copyOfRange(f, 1, 6)); break;
        case "kv": m_keyValues.add(Arrays.copyOfRange(f, 1, 4)); break;
        case "ad": m_ads.add(Arrays.copyOfRange(f, 1, f.length)); break;
        default: throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private Node node(String id)
    {
        Node n = m_nodes.get(Integer.valueOf(id));
        if (n == null) {
            throw new IllegalArgumentException("no node " + id);
        }
        return n;
    }

    private void addEdge(Node a, Node b, int kmh, String name)
    {
        Edge e = new Edge();
        e.m_from = a;
        e.m_to = b;
        e.m_kmh = kmh;
        e.m_name = name;
        a.m_out.add(e);
        m_edges.add(e);
    }

    private Edge edge(Node a, Node b)
    {
        for (Edge e : a.m_out) {
            if (e.m_to == b) {
                return e;
            }
        }
        throw new IllegalArgumentException("no street from " + a.m_id + " to " + b.m_id);
    }

    /** Metres between two points in microdegrees (equirectangular, fine for one town). */
    public static double distance(int lat1, int lon1, int lat2, int lon2)
    {
        double k = 6371000.0 * Math.PI / 180e6;
        double dy = (lat2 - lat1) * k;
        double dx = (lon2 - lon1) * k * Math.cos(Math.toRadians((lat1 + lat2) / 2e6));
        return Math.sqrt(dx * dx + dy * dy);
    }

    public Node nearestNode(int lat, int lon)
    {
        Node best = null;
        double bestD = Double.MAX_VALUE;
        for (Node n : m_nodes.values()) {
            double d = distance(lat, lon, n.m_lat, n.m_lon);
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        return best;
    }

    /**
     * The point of a street nearest to (lat, lon): {edge index, lat, lon, metres away}, or null
     * without streets.
     */
    public double[] nearestStreetPoint(int lat, int lon)
    {
        double[] best = null;
        for (int i = 0; i < m_edges.size(); i++) {
            Edge e = m_edges.get(i);
            double ax = e.m_from.m_lon, ay = e.m_from.m_lat, bx = e.m_to.m_lon, by = e.m_to.m_lat;
            double c = Math.cos(Math.toRadians(lat / 1e6));
            double vx = (bx - ax) * c, vy = by - ay, wx = (lon - ax) * c, wy = lat - ay;
            double len2 = vx * vx + vy * vy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (vx * wx + vy * wy) / len2));
            int plat = (int) Math.round(ay + t * (by - ay));
            int plon = (int) Math.round(ax + t * (bx - ax));
            double d = distance(lat, lon, plat, plon);
            if (best == null || d < best[3]) {
                best = new double[] {i, plat, plon, d};
            }
        }
        return best;
    }

    /**
     * Dijkstra from a to b. Weight: seconds (fastest, with traffic delays when asked) or metres
     * (shortest). On foot one-way streets are walked both ways at 5 km/h. Returns the edges in
     * travel order, an empty list when a == b, or null when b can't be reached.
     */
    public List<Edge> shortestPath(Node a, Node b, boolean shortest, boolean pedestrian, boolean traffic)
    {
        Map<Node, Double> dist = new HashMap<Node, Double>();
        Map<Node, Edge> via = new HashMap<Node, Edge>();
        PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        dist.put(a, 0.0);
        queue.add(new Object[] {0.0, a});
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            Node n = (Node) top[1];
            double d = (Double) top[0];
            if (d > dist.get(n)) {
                continue;
            }
            if (n == b) {
                break;
            }
            for (Edge e : edgesFrom(n, pedestrian)) {
                double w;
                if (shortest) {
                    w = e.m_lengthM;
                } else {
                    w = e.m_lengthM * 3.6 / (pedestrian ? 5 : e.m_kmh) + (traffic && !pedestrian ? e.m_delaySec : 0);
                }
                Double old = dist.get(e.m_to);
                if (old == null || d + w < old) {
                    dist.put(e.m_to, d + w);
                    via.put(e.m_to, e);
                    queue.add(new Object[] {d + w, e.m_to});
                }
            }
        }
        if (!dist.containsKey(b)) {
            return null;
        }
        List<Edge> path = new ArrayList<Edge>();
        for (Node n = b; n != a; n = via.get(n).m_from) {
            path.add(0, via.get(n));
        }
        return path;
    }

    private List<Edge> edgesFrom(Node n, boolean pedestrian)
    {
        if (!pedestrian) {
            return n.m_out;
        }
        List<Edge> all = new ArrayList<Edge>(n.m_out);
        for (Edge e : m_edges) {
            if (e.m_to == n && findEdge(n, e.m_from) == null) {
                Edge back = new Edge();
                back.m_from = n;
                back.m_to = e.m_from;
                back.m_kmh = e.m_kmh;
                back.m_name = e.m_name;
                back.m_lengthM = e.m_lengthM;
                all.add(back);
            }
        }
        return all;
    }

    private Edge findEdge(Node a, Node b)
    {
        for (Edge e : a.m_out) {
            if (e.m_to == b) {
                return e;
            }
        }
        return null;
    }

    /**
     * The places near a point (within NEAR_METRES) that match a text and a category (null: any), nearest first;
     * with no point (lat Integer.MIN_VALUE) all the town's matching places, in the data's order.
     */
    public List<Place> search(String text, String category, final int lat, final int lon)
    {
        String t = text.trim().toLowerCase(Locale.ROOT);
        boolean near = lat != Integer.MIN_VALUE;
        List<Place> found = new ArrayList<Place>();
        for (Place p : m_places) {
            if ((t.length() == 0 || (p.m_name + "\n" + p.m_address + "\n" + p.m_category).toLowerCase(Locale.ROOT).contains(t))
                    && (category == null || category.equalsIgnoreCase(p.m_category)) && (!near || distance(lat, lon, p.m_lat, p.m_lon) <= NEAR_METRES)) {
                found.add(p);
            }
        }
        if (near) {
            found.sort((x, y) -> Double.compare(distance(lat, lon, x.m_lat, x.m_lon), distance(lat, lon, y.m_lat, y.m_lon)));
        }
        return found;
    }

    public Weather weatherAt(int lat, int lon)
    {
        for (Weather w : m_weather) {
            if (distance(lat, lon, w.m_lat, w.m_lon) <= w.m_radius) {
                return w;
            }
        }
        return null;
    }
}
