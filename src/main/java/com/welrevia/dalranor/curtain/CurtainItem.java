/*
 * A BorderLayout row for the curtain menu that holds one center content component and slides it
 * sideways by animating its own left padding when focus changes. It reads the renderer's shared
 * state: the menu direction, selected index, focused item, focused content and mode.
 * startAnimation seeds the padding and registers the item with the screen. The screen then calls
 * animate each frame until the motion ends. Ticker queries are passed on to the renderer's focused
 * content.
 */
package com.welrevia.dalranor.curtain;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;

public class CurtainItem extends Container 
{	
    public Motion m_locationMotion;
    private AScreen m_screen;
    private CurtainMenuCellRenderer m_renderer;
    private int m_animDistance;

    
    public CurtainItem(AScreen screen, CurtainMenuCellRenderer r)
    {
        setLayout(new BorderLayout());
        m_locationMotion = null;
        super.setFocusPainted(false);
        m_screen = screen;
        m_renderer = r;
        // The slide distance is the width of the selector strip image. A focused item slides from
        // its current padding out to this many pixels.
        m_animDistance = Images.getImage("/i/gui/general/selector_strip.png").getWidth();
        getUnselectedStyle().addStyleListener(this);
    }
    
    /**
     * A focused item starts from the left padding of the item at the menu's selected index and
     * heads to m_animDistance. An unfocused item starts from the focused item's current padding
     * and heads to 0. For example, if the focused item sits at padding 12, the item losing focus
     * moves 12→0. When the menu direction is 0, only the focus flag changes and nothing moves.
     */
    public void startAnimation(boolean focused)
    {        
        setFocus(focused);
        int currentX = 0, endX;
        if (focused)
        {
            if (m_renderer.m_menu.m_direction != 0)
            {
                CurtainItem i = (CurtainItem)m_renderer.m_modelCurtainItems.elementAt(m_renderer.m_menu.m_selectedIndex);
                currentX = i.getUnselectedStyle().getPadding(false, Component.LEFT);
            }
            endX = m_animDistance;
        }
        else
        {
            currentX = m_renderer.m_focusedCurtainItem.getUnselectedStyle().getPadding(false, Component.LEFT);
            endX = 0;
        }
        
        if (m_renderer.m_menu.m_direction != 0)
        {
            // Seeding the padding with the start value keeps the first frame from jumping.
            getUnselectedStyle().setPadding(Component.LEFT, currentX);
            m_locationMotion = Motion.createLinearMotion(currentX, endX, AnimDuration.get("CurtainLabel"));
            m_screen.registerAnimated(this);
            m_locationMotion.start();
        }
    }
    
    public boolean animate()
    {
        boolean res = super.animate();

        if (m_locationMotion != null)
        {
            boolean motionFinished = m_locationMotion.isFinished();
            int value = m_locationMotion.getValue();

            // The padding is written only when it changes, so still frames avoid style updates.
            if (getUnselectedStyle().getPadding(Component.LEFT) != value)
                getUnselectedStyle().setPadding(Component.LEFT, value);
            
            if (motionFinished)
            {
                m_screen.deregisterAnimated(this);
                m_locationMotion = null;
                // The padding is reset to 0 once the motion finishes, so even a focused item ends
                // unshifted. The whole menu is then repainted.
                getUnselectedStyle().setPadding(Component.LEFT, 0);
                m_renderer.m_menu.repaint();
            }
            
            // Returning true while a motion exists makes the final frame repaint too.
            res |= true;
        }

        return res;
    }
    
    public boolean shouldTickerStart()
    {
        boolean res = false;
        // This assumes the first child matches the renderer mode. Any mode other than 0 or 1
        // yields false.
        Component comp = getComponentAt(0);
        
        // mode 0 is a label, mode 1 is a text area
        if (m_renderer.m_mode == 0 && ((TMLabel)comp).shouldTickerStart())
            res = true;
        else if (m_renderer.m_mode == 1 &&((TMTextArea)comp).shouldTickerStart())
            res = true;
  
        return res;
    }
    
    /**
     * This acts on the renderer's focused content, not on this item's own child.
     */
    public void setShiftText(int shiftText)
    {
        if (m_renderer.m_mode == 0)
            ((TMLabel)m_renderer.m_focusedItemContent).setShiftText(shiftText);

        if (m_renderer.m_mode == 1)
            ((TMTextArea)m_renderer.m_focusedItemContent).setShiftText(shiftText);
    }
    
    public int getShiftDistance()
    {
        int shiftDistance = 0;
        
        // Any mode other than 0 or 1 yields a shift distance of 0.
        if (m_renderer.m_mode == 0)
            shiftDistance = TMLabel.getShiftDistance(m_renderer.m_focusedItemContent);
        else if (m_renderer.m_mode == 1)
            shiftDistance = ((TMTextArea)m_renderer.m_focusedItemContent).getShiftDistance();
        
        return shiftDistance;
    }
    
    public void setCenter(Component curtainItemContent)
    {
        addComponent("Center", curtainItemContent);
    }
    
    public Component getCenter()
    {
        return getComponentAt(0);
    }

}
