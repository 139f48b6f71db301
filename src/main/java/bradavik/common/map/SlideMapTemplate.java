/*
 * Extends the shared template with label, maneuver, route and per-road-class styling.
 * resetRoadWidth recomputes every width from DPI_FACTOR and the map's size and aspect ratio. Its
 * per-class values go into m_rdWidth, which must already hold at least six entries because this
 * class never allocates it; the border and fill color arrays are likewise left to the caller to
 * set.
 */
package bradavik.common.map;

import bradavik.common.DeviceConst;

import com.sun.lwuit.Font;

public class SlideMapTemplate extends ATemplate {
    public Font m_labelFont;
    
    public int m_labelColor;
    public int m_labelFrame;
    public int m_labelBack;
    public int m_labelBackAlpha;
    
    public int m_manBorder;
    public int m_manPadding;
    public int m_manFill;
    
    public int m_routeBorder;
    public int m_routeWidth;
    public int m_routeFill;

    public int[] m_rdWidth;
    public int[] m_rdBorderColor;
    public int[] m_rdFillColor;
    
    public int m_scaleZoomOut;
    
    public int m_v3dSkyColor;
    
    /**
     * Two pixels scaled by density; DPI_FACTOR 150 gives 3.
     */
    public static int ARROW_SHIFT_BACK = 2 * DeviceConst.DPI_FACTOR / 100;

    private int _ARROW_WIDTH_; 
    private int _RD_WIDTH_;
    
    /**
     * Base sizes are scaled by DPI_FACTOR/100 and ORed with 1 to make them odd, and then all are
     * shifted by a step picked from the view mode and the map's shape.
     */
    public void resetRoadWidth(final boolean v3dActive, final int mapWidth, final int mapHeight) {
        m_carIconWidth = ((17 * DeviceConst.DPI_FACTOR / 100) | 1);
        m_arrowWidth = (_ARROW_WIDTH_ * DeviceConst.DPI_FACTOR / 100) | 1;
        m_arrowHeight = m_arrowWidth;
        m_maxRdWidth = (_RD_WIDTH_ * DeviceConst.DPI_FACTOR / 100) | 1;
        m_routeWidth = ((_RD_WIDTH_ - 2) * DeviceConst.DPI_FACTOR / 100) | 1;
        int step = 0;
        
        // m_maxRdWidth is odd and so never zero, which rules out division by zero here.
        int relation = (mapWidth / m_maxRdWidth);
        
        // The step grows only when the ratio is 0 or at least 18. Example with an out-of-range
        // ratio: 480x320 fails 480 >= 640 but meets 480 >= 480, so the step is 1. The 2D increment
        // below makes it 2, and at DPI_FACTOR 150 rdIncStep is 3, giving +6.
        if (relation <= 0 || relation >= 18) {
            if (mapWidth >= (mapHeight << 1)) {
                step = 2;
                
            } else if (mapWidth >= ((3 * mapHeight) >> 1)) {
                step = 1;
            }
            
        } else if (v3dActive) {
                step = -1;
        }
        
        // 2D view gets one unit more than 3D for the same map shape.
        if (!v3dActive) {
            ++step;
        }
        
        // Slots 0-1 take the road width, slots 2-3 the route width, slot 4 a narrower width and
        // slot 5 a fixed 2 pixels scaled.
        m_rdWidth[0] = m_maxRdWidth;
        m_rdWidth[1] = m_maxRdWidth;
        m_rdWidth[2] = m_routeWidth;
        m_rdWidth[3] = m_routeWidth;

    	m_rdWidth[4] = ((_RD_WIDTH_ - 6) * DeviceConst.DPI_FACTOR / 100)     | 1;
        m_rdWidth[5] = (2 * DeviceConst.DPI_FACTOR / 100);

        if (step != 0) {
            int rdIncStep = 2;
            
            if (DeviceConst.DPI_FACTOR > 100) {
                rdIncStep = (rdIncStep * DeviceConst.DPI_FACTOR) / 100;
            }
            
            step *= rdIncStep;
            
            m_carIconWidth += step;
            m_arrowWidth += step;
            // On shrinking, the arrow width and car icon lose one extra rdIncStep, while the arrow
            // height loses only one.
            if (step < 0) {
                m_arrowWidth -= rdIncStep;
                m_carIconWidth -= rdIncStep;
            }
            m_arrowHeight += step;
            m_maxRdWidth += step;
            m_routeWidth += step;
            for (int i = 0; i < 6; ++i) {
                m_rdWidth[i] += step;
                // Clamped so that no class ends up narrower than rdIncStep.
                if (m_rdWidth[i] < rdIncStep) {
                    m_rdWidth[i] = rdIncStep;
                }
            }
        }
        
        // Recomputed from slot 3 after the step, which replaces the adjustment above; slot 3 = 9
        // at DPI_FACTOR 100 gives 5.
        m_routeWidth = m_rdWidth[3] - (4 * DeviceConst.DPI_FACTOR / 100);
    }
}
