package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the voucher part of the app's backend server (see StandInServer): the vouchers of
 * the town's places come from the data file's voucherplace records. A voucher search (request 25
 * on the search page "vouchers", the search event naming a category of the app's VouchersWidget)
 * lists the places of that category; each of these items opens the place's voucher template
 * (details pairs and next step 6, LocationDetailsScreen); other searches list them as plain places.
 * A redeem (request 29, driver "mapa_adv", REQUEST_TYPE=REDEEM) is accepted only with the place's
 * redeem code, once per voucher.
 */
public class VoucherService
{
    /** The search page id of the bundled VouchersWidget's categories (VS_CAT_SEARCH_PAGE_ID_n). */
    static final String PAGE = "vouchers";

    /** The voucher of each place: place id, category, offer, serial, from, until, code. */
    private final Map<String, String[]> m_byPlace = new HashMap<String, String[]>();
    private final TownData m_data;
    private final Set<String> m_redeemed = new HashSet<String>();
    private int m_nextReference = 7001;

    public VoucherService(TownData data)
    {
        m_data = data;
        for (String[] v : data.m_voucherPlaces) {
            m_byPlace.put(v[0], v);
        }
    }

    boolean isPage(String pageId)
    {
        return PAGE.equals(pageId);
    }

    /** The places with a voucher of the category that the request's search event names. */
    List<TownData.Place> places(String category)
    {
        List<TownData.Place> found = new ArrayList<TownData.Place>();
        for (TownData.Place p : m_data.m_places) {
            String[] v = m_byPlace.get(p.m_id);
            if (v != null && v[1].equalsIgnoreCase(category)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The next step of a search item: a voucher search's place opens its details (6), any other none (0). */
    int nextStep(String pageId, TownData.Place p)
    {
        return isPage(pageId) && m_byPlace.containsKey(p.m_id) ? 6 : 0;
    }

    /** A voucher search's place: the voucher's details pairs, read by the template "voucher" and the voucher handlers. */
    void pairs(String pageId, StandInServer.Loc loc, TownData.Place p)
    {
        String[] v = m_byPlace.get(p.m_id);
        if (!isPage(pageId) || v == null) {
            return;
        }
        loc.m_pairs.put("xdt", "voucher");
        loc.m_pairs.put("VO", v[2]);
        loc.m_pairs.put("VPI", v[3]);
        loc.m_pairs.put("VSD", v[4]);
        loc.m_pairs.put("VED", v[5]);
        loc.m_pairs.put("UHV", String.valueOf(!m_redeemed.contains(p.m_id)));
        // the redeem request carries these back (RedeemCouponHandler): campaign, shop front, origin, ad type, coupon type
        loc.m_pairs.put("CMPID", p.m_id);
        loc.m_pairs.put("SFID", p.m_id);
        loc.m_pairs.put("EVTORG", PAGE);
        loc.m_pairs.put("ADT", "voucher");
        loc.m_pairs.put("CTYPE", "voucher");
        loc.m_pairs.put("ADV_AUTH_REQUIRED", "true");
    }

    /** A redeem of the voucher CMPID with the code AUTHCODE: RESPONSE_TYPE 0 accepted, else refused. */
    synchronized Map<String, String> redeem(Map<String, String> asked)
    {
        Map<String, String> answer = new HashMap<String, String>();
        String[] v = m_byPlace.get(asked.get("CMPID"));
        String code = asked.containsKey("AUTHCODE") ? asked.get("AUTHCODE").trim() : "";
        if (!"REDEEM".equals(asked.get("REQUEST_TYPE")) || v == null) {
            answer.put("RESPONSE_TYPE", "3");
            answer.put("RESPONSE_CODE", "0");
            answer.put("RESPONSE_MESSAGE", "No such voucher.");
        } else if (m_redeemed.contains(v[0])) {
            answer.put("RESPONSE_TYPE", "2");
            answer.put("RESPONSE_CODE", "0");
            answer.put("RESPONSE_MESSAGE", "This voucher was redeemed already.");
        } else if (!v[6].toUpperCase(Locale.ROOT).equals(code.toUpperCase(Locale.ROOT))) {
            answer.put("RESPONSE_TYPE", "1");
            answer.put("RESPONSE_CODE", "0");
            answer.put("RESPONSE_MESSAGE", "Wrong code \"" + code + "\": ask the shop for its voucher code.");
        } else {
            m_redeemed.add(v[0]);
            int reference = m_nextReference++;
            answer.put("RESPONSE_TYPE", "0");
            answer.put("RESPONSE_CODE", String.valueOf(reference));
            answer.put("RESPONSE_MESSAGE", "Voucher redeemed, reference " + reference + ".");
        }
        return answer;
    }
}
