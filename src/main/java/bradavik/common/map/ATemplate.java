/*
 * Drawing settings shared by map templates: road width limit, car icon and arrow sizes, colors and
 * a 3D constant.
 */
package bradavik.common.map;

public abstract class ATemplate {

    public int m_maxRdWidth;

    public int m_carIconWidth;
    public int m_carBorderColor;
    public int m_carFillColor;
    public int m_arrowWidth;
    public int m_arrowHeight;
    public int m_bgColor;
    public int m_ditherColor;
    public boolean m_gammaCorrectBright;

    public int m_minSize;
    
    public short m_v3dConstant;
}
