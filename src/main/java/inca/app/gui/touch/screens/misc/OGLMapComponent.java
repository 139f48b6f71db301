/*
 * Wraps a native map view in a LWUIT component, forwarding its on-screen bounds, touches and
 * pinch/rotate gestures to an IOGLMap obtained from the application. Bounds changes only set a
 * dirty flag; the next paint pushes the new position and size to the map. Gesture callbacks
 * accumulate scale and rotation between start and completion and pass the running total on each
 * step.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.app.IOGLMap;

import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;

import inca.app.Polaris;

public class OGLMapComponent extends Component {
    private IOGLMap m_oglMap;
    /**
     * Dirty flag set by any setter that changes a bound and cleared in paint, so the map is
     * resized at most once per paint.
     */
    private boolean m_sizeOrPositionChanged;

    private float m_scaleAccumulated = 1;      
    private float m_rotateAccumulated = 0;    

    public OGLMapComponent() {
        m_oglMap = Polaris.m_app.getOGLMap();
    }

    public void setX(int x) {
        if(getX()!=x)
        {
          m_sizeOrPositionChanged = true;
        }
        super.setX(x);
    }

    public void setY(int y) {
        if(getY()!=y)
        {
          m_sizeOrPositionChanged = true;
        }
        super.setY(y);
    }

    public void setWidth(int width) {
        if(getWidth()!=width)
        {
          m_sizeOrPositionChanged = true;
        }
        super.setWidth(width);
    }

    public void setHeight(int height) {
        if(getHeight()!=height)
        {
          m_sizeOrPositionChanged = true;
        }
        super.setHeight(height);
    }

    public void paint(Graphics g) {
        if(m_sizeOrPositionChanged) {
            int posX = getAbsoluteX();
            // Converts the top-based y to a distance from the display's bottom edge: display 800,
            // height 300, top 100 gives 800-300-100 = 400.
            int posY = Display.getInstance().getDisplayHeight(getComponentForm()) - getHeight() - getAbsoluteY();
            m_oglMap.setPosition(posX, posY);
            m_oglMap.setSize(getWidth(), getHeight());
            m_sizeOrPositionChanged = false;
        }
        super.paint(g);
    }

    public void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        m_oglMap.setTouch(x, y, true);
    }

    public void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        m_oglMap.setTouch(x, y, true);
    }

    public void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        m_oglMap.setTouch(x, y, false);
    }

    public void scaleGestureStarted(int x, int y) { 
        m_scaleAccumulated = 1.0f;
        m_oglMap.scaleBegin(x, y);
    }

    public void scaleGestureOccured(int x, int y, int multiplierX, int multiplierY) {
        // Multipliers arrive as fixed-point values scaled by 10,000,000; two steps of 11,000,000
        // each give 1.1 then 1.21, the total sent to the map.
        m_scaleAccumulated *= (multiplierX/10000000f);
        m_oglMap.scale(x,y, m_scaleAccumulated);
    }

    public void scaleGestureCompleted(int totalMultiplierX, int totalMultiplierY) {
        m_oglMap.scaleEnd(totalMultiplierX/10000000f);
    }

    public void rotateGestureStarted(int x, int y){
        // Rotation steps are summed rather than multiplied, starting from 0 for each gesture.
        m_rotateAccumulated = 0.0f;
        m_oglMap.rotateBegin(x, y);
    }

    public void rotateGestureOccured(int x, int y, int rotateAngle){
        m_rotateAccumulated += (rotateAngle/10000000f);
        m_oglMap.rotate(x, y, m_rotateAccumulated);
    }

    public void rotateGestureCompleted(int totalRotateAngle){
        m_oglMap.rotateEnd(totalRotateAngle/10000000f);
    }
    
    public void setMultiTouch(boolean multiTouch) {
        m_oglMap.setMultiTouch(multiTouch);
        if(!multiTouch)
        {
            // Switching multi-touch off also sends a release at 0,0 so the map drops any pending
            // touch.
            m_oglMap.setTouch(0.0f, 0.0f, false);
        }
    }
    
    public void setNightMode(boolean nightMode)
    {
        m_oglMap.setNightMode(nightMode);
    }
}
