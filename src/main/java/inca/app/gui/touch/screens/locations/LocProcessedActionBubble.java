/*
 * Base for a bubble on the location processed action screen that holds a location and derives its
 * width and position from portrait and landscape margins. The margins are read from the theme
 * under the given UIID. initBubble stores the app and screen and computes the width from the
 * display size. setXpos and setYpos only record m_x and m_y, which the screen applies to the
 * bubble when it lays out the bubble layer.
 */
package inca.app.gui.touch.screens.locations;

import bradavik.common.location.Location;

import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;

import inca.app.Polaris;

public abstract class LocProcessedActionBubble extends Container
{
    /**
     * Bubble width: the display width minus the side margin on both sides.
     */
    public int m_w;
    public int m_x;
    public int m_y;
    protected int P_Xmargin;
    protected int L_Xmargin;
    protected int P_Ymargin;
    protected int L_Ymargin;
    protected boolean m_isLandscape;
    
    protected Location m_loc;
    protected LocationProcessedActionScreen m_screen;
    protected Polaris m_app;
    
    public LocProcessedActionBubble(Location loc, String UIId)
    {
        m_loc = loc;
        initMargins(UIId);
    }
    
    // Called to allow the component to init itself
    public void initBubble(Polaris app, LocationProcessedActionScreen screen)
    {
        m_app = app;
        m_screen = screen;
        
        Display display = Display.getInstance();
        sizeChanged(display.getDisplayWidth(screen), display.getDisplayHeight(screen));
    }
    
    private void initMargins(String UIId)
    {
        UIManager uiManager =  UIManager.getInstance();

        L_Xmargin = uiManager.getExtensionInt(UIId, "L_Xmargin");
        L_Ymargin = uiManager.getExtensionInt(UIId, "L_Ymargin");

        P_Xmargin = uiManager.getExtensionInt(UIId, "P_Xmargin");
        P_Ymargin = uiManager.getExtensionInt(UIId, "P_Ymargin");
    }
    
    public void screenShown()
    {
    }
    
    public void show()
    {
    }

    public void sizeChanged(int displayWidth, int displayHeight)
    {
        // Landscape only when width is strictly greater than height, so a square display uses the
        // portrait margins.
        m_isLandscape =  ((displayWidth > displayHeight) ? true : false);
        
        // Example: display width 480 with L_Xmargin 20 gives a width of 440.
        if (displayWidth > displayHeight)
            m_w = displayWidth - (L_Xmargin << 1); 
        else
            m_w = displayWidth - (P_Xmargin << 1);
    }
    
    public int getXmargin()
    {
        return (m_isLandscape) ? L_Xmargin : P_Xmargin;
    }

    public int getYmargin()
    {
        return (m_isLandscape) ? L_Ymargin : P_Ymargin;
    }
    
    public Location getLocation()
    {
        return m_loc;
    }
    
    protected Dimension calcPreferredSize()
    {
        Dimension dim = super.calcPreferredSize();
        // The preferred width is forced to m_w, and the height stays as the layout computes it.
        dim.setWidth(m_w);
        
        return dim;
    }

    public void setXpos(int x)
    {
        m_x = x;
    }
    
    public void setYpos(int y)
    {
        m_y = y;
    }
}
