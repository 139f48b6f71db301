/*
 * A point of interest unpacked from one 64-bit value by parse.
 */
package bradavik.common.repository;

public class VPoi extends VObject {

    public int m_wxLoc;
    public int m_wyLoc;

    public int m_poiCode;

    public void reset() {
        m_wyLoc = 0;
        m_wxLoc = 0;
        m_poiCode = -1;
    }

    /**
     * Bits 24-47 give x, bits 0-23 y and bits 48-63 the code; the short cast sign-extends, so
     * 0xFFFF gives -1.
     */
    public void parse(long aPOI) {
        m_wxLoc = (int) ((aPOI >> 24) & 0xFFFFFF);
        m_wyLoc = (int) ((aPOI) & 0xFFFFFF);

        m_poiCode = (short) ((aPOI >> 48) & 0xFFFF);
    }
}
