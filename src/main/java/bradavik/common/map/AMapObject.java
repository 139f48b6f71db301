/*
 * Base for map objects that carry a byte type code, an optional fallback image and a pixel offset
 * starting at Long.MIN_VALUE; static helpers turn type codes into indices and bit masks.
 */
package bradavik.common.map;

import bradavik.common.DeviceConst;

import com.sun.lwuit.Image;

public abstract class AMapObject {
        
    /**
     * Integer math scales 5 by DPI_FACTOR/100 and adds 1, so the result is at least 1; DPI_FACTOR
     * 100 gives 6.
     */
    public static final int TOLERANCE_PIX = (5 * DeviceConst.DPI_FACTOR / 100) + 1;

    public byte m_type = -1;
    protected Image m_imageFallback = null;

    public long m_pixelOffset = Long.MIN_VALUE;
    
    public AMapObject(byte type) {
        m_type = type;
    }
    
    /**
     * Codes 110, 111, 112 and 114 give 0, 1, 2 and 4; any other code, 113 included, gives -1.
     */
    public static byte getIndexFromType(byte type) {
        int result = -1;
        switch (type) {
            case 110:
                result = 0;
                break;
            case 111:
                result = 1;
                break;
            case 112:
                result = 2;
                break;
            case 114:
                result = 4;
                break;
        }
        return (byte) result;
    }
    
    /**
     * Only 110 and 111 have masks, at bits 16 and 17; every other code returns -1, which has all
     * bits set.
     */
    public static int getMaskFromType(byte type) {
        int result = -1;
        switch (type) {
            case 110:
                result = 1 << 16;
                break;
            case 111:
                result = 1 << 17;
                break;
        }
        return result;
    }
}
