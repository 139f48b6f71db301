package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (see StandInServer): map tiles (request type 18) drawn from the
 * town's roads and places, in the byte form of bradavik/common/tile/TileData: chunk 30 holds the
 * tile images (PNG; layer 1 base map, layer 2 traffic lines), chunk 7 the places of a tile,
 * chunk 17 its traffic events, chunk 51 its generic layer objects (layer 1: the road reports
 * drivers sent, as UGC locations of the layer's subtype 1 << (incident type - 1)).
 * A tile (x, y, zoom) covers TILE_SZ_PIX pixels of 2^zoom "mixels" each, from mixel
 * (x, y) * (TILE_SZ_PIX << zoom); mixels are the Mercator units of
 * bradavik/common/util/GeomUtils (world 2^25 wide, origin at 2^24, y growing southward).
 */
class TileWriter
{
    private static final int POI_MASK = 0x10000;
    private static final int TRAFFIC_MASK = 0x20000;

    static int[] mixels(int lat, int lon)
    {
        double w = 1 << 25;
        double x = (lon / 1e6 + 180.0) * w / 360.0;
        double phi = Math.toRadians(lat / 1e6);
        double y = (1 << 24) - Math.log(Math.tan(Math.PI / 4 + phi / 2)) * w / (2 * Math.PI);
        return new int[] {(int) Math.round(x), (int) Math.round(y)};
    }

    /** Answers a tile request; tilePx is the tile size the app gave at login. */
    static void answer(TownData data, List<int[]> reports, int tilePx, DataInputStream in, StandInServer.Reply reply) throws IOException
    {
        int n = in.readInt();
        int[][] tiles = new int[n][];
        List<int[]> layers = new ArrayList<int[]>();
        int images = 0;
        for (int i = 0; i < n; i++) {
            tiles[i] = new int[] {in.readInt(), in.readInt(), in.readShort(), in.readInt()};
            in.readInt();
            int nLayers = in.readInt();
            for (int j = 0; j < nLayers; j++) {
                layers.add(new int[] {i, in.readInt()});
                in.readInt();
            }
            if ((tiles[i][3] & 3) != 0) {
                images++;
            }
        }
        if (images > 0) {
            DataOutputStream c = reply.chunk(30);
            c.writeInt(images);
            for (int[] t : tiles) {
                if ((t[3] & 3) == 0) {
                    continue;
                }
                Tile tile = new Tile(data, t, tilePx);
                c.writeInt(2);
                c.writeInt(t[0]);
                c.writeInt(t[1]);
                c.writeShort(t[2]);
                c.writeUTF(tile.m_country);
                c.writeInt(1);
                c.writeInt(1);
                List<byte[]> pngs = new ArrayList<byte[]>();
                List<Integer> masks = new ArrayList<Integer>();
                for (int mask = 1; mask <= 2; mask <<= 1) {
                    byte[] png = (t[3] & mask) != 0 ? tile.draw(mask == 2) : null;
                    if (png != null) {
                        pngs.add(png);
                        masks.add(mask);
                    }
                }
                c.writeInt(pngs.size());
                for (int k = 0; k < pngs.size(); k++) {
                    c.writeInt(masks.get(k));
                    c.writeInt(pngs.get(k).length);
                    c.write(pngs.get(k));
                }
            }
        }
        for (int[] t : tiles) {
            Tile tile = new Tile(data, t, tilePx);
            if ((t[3] & POI_MASK) != 0) {
                List<TownData.Place> places = new ArrayList<TownData.Place>();
                for (TownData.Place p : data.m_places) {
                    if (tile.contains(mixels(p.m_lat, p.m_lon), 0)) {
                        places.add(p);
                    }
                }
                DataOutputStream c = reply.chunk(7);
                c.writeInt(places.size());
                writeId(c, t);
                for (TownData.Place p : places) {
                    StandInServer.Loc loc = new StandInServer.Loc(p.m_lat, p.m_lon);
                    loc.m_pairs.put("N", p.m_name);
                    loc.m_pairs.put("FD", p.m_name + ", " + p.m_address);
                    loc.m_pairs.put("PN", p.m_phone);
                    loc.m_pairs.put("RS", "1");
                    // the details ask for the rest (e-mail, web page, weather page: request 28)
                    loc.m_pairs.put("MINF", "true");
                    loc.write(c);
                }
            }
            if ((t[3] & TRAFFIC_MASK) != 0) {
                List<TownData.Traffic> events = new ArrayList<TownData.Traffic>();
                for (TownData.Traffic ev : data.m_traffic) {
                    if (tile.contains(middle(ev.m_edge), 0)) {
                        events.add(ev);
                    }
                }
                DataOutputStream c = reply.chunk(17);
                c.writeInt(events.size());
                writeId(c, t);
                c.writeByte(0);
                c.writeInt(0);
                for (TownData.Traffic ev : events) {
                    int[] m = middle(ev.m_edge);
                    c.writeByte(ev.m_type);
                    c.writeUTF(ev.m_text);
                    c.writeInt(m[0]);
                    c.writeInt(m[1]);
                }
            }
        }
        for (int[] layer : layers) {
            DataOutputStream c = reply.chunk(51);
            c.writeInt(layer[1]);
            int[] t = tiles[layer[0]];
            c.writeInt(t[0]);
            c.writeInt(t[1]);
            c.writeShort(t[2]);
            Tile tile = new Tile(data, t, tilePx);
            List<StandInServer.Loc> objects = new ArrayList<StandInServer.Loc>();
            for (int[] r : layer[1] == 1 ? reports : new ArrayList<int[]>()) {
                if (tile.contains(mixels(r[1], r[2]), 0)) {
                    StandInServer.Loc loc = new StandInServer.Loc(r[1], r[2]);
                    loc.m_type = 21;
                    loc.m_pairs.put("ST", String.valueOf(1 << (r[0] - 1)));
                    loc.m_pairs.put("RS", "1");
                    objects.add(loc);
                }
            }
            c.writeInt(objects.size());
            for (StandInServer.Loc loc : objects) {
                loc.write(c);
            }
        }
    }

    private static void writeId(DataOutputStream c, int[] t) throws IOException
    {
        c.writeInt(t[0]);
        c.writeInt(t[1]);
        c.writeShort(t[2]);
    }

    private static int[] middle(TownData.Edge e)
    {
        return mixels((e.m_from.m_lat + e.m_to.m_lat) / 2, (e.m_from.m_lon + e.m_to.m_lon) / 2);
    }

    /** One tile's area and its drawing. */
    private static class Tile
    {
        private final TownData m_data;
        private final int m_px;
        private final int m_zoom;
        private final long m_x0;
        private final long m_y0;
        private final long m_size;
        /** The country it lies in: its nearest place's among those it holds, else the town's where it meets a street. */
        final String m_country;

        Tile(TownData data, int[] t, int px)
        {
            m_data = data;
            m_px = px;
            m_zoom = t[2];
            m_size = (long) px << m_zoom;
            m_x0 = t[0] * m_size;
            m_y0 = t[1] * m_size;
            boolean touches = false;
            for (TownData.Edge e : data.m_edges) {
                touches |= crosses(e);
            }
            String country = touches ? data.m_country : "";
            long nearest = Long.MAX_VALUE;
            for (TownData.Place p : data.m_places) {
                int[] m = mixels(p.m_lat, p.m_lon);
                long dx = m[0] - m_x0 - m_size / 2;
                long dy = m[1] - m_y0 - m_size / 2;
                if (contains(m, 16L << m_zoom) && dx * dx + dy * dy < nearest) {
                    nearest = dx * dx + dy * dy;
                    country = p.m_country;
                }
            }
            m_country = country;
        }

        boolean contains(int[] m, long margin)
        {
            return m[0] >= m_x0 - margin && m[0] < m_x0 + m_size + margin && m[1] >= m_y0 - margin && m[1] < m_y0 + m_size + margin;
        }

        private boolean crosses(TownData.Edge e)
        {
            int[] a = mixels(e.m_from.m_lat, e.m_from.m_lon);
            int[] b = mixels(e.m_to.m_lat, e.m_to.m_lon);
            long margin = 16L << m_zoom;
            return Math.max(a[0], b[0]) >= m_x0 - margin && Math.min(a[0], b[0]) < m_x0 + m_size + margin
                && Math.max(a[1], b[1]) >= m_y0 - margin && Math.min(a[1], b[1]) < m_y0 + m_size + margin;
        }

        private float px(long mixel, long origin)
        {
            return (float) (mixel - origin) / (1L << m_zoom);
        }

        /** The PNG of the base map or of the traffic lines, or null when nothing lies here. */
        byte[] draw(boolean traffic) throws IOException
        {
            List<TownData.Edge> edges = new ArrayList<TownData.Edge>();
            if (traffic) {
                for (TownData.Traffic ev : m_data.m_traffic) {
                    if (crosses(ev.m_edge)) {
                        edges.add(ev.m_edge);
                    }
                }
            } else {
                for (TownData.Edge e : m_data.m_edges) {
                    if (crosses(e)) {
                        edges.add(e);
                    }
                }
            }
            List<TownData.Place> places = new ArrayList<TownData.Place>();
            for (TownData.Place p : traffic ? new ArrayList<TownData.Place>() : m_data.m_places) {
                if (contains(mixels(p.m_lat, p.m_lon), 8L << m_zoom)) {
                    places.add(p);
                }
            }
            if (edges.isEmpty() && places.isEmpty()) {
                return null;
            }
            BufferedImage img = new BufferedImage(m_px, m_px, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!traffic) {
                g.setColor(new Color(0xF2EFE9));
                g.fillRect(0, 0, m_px, m_px);
            }
            for (int pass = traffic ? 1 : 0; pass < 2; pass++) {
                for (TownData.Edge e : edges) {
                    // road width in metres, about one metre a mixel
                    float width = Math.max(2f, (e.m_kmh >= 60 ? 16f : e.m_kmh >= 40 ? 12f : 8f) / (1 << m_zoom));
                    g.setStroke(new BasicStroke(pass == 0 ? width + 2 : width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.setColor(traffic ? new Color(0xD0, 0x30, 0x20, 0xC0) : pass == 0 ? new Color(0xB0A898) : e.m_kmh >= 60 ? new Color(0xFFD070) : Color.WHITE);
                    int[] a = mixels(e.m_from.m_lat, e.m_from.m_lon);
                    int[] b = mixels(e.m_to.m_lat, e.m_to.m_lon);
                    g.drawLine(Math.round(px(a[0], m_x0)), Math.round(px(a[1], m_y0)), Math.round(px(b[0], m_x0)), Math.round(px(b[1], m_y0)));
                }
            }
            for (TownData.Place p : places) {
                int[] m = mixels(p.m_lat, p.m_lon);
                int r = Math.max(2, 5 - m_zoom);
                g.setColor(new Color(0x3070C0));
                g.fillOval(Math.round(px(m[0], m_x0)) - r, Math.round(px(m[1], m_y0)) - r, 2 * r, 2 * r);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
    }
}
