/*
 * Query and result holder for area searches. The caller sets a rectangle and a search type plus
 * fill flags, which empties earlier results, and a repository's findSegments or findPois then
 * fills m_obj with object ids and m_flags with matching flag words. searchSeg expects
 * m_obj[0..m_objCount) sorted in ascending order. In each flag word the low 4 bits hold the style
 * type, and bit 0x1000000 excludes the entry from findSeg and getFirstSeg.
 */
package bradavik.common.repository;

public abstract class AClipData {

    public int m_x1;
    public int m_y1;
    public int m_x2;
    public int m_y2;

    public int m_searchType;
    public int m_fillFlags;
    
    public int m_objCount;
    
    /**
     * Both arrays start at 100 entries and are public, so a filler may replace them.
     */
    public int m_obj[] = new int[100];
    public int m_flags[] = new int[100];
    
    public void setClipLimits(int x1, int y1, int x2, int y2) {
        this.m_x1 = x1;
        this.m_y1 = y1;
        this.m_x2 = x2;
        this.m_y2 = y2;
    }
    
    public void setParameters(int type, int fillFlags) {
        m_searchType = type;
        m_fillFlags = fillFlags;
        clearResults();
    }

    /**
     * Only the count is reset; arrays longer than 100 are swapped for 50-entry ones (100 >> 1).
     */
    public void clearResults() {
        m_objCount = 0;
        if (m_obj.length > 100) {
            m_obj = new int[100 >> 1];
            m_flags = new int[100 >> 1];
        }
    }

    /**
     * Valid when the rectangle is not inverted (equal edges pass) and a search type is set.
     */
    public boolean queryValid() {
    	return (m_x1 <= m_x2) && (m_y1 <= m_y2) && (m_searchType != 0);
    }
    
    // binary search over the sorted object ids; returns the index or -1
    public final int searchSeg(int rid) {
        int l, r, m = -1;
        int storeRid;
        boolean found = false;
        int ret = -1;

        // Id 0 is never found, and a negative id is looked up by its magnitude, so -42 finds 42.
        if (rid != 0) {
            if (rid < 0) {
                rid = -rid;
            }
            l = 0;
            r = m_objCount;

            // Half-open range [l, r). Ids {3, 7, 9} and rid 9: m=1 sees 7, so l=2; m=2 matches and
            // 2 is returned.
            while (!found && (r > l)) {
                storeRid = m_obj[(m = (l + r) >> 1)];
                if (rid < storeRid) {
                    r = m;
                } else if (rid > storeRid) {
                    l = m + 1;
                } else {
                    found = true;
                }
            }

            if (found) {
                ret = m;
            }
        }
        return ret;

    }

    /**
     * A hit is turned into -1 when the exclusion bit is set or the style type differs.
     */
    public final int findSeg(int rid, int type) {
        int i;
        if ((i = searchSeg(rid)) >= 0)
        {
            if ((m_flags[i] & 0x1000000) != 0 || ((m_flags[i] & 0xf) != type))
            {
                i = -1;
            }
        }
        return i;
    }

    
    /**
     * Linear scan that returns the first index at or after beginIdx with a matching style and no
     * exclusion bit, or -1.
     */
    public final int getFirstSeg(int beginIdx, int type) {

        int ret = -1;
        for (int i = beginIdx; i < m_objCount; i++) 
        {
            int styleType = ((m_flags[i] & 0xf));
            if ((styleType == type)  && (!testFlags(i, 0x1000000))) 
            {
                ret = i;
                break;
            }
        }

        return ret;
    }
    
    /**
     * Indices outside [0, m_objCount) are ignored.
     */
    public final void addFlags(int idx, int flags) {
        if (idx >= 0 && idx < m_objCount) {
            m_flags[idx] |= flags;
        }
    }
    
    /**
     * True when any of the given bits is set; out-of-range indices give false.
     */
    public final boolean testFlags(int idx, int flags) {
        boolean ret = false;

        if (idx >= 0 && idx < m_objCount) {
            ret = (flags & m_flags[idx]) != 0;
        }
        return ret;
    }
    
}
