package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Part of the stand-in server (see StandInServer): what a search request (type 25,
 * inca/app/protocol/search/SearchRequest) asks of the town's places. The reference point is
 * the phone's position the request carries, or the centre of its map box when the phone has no
 * fix or the box does not show it, else none (the whole town); a category comes as the SEARCH_CATEGORY pair of the place item of its search event (the
 * category widgets' properties), around the place that item names when it names one (its ID pair).
 */
class SearchQuery
{
    int m_lat;
    int m_lon;
    String m_category;
    /** The search event's text (a voucher search's category). */
    String m_event = "";

    /** Reads the request from after its row count up to its search event. */
    SearchQuery(DataInputStream in, int lat, int lon, int[] box, List<TownData.Place> places) throws IOException
    {
        // neither a fix nor a map box (a search from the home screen): no reference, Integer.MIN_VALUE;
        // a map box that does not show the fix (the map moved away): the area shown
        boolean fix = lat != Integer.MIN_VALUE && (box[0] == Integer.MIN_VALUE || lat >= box[0] && lat <= box[1] && lon >= box[2] && lon <= box[3]);
        m_lat = fix || box[0] == Integer.MIN_VALUE ? lat : (box[0] + box[1]) / 2;
        m_lon = fix || box[0] == Integer.MIN_VALUE ? lon : (box[2] + box[3]) / 2;
        in.skipBytes(in.readInt());
        for (int n = in.readInt(); n > 0; n--) {
            in.readUTF();
            in.readUTF();
        }
        if (in.readBoolean()) {
            in.readByte();
            m_event = in.readUTF();
            StandInServer.Loc item = in.readBoolean() ? readItem(in) : null;
            m_category = item != null ? item.m_pairs.get("SEARCH_CATEGORY") : null;
            // a category search around a place (its details' button): the place its item names
            for (TownData.Place p : places) {
                if (item != null && p.m_id.equals(item.m_pairs.get("ID"))) {
                    m_lat = p.m_lat;
                    m_lon = p.m_lon;
                }
            }
        }
    }

    /** The place of a search item (SearchItem.write), or null for an item of another type. */
    private static StandInServer.Loc readItem(DataInputStream in) throws IOException
    {
        int type = in.readByte();
        in.readUTF();
        in.readUTF();
        in.readByte();
        for (int n = in.readInt(); n > 0; n--) {
            in.readByte();
            int key = in.readByte();
            in.readUTF();
            in.readUTF();
            if (key == 13) {
                readItem(in);
            } else if (key == 14 || key == 6) {
                in.readUTF();
            }
        }
        in.readUTF();
        return type == 0 ? StandInServer.Loc.read(in) : null;
    }
}
