package stubs.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the social networks behind the backend's key-value service (request 29), part of
 * the stand-in server; not Twitter or Facebook. The accounts are the social records of the data
 * file, the tweets its tweet records and those posted while it runs (kept in memory); who is signed
 * in is kept per app session.
 * <ul>
 * <li>Twitter (driver "twitter"), by request_type: 9 the sign-in state, 5 sign in (user and
 * password checked), 6 sign out, 0 tweet, 1 the tweets near a point.</li>
 * <li>Facebook (driver "socialnet", service_request_type "facebook"), by request_type: 0 the
 * sign-in state, 1 sign out, 2 post, 3 check in at a place. Its sign-in is a page of the
 * stand-in's web/ folder: the login address handed out names the app's session, and opening it
 * (GET) signs that session in with the data file's Facebook account. Posts and check-ins are
 * printed, as the app shows nothing of them, and so are the sign-outs of both networks.</li>
 * <li>Search pages (request 25 with the page id a carousel widget names): "tweets" and
 * "facebook_places", the tweets and the town's places near the point.</li>
 * </ul>
 */
public class SocialNetworks
{
    /** Metres around a point for the tweets and places near it. */
    private static final int NEAR_M = 2000;

    private final TownData m_data;
    private final StandInServer m_server;
    /** The signed-in account ({network, user, password, name}) by session and network. */
    private final Map<String, String[]> m_signedIn = new HashMap<String, String[]>();
    /** Tweets: {user, lat, lon, time posted in ms, text}, oldest first. */
    private final List<String[]> m_tweets = new ArrayList<String[]>();

    public SocialNetworks(TownData data, StandInServer server)
    {
        m_data = data;
        m_server = server;
        for (String[] t : data.m_tweets) {
            long posted = System.currentTimeMillis() - Long.parseLong(t[3]) * 60000;
            m_tweets.add(new String[] {t[0], t[1], t[2], String.valueOf(posted), t[4]});
        }
    }

    /**
     * Answers a key-value request of a social driver into the reply's string, buffer and list
     * parameters; false for any other driver.
     */
    public synchronized boolean answer(String driver, Map<String, String> asked, String session,
        Map<String, String> strings, Map<String, byte[]> buffers, Map<String, String[]> lists) throws IOException
    {
        String type = asked.getOrDefault("request_type", "");
        if ("twitter".equals(driver)) {
            twitter(type, asked, session, strings, buffers, lists);
        } else if ("socialnet".equals(driver) && "facebook".equals(asked.get("service_request_type"))) {
            facebook(type, asked, session, strings, buffers);
        } else if ("socialnet".equals(driver)) {
            // the networks' states
            boolean facebook = m_signedIn.containsKey(session + "/facebook");
            strings.put("response_type", "2");
            lists.put("socialnets", new String[] {"facebook", String.valueOf(facebook),
                "twitter", String.valueOf(m_signedIn.containsKey(session + "/twitter"))});
            facebookState(facebook, session, strings, buffers);
        } else {
            return false;
        }
        return true;
    }

    private void twitter(String type, Map<String, String> asked, String session,
        Map<String, String> strings, Map<String, byte[]> buffers, Map<String, String[]> lists) throws IOException
    {
        String[] user = m_signedIn.get(session + "/twitter");
        switch (type) {
        case "9":
            strings.put("response_type", user != null ? "10" : "11");
            break;
        case "5":
            user = account("twitter", asked.getOrDefault("user", ""));
            if (user == null || !user[2].equals(asked.get("pass"))) {
                error(strings, "3", "error_message", 18);
                return;
            }
            m_signedIn.put(session + "/twitter", user);
            strings.put("response_type", "7");
            break;
        case "6":
            if (m_signedIn.remove(session + "/twitter") != null) {
                System.out.println("stand-in twitter: " + user[1] + " signed out");
            }
            strings.put("response_type", "11");
            return;
        case "0": {
            String text = asked.getOrDefault("status", "").trim();
            if (user == null) {
                error(strings, "3", "error_message", 27);
                return;
            }
            if (text.length() > 140) {
                error(strings, "3", "error_message", 26);
                return;
            }
            for (String[] t : m_tweets) {
                if (t[0].equals(user[1]) && t[4].equals(text)) {
                    error(strings, "3", "error_message", 28);
                    return;
                }
            }
            // the app sends its place only when the account shares it (geo_enabled)
            m_tweets.add(new String[] {user[1], asked.getOrDefault("lat", ""), asked.getOrDefault("long", ""),
                String.valueOf(System.currentTimeMillis()), text});
            strings.put("response_type", "2");
            return;
        }
        case "1": {
            List<String> list = new ArrayList<String>();
            for (String[] t : near(parse(asked.get("lat")), parse(asked.get("long")))) {
                list.add(t[0]);
                list.add(t[4]);
                list.add(Math.max(0, (System.currentTimeMillis() - Long.parseLong(t[3])) / 60000) + "#2");
                list.add(m_server.address() + "avatar.png");
            }
            strings.put("response_type", "4");
            lists.put("tweet_list", list.toArray(new String[0]));
            return;
        }
        default:
            error(strings, "3", "error_message", 22);
            return;
        }
        if (user != null) {
            strings.put("geo_enabled", "true");
            buffers.put("user_image", avatar());
        }
    }

    private void facebook(String type, Map<String, String> asked, String session,
        Map<String, String> strings, Map<String, byte[]> buffers) throws IOException
    {
        String[] user = m_signedIn.get(session + "/facebook");
        if ("1".equals(type)) {
            if (m_signedIn.remove(session + "/facebook") != null) {
                System.out.println("stand-in facebook: " + user[3] + " signed out");
            }
            user = null;
        }
        if (user == null || "0".equals(type) || "1".equals(type)) {
            // the state; a post or check-in without a sign-in asks for one
            strings.put("response_type", user == null && !"0".equals(type) ? "1" : "0");
            facebookState(user != null, session, strings, buffers);
            return;
        }
        String where = asked.getOrDefault("address", asked.get("lat") + "," + asked.get("long"));
        if ("3".equals(type)) {
            TownData.Place place = null;
            for (TownData.Place p : m_data.m_places) {
                if (p.m_id.equals(asked.get("FB_PID"))) {
                    place = p;
                }
            }
            if (place == null) {
                error(strings, "2", "error_code", 22);
                return;
            }
            where = place.m_name;
        } else if (!"2".equals(type) || asked.getOrDefault("message", "").trim().isEmpty()) {
            error(strings, "2", "error_code", 22);
            return;
        }
        System.out.println("stand-in facebook: " + user[3] + ("3".equals(type) ? " checked in at " : " posted at ")
            + where + ": " + asked.getOrDefault("message", ""));
        strings.put("response_type", "3");
    }

    /** Signed in: the profile image; else the login address, naming the session. */
    private void facebookState(boolean signedIn, String session, Map<String, String> strings, Map<String, byte[]> buffers)
        throws IOException
    {
        if (signedIn) {
            buffers.put("facebook_profile_image", avatar());
        } else {
            strings.put("login_url", m_server.address() + "facebook_login.html?session=" + session);
        }
    }

    /**
     * A GET of the stand-in: the Facebook login page signs in the session its address names
     * (the app adds "-user" to the address, so the session is the digits).
     */
    public synchronized void opened(String target)
    {
        String session = target.replaceFirst("^/*facebook_login\\.html\\?session=([0-9]+).*$", "$1");
        String[] account = account("facebook", null);
        if (!session.equals(target) && account != null) {
            m_signedIn.put(session + "/facebook", account);
        }
    }

    /**
     * A search page near the point into the reply (chunk 38, as StandInServer.search writes one);
     * false for a page id that is not a social network's.
     */
    public synchronized boolean searchPage(String pageId, int lat, int lon, StandInServer.Reply reply) throws IOException
    {
        List<StandInServer.Loc> items = new ArrayList<StandInServer.Loc>();
        if ("tweets".equals(pageId)) {
            for (String[] t : near(lat, lon)) {
                StandInServer.Loc loc = new StandInServer.Loc(parse(t[1]), parse(t[2]));
                loc.m_type = 22;
                loc.m_pairs.put("N", t[0]);
                loc.m_pairs.put("FD", t[4]);
                double[] street = m_data.nearestStreetPoint(loc.m_lat, loc.m_lon);
                loc.m_pairs.put("AA", street == null ? m_data.m_townName
                    : m_data.m_edges.get((int) street[0]).m_name + ", " + m_data.m_townName);
                loc.m_pairs.put("PROVIDERID", "50");
                loc.m_pairs.put("from_user", t[0]);
                loc.m_pairs.put("created_at", Math.max(0, (System.currentTimeMillis() - Long.parseLong(t[3])) / 60000) + "#2");
                loc.m_pairs.put("ICN_URL", m_server.address() + "avatar.png");
                // the details screen of a tweet: template tweet.bin
                loc.m_pairs.put("xdt", "tweet");
                items.add(loc);
            }
        } else if ("facebook_places".equals(pageId)) {
            for (TownData.Place p : m_data.search("", null, lat, lon)) {
                if (TownData.distance(lat, lon, p.m_lat, p.m_lon) <= NEAR_M) {
                    StandInServer.Loc loc = new StandInServer.Loc(p.m_lat, p.m_lon);
                    loc.m_type = 22;
                    loc.m_pairs.put("N", p.m_name);
                    loc.m_pairs.put("FD", p.m_name + ", " + p.m_address);
                    loc.m_pairs.put("FB_PID", p.m_id);
                    items.add(loc);
                }
            }
        } else {
            return false;
        }
        // the page's fields, its one group and section (in the order StandInServer.search writes them), its items
        DataOutputStream c = reply.chunk(38);
        Object[] fields = {(byte) 0, pageId, "", items.isEmpty() ? "No results" : "Results", "", true, "", "", "", "", "", "",
            false, true, 1, pageId, "", (byte) 0, m_data.m_townName, "", 0, "", 0, 1, pageId, 0, "", 0, items.size()};
        for (Object f : fields) {
            if (f instanceof String) {
                c.writeUTF((String) f);
            } else if (f instanceof Boolean) {
                c.writeBoolean((Boolean) f);
            } else if (f instanceof Byte) {
                c.writeByte((Byte) f);
            } else {
                c.writeInt((Integer) f);
            }
        }
        for (StandInServer.Loc loc : items) {
            c.writeByte(0);
            c.writeUTF(loc.m_pairs.getOrDefault("FB_PID", ""));
            c.writeUTF("");
            c.writeByte(0);
            c.writeInt(0);
            c.writeUTF("");
            loc.write(c);
        }
        // group template, page menu actions, extra parameters, view state, server items
        c.writeUTF("");
        for (int i = 0; i < 4; i++) {
            c.writeInt(0);
        }
        return true;
    }

    /** Tweets with a place within NEAR_M of the point, newest first. */
    private List<String[]> near(int lat, int lon)
    {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] t : m_tweets) {
            if (!t[1].isEmpty() && !t[2].isEmpty() && TownData.distance(lat, lon, parse(t[1]), parse(t[2])) <= NEAR_M) {
                found.add(t);
            }
        }
        found.sort((x, y) -> Long.compare(Long.parseLong(y[3]), Long.parseLong(x[3])));
        return found;
    }

    /** The data file's account of a network by user name (any case), or its first one for null. */
    private String[] account(String network, String user)
    {
        for (String[] a : m_data.m_socialAccounts) {
            if (a[0].equals(network) && (user == null || a[1].toLowerCase(Locale.ROOT).equals(user.trim().toLowerCase(Locale.ROOT)))) {
                return a;
            }
        }
        return null;
    }

    private static void error(Map<String, String> strings, String responseType, String key, int code)
    {
        strings.put("response_type", responseType);
        strings.put(key, String.valueOf(code));
        strings.put("error_code", String.valueOf(code));
    }

    private static int parse(String microdegrees)
    {
        return microdegrees == null || microdegrees.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(microdegrees);
    }

    private byte[] avatar() throws IOException
    {
        return Files.readAllBytes(m_data.m_dir.resolve("web").resolve("avatar.png"));
    }
}
