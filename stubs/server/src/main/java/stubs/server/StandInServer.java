package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the app's backend server, for local runs and tests. It is not the real server:
 * it speaks the app's wire protocol (HTTP POST, the binary framing of bradavik/network) on the
 * loopback address only, and computes every answer from a small data file (TownData: one
 * made-up town). The app reaches it through the app property Param-Server =
 * http://127.0.0.1:PORT/ . Sign-in, community, social services and billing are plain stand-ins;
 * a purchase always answers unpaid. Vouchers: VoucherService.
 * <p>
 * Start: stubs/server/run.sh PORT [DATAFILE], or in-process: new StandInServer(data).start(0).
 */
public class StandInServer
{
    private final TownData m_data;
    private ServerSocket m_socket;
    private ExecutorService m_pool;
    private final AtomicLong m_nextRmsId = new AtomicLong(1000);
    private final AtomicInteger m_nextSession = new AtomicInteger(12345);
    /** Map tile size in pixels, as the app's last login gave it (AppConstants.TILE_SZ_PIX). */
    private volatile int m_tilePx = 128;
    /** Routes (4) and route updates (14): the routes sent, their traffic and speed cameras. */
    private final TrafficService m_traffic;
    /** Saved locations by sync type (RemoteLocsImportRequest / RemoteAddressRequest). */
    private final Map<Integer, List<byte[]>> m_remoteLocations = new ConcurrentHashMap<Integer, List<byte[]>>();
    /** Shared locations (request 24) by the id their SMS carries, for the receiver's import (15, type 7). */
    private final List<byte[]> m_shared = new ArrayList<byte[]>();
    /** The reports taken (request 23) by report type, each its params by key (6: the ads' reports). */
    public final Map<Integer, List<Map<Integer, String>>> m_reports = new ConcurrentHashMap<Integer, List<Map<Integer, String>>>();
    private final VoucherService m_vouchers;
    private final CommunityService m_community;
    private final SocialNetworks m_social;

    public StandInServer(TownData data)
    {
        m_data = data;
        m_vouchers = new VoucherService(data);
        m_community = new CommunityService(data);
        m_social = new SocialNetworks(data, this);
        m_traffic = new TrafficService(data);
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/data/town.txt";
        StandInServer server = new StandInServer(TownData.load(Paths.get(file)));
        server.start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort() + "/ with " + file);
        // the server's threads are daemons: wait here until the process is stopped
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:port (0 picks a free port); POST on any path, GET of the data folder's web/ files. */
    public void start(int port) throws IOException
    {
        m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        m_pool.execute(() -> {
            while (!m_socket.isClosed()) {
                try {
                    Socket client = m_socket.accept();
                    m_pool.execute(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getPort()
    {
        return m_socket.getLocalPort();
    }

    public void stop()
    {
        try {
            m_socket.close();
        } catch (IOException e) {
            // closed already
        }
        m_pool.shutdownNow();
    }

    /**
     * HTTP/1.1 on one connection, request after request. Any path is accepted (the app posts to
     * its base address + "/?sid=..", so "//?sid=.." too); the body comes with Content-Length or
     * chunked.
     */
    private void serve(Socket client)
    {
        try (Socket s = client) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request;
            while ((request = readLine(in)) != null && request.length() > 0) {
                int length = 0;
                boolean chunked = false;
                String header;
                while ((header = readLine(in)) != null && header.length() > 0) {
                    String h = header.toLowerCase(Locale.ROOT);
                    if (h.startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    } else if (h.startsWith("transfer-encoding:") && h.contains("chunked")) {
                        chunked = true;
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (chunked) {
                    int n;
                    while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                        body.write(in.readNBytes(n));
                        readLine(in);
                    }
                    while ((header = readLine(in)) != null && header.length() > 0) {
                        // trailers
                    }
                } else {
                    body.write(in.readNBytes(length));
                }
                boolean post = request.startsWith("POST ");
                byte[] reply = post ? answer(body.toByteArray()) : webFile(request);
                out.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: " + (post ? "application/octet-stream" : contentType(request))
                    + "\r\nContent-Length: " + (reply == null ? 0 : reply.length) + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
                if (reply == null) {
                    reply = new byte[0];
                }
                out.write(reply);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP: drop the connection
        }
    }

    /** GET: a file of the data folder's web/ folder by its path (query left out), else null. */
    private byte[] webFile(String request) throws IOException
    {
        m_social.opened(request.split(" ")[1]);
        String path = request.split(" ")[1].replaceFirst("[?#].*", "").replaceFirst("^/+", "");
        Path web = m_data.m_dir.resolve("web").normalize();
        Path file = web.resolve(path).normalize();
        return file.startsWith(web) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static String contentType(String request)
    {
        String path = request.split(" ")[1].replaceFirst("[?#].*", "");
        return path.endsWith(".html") || path.endsWith("/") ? "text/html; charset=utf-8"
            : path.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    /** The stand-in's own address (http://127.0.0.1:port/), for the addresses its replies carry. */
    public String address()
    {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return b.length() == 0 ? null : b.toString();
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    /** One reply: header (version 6, session id), the chunks, then the end chunk. */
    byte[] answer(byte[] body) throws IOException
    {
        Reply reply = new Reply();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String session;
        int type = -1;
        try {
            int hdr = in.readByte();
            session = hdr == 6 ? in.readUTF() : String.valueOf(in.readInt());
            type = in.readByte();
            in.readInt();       // chunks already delivered (resend)
            in.readBoolean();   // received by server before
            int version = in.readByte();
            in.readBoolean();
            int nCell = in.readByte();
            for (int i = 0; i < nCell; i++) {
                in.readInt();
                in.readUTF();
            }
            if (type == 8 && "-1".equals(session)) {
                session = String.valueOf(m_nextSession.getAndIncrement());
            }
            reply.m_session = session;
            dispatch(type, version, in, reply);
        } catch (IOException | RuntimeException e) {
            reply.error(-2, "Stand-in server could not read request type " + type + ": " + e);
        }
        return reply.toBytes();
    }

    private void dispatch(int type, int version, DataInputStream in, Reply reply) throws IOException
    {
        switch (type) {
        case 4: route(in, reply); break;
        case 8: login(in, version, reply); break;
        case 10: reverseGeocode(in, reply); break;
        case 11: ResourceSync.answer(m_data, in, reply); break;
        case 14: m_traffic.update(in, reply); break;
        case 15: remoteImport(in, reply); break;
        case 16: remoteAddress(in, reply); break;
        case 18: TileWriter.answer(m_data, m_traffic.reports(), m_tilePx, in, reply); break;
        case 19: cellPosition(in, reply); break;
        case 22: {
            // minutes to the next keep-alive: often while a navigation runs (status 1 or 2)
            int status = in.readByte();
            reply.chunk(35).writeByte(status > 0 ? 1 : 5);
            break;
        }
        case 23: reports(in, reply); break;
        case 24: shareLocation(in, reply); break;
        case 25: search(in, reply); break;
        case 26: weather(in, reply); break;
        case 28: moreInfo(in, reply); break;
        case 29: keyValue(in, reply); break;
        case 30: m_community.answer(in, reply); break;
        case 31: {
            // Vector tiles: their format lives in the native renderer, which is not rebuilt.
            in.readInt();
            break;
        }
        default: reply.error(-4, "Request type " + type + " is not supported"); break;
        }
    }

    // ---- login (8) ----

    private void login(DataInputStream in, int version, Reply reply) throws IOException
    {
        long rmsId = in.readLong();
        // project, languages, versions, device, firmware, device type, installation type
        for (int i = 0; i < 8; i++) {
            in.readUTF();
        }
        in.readInt();
        int nIds = in.readByte();
        for (int i = 0; i < nIds; i++) {
            in.readByte();
            in.readUTF();
        }
        in.readByte();
        int action = in.readByte();
        String activationKey = in.readUTF();
        int disclaimerStatus = in.readByte();
        int nPkg = in.readInt();
        for (int i = 0; i < nPkg; i++) {
            in.readInt();
        }
        int nTts = in.readByte();
        for (int i = 0; i < nTts; i++) {
            in.readByte();
            in.readUTF();
        }
        int nExtra = in.readShort();
        String selected = null;
        for (int i = 0; i < nExtra; i++) {
            int key = in.readShort();
            String value = in.readUTF();
            if (key == 50) {
                // the packages a store widget selects (SELECTED_PACKAGES): the store offers only those
                selected = "," + value + ",";
            }
        }
        in.readByte();
        in.readByte();
        // tiles per 256 pixels: the app's tile size
        m_tilePx = 256 / Math.max(1, in.readByte());

        String step = m_data.m_loginStep;
        int next = 1;
        String[] msg = null;
        if (action == 4 || action == 9) {
            // purchase: billing is a stand-in, nothing is ever paid; the packages come back unbought
            next = 3;
        } else if (action == 3) {
            next = m_data.m_vouchers.containsKey(activationKey.trim()) ? 1 : 2;
        } else if ("ACTIVATION".equals(step)) {
            next = 2;
        } else if ("DISCLAIMER".equals(step)) {
            next = disclaimerStatus == 1 ? 1 : 7;
        } else if ("PACKAGES".equals(step)) {
            next = 3;
        } else if ("UPGRADE".equals(step)) {
            next = 6;
        } else if ("INSTALL".equals(step)) {
            next = 22;
        } else if ("DAILY_MESSAGE".equals(step)) {
            msg = m_data.m_texts.get("message");
        }

        DataOutputStream c = reply.chunk(11);
        c.writeByte(next);
        c.writeUTF("FF");
        c.writeLong(rmsId == -1 ? m_nextRmsId.getAndIncrement() : rmsId);
        c.writeInt(next == 1 ? m_data.m_permissions : 0);
        c.writeUTF("");
        c.writeByte(msg == null ? -1 : 1);
        c.writeUTF(msg == null ? "" : msg[0]);
        c.writeUTF("");
        c.writeUTF(msg == null ? "" : msg[1]);
        c.writeUTF(msg == null ? "" : "Continue");
        c.writeUTF("");
        c.writeByte(5);
        String[] upgrade = m_data.m_texts.get("upgrade");
        // the upgrade file is one of the stand-in's own web/ files
        c.writeUTF((next == 6 || next == 22) && upgrade != null ? address() + upgrade[0] : "");
        String[] disc = next == 7 ? m_data.m_texts.get("disclaimer") : null;
        c.writeByte(disc == null ? 0 : 1);
        c.writeUTF(disc == null ? "" : disc[0]);
        c.writeUTF("");
        c.writeUTF(disc == null ? "" : disc[1]);
        if (disc == null) {
            c.writeByte(0);
        } else {
            c.writeByte(2);
            c.writeUTF("Accept");
            c.writeByte(1);
            c.writeUTF("Decline");
            c.writeByte(2);
        }
        writePackages(c, selected);
        c.writeShort(m_data.m_params.size());
        for (Map.Entry<Integer, String> p : m_data.m_params.entrySet()) {
            c.writeShort(p.getKey());
            c.writeUTF(p.getValue());
        }
        c.writeInt(600);        // traffic life expectancy
        c.writeShort(14);       // zoom for POIs
        c.writeShort(12);       // zoom for traffic
        c.writeByte(1);
        c.writeInt(1);          // region
        c.writeInt(1);          // its data version
        c.writeInt(0);          // cell data interval
        c.writeBoolean(false);
        c.writeInt(m_data.m_providers.length);
        for (int provider : m_data.m_providers) {
            c.writeInt(provider);
        }
        c.writeBoolean(false);
        if (version >= 25) {
            c.writeInt(1);
        }
        if (version >= 30) {
            c.writeBoolean(false);
            c.writeInt(3600);
        }
    }

    /**
     * Store packages: one group of navigation packages and one of voice themes, none bought; with
     * selected ids (",101,102,"), only those packages and the groups that hold them.
     */
    private void writePackages(DataOutputStream c, String selected) throws IOException
    {
        List<List<TownData.Pkg>> groups = new ArrayList<List<TownData.Pkg>>();
        for (int type = 1; type <= 2; type++) {
            List<TownData.Pkg> list = new ArrayList<TownData.Pkg>();
            for (TownData.Pkg p : m_data.m_packages) {
                if (p.m_type == type && (selected == null || selected.contains("," + p.m_id + ","))) {
                    list.add(p);
                }
            }
            groups.add(list);
        }
        c.writeByte(0);
        c.writeUTF("Packages");
        c.writeUTF("");
        c.writeByte(selected == null ? 2 : (groups.get(0).isEmpty() ? 0 : 1) + (groups.get(1).isEmpty() ? 0 : 1));
        for (int type = 1; type <= 2; type++) {
            List<TownData.Pkg> list = groups.get(type - 1);
            if (selected != null && list.isEmpty()) {
                continue;
            }
            c.writeByte(type);
            c.writeByte(0);
            c.writeUTF(type == 1 ? "Navigation" : "Voices");
            c.writeUTF("");
            c.writeByte(list.size());
            for (TownData.Pkg p : list) {
                c.writeInt(p.m_id);
                c.writeUTF("");
                c.writeUTF(p.m_name);
                c.writeUTF(p.m_price);
                c.writeUTF(p.m_details);
                // editable, visible; checked only if the account owned it before: a purchase stays unpaid
                c.writeInt(0x02 | 0x08 | (m_data.m_owned.contains(p.m_id) ? 0x01 : 0));
                c.writeLong(-1);            // no expiry
                c.writeInt(p.m_type);
                c.writeUTF(p.m_nameId);
                c.writeUTF("");
            }
        }
    }

    // ---- places ----

    private void reverseGeocode(DataInputStream in, Reply reply) throws IOException
    {
        int lat = in.readInt();
        int lon = in.readInt();
        in.readInt();
        if (lat == Integer.MIN_VALUE) {
            reply.error(-10, "No location");
            return;
        }
        Ads.near(this, m_data, lat, lon, reply);
        double[] p = m_data.nearestStreetPoint(lat, lon);
        if (p == null || p[3] > 500) {
            reply.error(-12, "No address here");
            return;
        }
        TownData.Edge e = m_data.m_edges.get((int) p[0]);
        Loc loc = new Loc(lat, lon);
        loc.m_pairs.put("N", e.m_name);
        loc.m_pairs.put("SD", e.m_name);
        loc.m_pairs.put("FD", e.m_name + ", " + m_data.m_townName);
        loc.m_pairs.put("CC", m_data.m_country);
        loc.m_pairs.put("RS", "1");
        loc.write(reply.chunk(14));
    }

    private void moreInfo(DataInputStream in, Reply reply) throws IOException
    {
        Loc loc = Loc.read(in);
        TownData.Place best = null;
        for (TownData.Place p : m_data.m_places) {
            if (p.m_name.equals(loc.m_pairs.get("N")) || TownData.distance(loc.m_lat, loc.m_lon, p.m_lat, p.m_lon) < 30) {
                best = p;
                break;
            }
        }
        if (best != null) {
            placePairs(loc, best);
        }
        loc.write(reply.chunk(46));
    }

    void placePairs(Loc loc, TownData.Place p)
    {
        loc.m_pairs.put("N", p.m_name);
        loc.m_pairs.put("SLSSD", p.m_address);
        loc.m_pairs.put("FD", p.m_name + ", " + p.m_address);
        loc.m_pairs.put("SD", p.m_name);
        loc.m_pairs.put("PN", p.m_phone);
        if (p.m_email.length() > 0) {
            loc.m_pairs.put("EM", "mailto:" + p.m_email);
        }
        if (p.m_web.length() > 0) {
            loc.m_pairs.put("WEB", address() + p.m_web);
        }
        loc.m_pairs.put("WURL", address() + "weather.html");
        loc.m_pairs.put("CC", p.m_country);
        loc.m_pairs.put("ID", p.m_id);
        loc.m_pairs.put("RS", "1");
    }

    private void search(DataInputStream in, Reply reply) throws IOException
    {
        String country = in.readUTF();
        in.readByte();
        int lat = in.readInt();
        int lon = in.readInt();
        in.readInt();
        in.readByte();
        int[] box = new int[4];
        for (int i = 0; i < 4; i++) {
            box[i] = in.readInt();
        }
        String pageId = in.readUTF();
        String text = in.readUTF();
        int startRow = in.readInt();
        int maxRows = in.readInt();
        if (m_social.searchPage(pageId, lat, lon, reply)) {
            return;
        }
        SearchQuery q = new SearchQuery(in, lat, lon, box, m_data.m_places);
        // the places of the country asked (the search bar's country); all of them where the
        // reference lies in another country (its nearest place's) or near no place
        List<TownData.Place> around = m_data.search("", null, q.m_lat, q.m_lon);
        boolean here = !around.isEmpty() && around.get(0).m_country.equals(country);
        List<TownData.Place> found = m_vouchers.isPage(pageId) ? m_vouchers.places(q.m_event)
            : m_data.search(text, q.m_category, here ? q.m_lat : Integer.MIN_VALUE, here ? q.m_lon : Integer.MIN_VALUE);
        found.removeIf(p -> !p.m_country.equals(country));
        int from = Math.min(Math.max(startRow, 0), found.size());
        int to = Math.min(from + Math.max(maxRows, 1), found.size());
        List<TownData.Place> page = found.subList(from, to);
        boolean more = to < found.size();
        if (startRow > 0 && pageId.length() > 0) {
            // next rows of a page the client holds
            DataOutputStream c = reply.chunk(39);
            c.writeByte(1);
            c.writeUTF(pageId);
            c.writeUTF(text);
            c.writeInt(0);
            c.writeInt(1);
            c.writeUTF("places");
            c.writeBoolean(more);
            c.writeInt(found.size());
            writeSearchItems(c, page, false, pageId);
            return;
        }
        DataOutputStream c = reply.chunk(38);
        c.writeByte(0);
        c.writeUTF("results");
        c.writeUTF("");
        c.writeUTF(found.isEmpty() ? "No results" : "Results");
        c.writeUTF(text);
        c.writeBoolean(true);
        c.writeUTF("");
        c.writeUTF("");
        c.writeUTF("");
        // the search text; a category search (no text) is titled by its category
        c.writeUTF(text.trim().isEmpty() && q.m_category != null ? q.m_category : text);
        c.writeUTF("");
        c.writeUTF("");
        c.writeBoolean(false);
        c.writeBoolean(true);
        c.writeInt(1);
        // group
        c.writeUTF("places");
        c.writeUTF("");
        c.writeByte(0);
        c.writeUTF(m_data.m_townName);
        c.writeUTF("");
        c.writeInt(0);
        c.writeUTF("");
        c.writeInt(0);
        c.writeInt(1);
        // section
        c.writeUTF("places");
        c.writeInt(0);
        c.writeUTF("");
        c.writeInt(0);
        writeSearchItems(c, page, !found.isEmpty(), pageId);
        c.writeUTF("");     // group template
        c.writeInt(0);      // page menu actions
        c.writeInt(0);      // extra parameters
        c.writeInt(0);      // view state
        c.writeInt(0);      // server items
    }

    /** The places as location items; onMap adds an action item whose next step (2) shows them on the map. */
    private void writeSearchItems(DataOutputStream c, List<TownData.Place> items, boolean onMap, String pageId) throws IOException
    {
        c.writeInt(items.size() + (onMap ? 1 : 0));
        for (TownData.Place p : items) {
            c.writeByte(0);
            c.writeUTF(p.m_id);
            c.writeUTF("");
            c.writeByte(m_vouchers.nextStep(pageId, p));
            c.writeInt(0);
            c.writeUTF("");
            Loc loc = new Loc(p.m_lat, p.m_lon);
            placePairs(loc, p);
            m_vouchers.pairs(pageId, loc, p);
            loc.write(c);
        }
        if (onMap) {
            c.writeByte(1);
            c.writeUTF("onmap");
            c.writeUTF("");
            c.writeByte(2);
            c.writeInt(0);
            c.writeUTF("");
            c.writeUTF("Show on map");
            c.writeBoolean(false);
        }
    }

    private void weather(DataInputStream in, Reply reply) throws IOException
    {
        Loc loc = Loc.read(in);
        int days = in.readByte();
        TownData.Weather w = m_data.weatherAt(loc.m_lat, loc.m_lon);
        if (w == null) {
            reply.error(-12, "No weather for this area");
            return;
        }
        int n = Math.min(days, w.m_days.length);
        DataOutputStream c = reply.chunk(40);
        c.writeByte(n);
        for (int i = 0; i < n; i++) {
            // the app reads tenths of a degree Celsius (WeatherComponent)
            c.writeInt(w.m_days[i][0] * 10);
            c.writeInt(w.m_days[i][1] * 10);
            c.writeInt(w.m_days[i][2] * 10);
            c.writeByte((java.time.LocalDate.now().getDayOfWeek().getValue() + i) % 7);
            c.writeUTF(w.m_icons[i]);
        }
    }

    /** Cell positioning: the town has no cell table, so a fix at the town's centre, 2 km wide. */
    private void cellPosition(DataInputStream in, Reply reply) throws IOException
    {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            in.readInt();
            in.readUTF();
        }
        long lat = 0, lon = 0;
        for (TownData.Node node : m_data.m_nodes.values()) {
            lat += node.m_lat;
            lon += node.m_lon;
        }
        int count = Math.max(1, m_data.m_nodes.size());
        DataOutputStream c = reply.chunk(29);
        c.writeInt((int) (lat / count));
        c.writeInt((int) (lon / count));
        c.writeInt(2000);
        c.writeInt(600);
    }

    // ---- saved locations, reports, sharing ----

    private void remoteImport(DataInputStream in, Reply reply) throws IOException
    {
        int n = in.readByte();
        int[] types = new int[n];
        int[] last = new int[n];
        for (int i = 0; i < n; i++) {
            types[i] = in.readByte();
            last[i] = in.readInt();
        }
        in.skipBytes(5);
        String locId = in.readUTF();
        if (n > 0 && types[0] == 7 && locId.matches("[0-9]+")) {
            // a received share: the location that the SMS id names is the list's new item
            synchronized (m_shared) {
                int id = Integer.parseInt(locId);
                if (id >= 1 && id <= m_shared.size()) {
                    m_remoteLocations.computeIfAbsent(7, k -> new ArrayList<byte[]>()).add(m_shared.get(id - 1));
                }
            }
        }
        DataOutputStream c = reply.chunk(24);
        c.writeByte(n);
        for (int i = 0; i < n; i++) {
            List<byte[]> saved = m_remoteLocations.getOrDefault(types[i], new ArrayList<byte[]>());
            int news = Math.max(0, saved.size() - Math.max(0, last[i]));
            c.writeByte(types[i]);
            c.writeInt(saved.size());
            c.writeShort(0);
            c.writeShort(news);
        }
        for (int i = 0; i < n; i++) {
            List<byte[]> saved = m_remoteLocations.getOrDefault(types[i], new ArrayList<byte[]>());
            for (int j = Math.max(0, last[i]); j < saved.size(); j++) {
                c.write(saved.get(j));
            }
        }
    }

    private void remoteAddress(DataInputStream in, Reply reply) throws IOException
    {
        int type = in.readByte();
        int nDel = in.readByte();
        int nNew = in.readByte();
        int nEdit = in.readByte();
        DataOutputStream c = reply.chunk(25);
        for (int i = 0; i < nDel; i++) {
            in.readLong();
        }
        List<byte[]> saved = m_remoteLocations.computeIfAbsent(type, k -> new ArrayList<byte[]>());
        long[] ids = new long[nNew];
        synchronized (saved) {
            for (int i = 0; i < nNew + nEdit; i++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                Loc.read(in).write(new DataOutputStream(b));
                if (i < nNew) {
                    saved.add(b.toByteArray());
                    ids[i] = saved.size();
                }
            }
            c.writeByte(nNew);
            for (long id : ids) {
                c.writeLong(id);
            }
            c.writeInt(saved.size());
        }
    }

    /** Dynamic reports (DynamicReport.writeNetworkBytes); a road report (type 9) goes to the traffic service. */
    private void reports(DataInputStream in, Reply reply) throws IOException
    {
        in.readLong();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int type = in.readInt();
            in.readInt();
            in.readLong();
            in.readUTF();
            Map<Integer, String> params = new TreeMap<Integer, String>();
            int nParams = in.readInt();
            for (int j = 0; j < nParams; j++) {
                params.put(in.readInt(), in.readUTF());
            }
            System.out.println("stand-in report " + type + ": " + params);
            m_reports.computeIfAbsent(type, t -> new CopyOnWriteArrayList<Map<Integer, String>>()).add(params);
            if (type == 9) {
                m_traffic.roadReport(params);
            }
        }
        reply.chunk(36).writeInt(Math.max(n, 0));
    }

    private void shareLocation(DataInputStream in, Reply reply) throws IOException
    {
        Loc loc = Loc.read(in);
        String sms = in.readUTF();
        String where = loc.m_pairs.containsKey("FD") ? loc.m_pairs.get("FD") : String.format(Locale.ROOT, "%.6f,%.6f", loc.m_lat / 1e6, loc.m_lon / 1e6);
        // the sender's own client id and list (CL, RT) stay with the sender: the receiver files the place as received
        loc.m_pairs.remove("CL");
        loc.m_pairs.remove("RT");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        loc.write(new DataOutputStream(b));
        int id;
        synchronized (m_shared) {
            m_shared.add(b.toByteArray());
            id = m_shared.size();
        }
        reply.chunk(37).writeUTF((sms.length() > 0 ? sms + " " + where : where) + " id=" + id);
    }

    // ---- key-value services (29) ----

    private void keyValue(DataInputStream in, Reply reply) throws IOException
    {
        String driver = in.readUTF();
        in.readByte();
        Map<String, String> asked = new LinkedHashMap<String, String>();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            asked.put(in.readUTF(), in.readUTF());
        }
        Map<String, String> strings = new LinkedHashMap<String, String>();
        Map<String, byte[]> buffers = new LinkedHashMap<String, byte[]>();
        Map<String, String[]> lists = new LinkedHashMap<String, String[]>();
        for (String[] kv : m_data.m_keyValues) {
            if (kv[0].equals(driver)) {
                strings.put(kv[1], kv[2]);
            }
        }
        // Facebook ("socialnet") and Twitter: SocialNetworks
        if (!m_social.answer(driver, asked, reply.m_session, strings, buffers, lists) && !strings.containsKey("response_type")) {
            strings.put("response_type", "0");
        }
        if ("mapa_adv".equals(driver)) {
            strings.putAll(m_vouchers.redeem(asked));
        }
        DataOutputStream c = reply.chunk(29);
        c.writeShort(strings.size());
        for (Map.Entry<String, String> e : strings.entrySet()) {
            c.writeUTF(e.getKey());
            c.writeUTF(e.getValue());
        }
        c.writeShort(buffers.size());
        for (Map.Entry<String, byte[]> e : buffers.entrySet()) {
            c.writeUTF(e.getKey());
            c.writeInt(e.getValue().length);
            c.write(e.getValue());
        }
        c.writeShort(lists.size());
        for (Map.Entry<String, String[]> e : lists.entrySet()) {
            c.writeUTF(e.getKey());
            c.writeInt(e.getValue().length);
            for (String s : e.getValue()) {
                c.writeUTF(s);
            }
        }
    }

    // ---- routes (4, 14) ----

    private void route(DataInputStream in, Reply reply) throws IOException
    {
        String navId = in.readUTF();
        in.readByte();
        int reqType = in.readByte();
        int routeId = in.readByte();
        if (reqType != 0) {
            m_traffic.fetch(navId, reqType, routeId, reply);
            return;
        }
        Loc origin = Loc.read(in);
        Loc dest = Loc.read(in);
        in.readInt();
        boolean shortest = in.readByte() == 1;
        in.readInt();
        in.readInt();
        in.readInt();
        int nAvoids = in.readShort();
        for (int i = 0; i < nAvoids; i++) {
            in.readByte();
            in.readShort();
            in.readBoolean();
        }
        int flags = in.readByte();
        boolean speedCams = (flags & 1) != 0;
        int trafficStatus = in.readByte();
        in.readByte();
        in.readByte();
        in.readByte();
        boolean pedestrian = in.readByte() == 2;
        in.readByte();
        in.readByte();
        List<Integer> cameraTypes = new ArrayList<Integer>();
        int nTypes = in.readByte();
        for (int i = 0; i < nTypes; i++) {
            cameraTypes.add(in.readByte() & 0xFF);
        }
        TownData.Node a = m_data.nearestNode(origin.m_lat, origin.m_lon);
        TownData.Node b = m_data.nearestNode(dest.m_lat, dest.m_lon);
        if (a == null || b == null) {
            reply.error(-41, "No roads in the stand-in data");
            return;
        }
        if (a == b && TownData.distance(origin.m_lat, origin.m_lon, dest.m_lat, dest.m_lon) > 40) {
            // two points more than 40 m apart at one junction: the route starts at the other end of the origin's street
            TownData.Edge e = m_data.m_edges.get((int) m_data.nearestStreetPoint(origin.m_lat, origin.m_lon)[0]);
            a = e.m_from != b ? e.m_from : e.m_to;
        }
        m_traffic.newRoute(navId, a, b, shortest, pedestrian, trafficStatus, speedCams ? cameraTypes : null, (flags & 8) != 0, reply);
    }

    // ---- wire helpers ----

    /** The chunks of one reply. */
    static class Reply
    {
        String m_session = "-1";
        private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
        private ByteArrayOutputStream m_chunk;
        private int m_chunkType;
        private boolean m_error;

        /** Starts a chunk; its data is what is written to the returned stream. */
        DataOutputStream chunk(int type) throws IOException
        {
            flush();
            m_chunkType = type;
            m_chunk = new ByteArrayOutputStream();
            return new DataOutputStream(m_chunk);
        }

        /** An error chunk ends the reply: byte code, UTF message. */
        void error(int code, String message) throws IOException
        {
            System.out.println("stand-in error chunk " + code + ": " + message);
            m_chunk = null;
            DataOutputStream c = chunk(0);
            c.writeByte(code);
            c.writeUTF(message);
            flush();
            m_error = true;
        }

        private void flush()
        {
            if (m_chunk != null) {
                byte[] data = m_chunk.toByteArray();
                m_out.write(0);
                m_out.write(m_chunkType);
                writeInt(m_out, data.length);
                m_out.write(data, 0, data.length);
                m_chunk = null;
            }
        }

        byte[] toBytes() throws IOException
        {
            if (!m_error) {
                flush();
                m_out.write(new byte[] {0, 1, 0, 0, 0, 0});
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(all);
            d.writeByte(6);
            d.writeUTF(m_session);
            d.write(m_out.toByteArray());
            return all.toByteArray();
        }

        private static void writeInt(ByteArrayOutputStream o, int v)
        {
            o.write(v >>> 24);
            o.write(v >>> 16);
            o.write(v >>> 8);
            o.write(v);
        }
    }

    /** A Location as the app writes it (bradavik/common/location/Location.write). */
    static class Loc
    {
        int m_type = 1;
        int m_lat;
        int m_lon;
        int m_top, m_bottom, m_left, m_right;
        /** The map position (mixels) of a location the app sent, echoed with its PP pair; 0 for the town's places. */
        int m_x, m_y;
        Map<String, String> m_pairs = new LinkedHashMap<String, String>();

        Loc(int lat, int lon)
        {
            m_lat = lat;
            m_lon = lon;
            m_top = lat;
            m_bottom = lat;
            m_left = lon;
            m_right = lon;
        }

        static Loc read(DataInputStream in) throws IOException
        {
            in.readByte();
            int type = in.readByte();
            Loc l = new Loc(in.readInt(), in.readInt());
            l.m_type = type;
            l.m_x = in.readInt();
            l.m_y = in.readInt();
            l.m_top = in.readInt();
            l.m_bottom = in.readInt();
            l.m_left = in.readInt();
            l.m_right = in.readInt();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                l.m_pairs.put(in.readUTF(), in.readUTF());
            }
            return l;
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeByte(10);
            out.writeByte(m_type);
            out.writeInt(m_lat);
            out.writeInt(m_lon);
            // mixels of the town's places are left to the client (no "PP" pair)
            out.writeInt(m_x);
            out.writeInt(m_y);
            out.writeInt(m_top);
            out.writeInt(m_bottom);
            out.writeInt(m_left);
            out.writeInt(m_right);
            if (m_x == 0 && m_y == 0) {
                m_pairs.remove("PP");
            }
            out.writeInt(m_pairs.size());
            for (Map.Entry<String, String> e : m_pairs.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
        }
    }
}
