package stubs.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN part of StandInServer: the ads of the data file (records ad), a plain stand-in of an
 * ad server. An ad advertises one of the town's places; a reply about a point within the ad's
 * radius of its place carries it (chunk 41, the app's AdvertiseData) when the login grants ads
 * (permission 0x80). Its images are the files of ads/PLACE/ beside the data file: banner.png (an
 * ad without text shows the banner alone), icon.png (beside the text of an ad with text, and the
 * place's pin on the map) and main.png (on the ad's front store). An ad of an unknown place is
 * left out. The app's reports of an ad (request 23, report type 6) name its type and provider,
 * which the stand-in prints as it takes them (StandInServer.reports).
 */
final class Ads
{
    private Ads()
    {
    }

    /** The first ad near (lat, lon), if any, as a chunk of the reply. */
    static void near(StandInServer server, TownData data, int lat, int lon, StandInServer.Reply reply) throws IOException
    {
        if ((data.m_permissions & 0x80) == 0) {
            return;
        }
        for (String[] ad : data.m_ads) {
            TownData.Place place = null;
            for (TownData.Place p : data.m_places) {
                if (p.m_id.equals(ad[0])) {
                    place = p;
                }
            }
            double metres = place == null ? 0 : TownData.distance(lat, lon, place.m_lat, place.m_lon);
            if (place == null || metres > Integer.parseInt(ad[1])) {
                continue;
            }
            Path dir = data.m_dir.resolve("ads").resolve(place.m_id);
            String text = ad[4];
            DataOutputStream c = reply.chunk(41);
            c.writeInt(Integer.parseInt(ad[3]));    // seconds on screen
            c.writeInt(Integer.parseInt(ad[2]));    // minutes it lives
            c.writeByte(text.isEmpty() ? 0 : 1);    // 0 banner image only, 1 icon and text
            c.writeUTF(text);
            image(c, dir.resolve("icon.png"));
            image(c, dir.resolve("banner.png"));
            c.writeUTF("");                         // instruction under the text
            image(c, dir.resolve("main.png"));
            c.writeByte(0);                         // no voice actions
            c.writeChar('0');
            c.writeByte(0);
            c.writeByte(1);
            StandInServer.Loc loc = new StandInServer.Loc(place.m_lat, place.m_lon);
            server.placePairs(loc, place);
            loc.m_pairs.put("Dist", String.valueOf(Math.round(metres)));
            if (ad.length > 5 && !ad[5].isEmpty()) {
                loc.m_pairs.put("xdt", ad[5]);
            }
            // what the app's advertising reports (request 23, report type 6) name: the ad's type, its
            // provider and the advertised place
            if (ad.length > 7) {
                loc.m_pairs.put("ADT", ad[6]);
                loc.m_pairs.put("PROVIDERID", ad[7]);
                loc.m_pairs.put("PID", place.m_id);
            }
            loc.write(c);
            return;
        }
    }

    /** int size, then the file's bytes (size 0 without the file). */
    private static void image(DataOutputStream c, Path file) throws IOException
    {
        byte[] b = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
        c.writeInt(b.length);
        c.write(b);
    }
}
