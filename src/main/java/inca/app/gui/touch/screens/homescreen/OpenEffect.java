/*
 * Animates a sub container opening inside a snapshot of a background component: the background is
 * split at a given y position and its lower part is pushed down as the opening grows. start caches
 * off-screen images of both components, registers this container as animated with a 300 ms spline
 * motion from zero to the sub container's preferred height, and hides the other visible layers.
 * animate copies the motion value into m_animationValue on each tick, and paint uses that value
 * for the gap size, the mask alpha and the sub container clip. When an opening motion ends, the
 * real sub container is added at the last painted y. After reverse, the motion runs back to zero,
 * and stop restores the hidden layers before this layer is removed.
 */
package inca.app.gui.touch.screens.homescreen;

import bradavik.common.util.ImageReference;
import bradavik.common.util.SoftRefImageFactory;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.layouts.CoordinateLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.LayersContainer;

import java.util.Vector;

/**
 * This class is responsible to trigger an effect which opens the given
 * subContainer inside the background component (from starting y pos)
 *
 */
public class OpenEffect
extends Container
{
    /**
     * Snapshot of the background component, reused as long as its real image is still held.
     */
    private ImageReference m_backgroundComponentImage;
    /**
     * Snapshot of the sub container at its preferred height, reused the same way.
     */
    private ImageReference m_subContainerImage;
    private Form m_form;
    private Motion m_draggedMotion;
    /**
     * Current opening height in pixels, taken from the motion.
     */
    int m_animationValue;
    private int m_effectYPos;
    private Component m_backgroundComponent;
    public Container m_subContainer;
    int m_subContainerPrefferedH;
    private boolean m_reverse;
    private int m_titleComponentYOffset;
    private Component m_titleComponent;
    /**
     * Layers hidden by start, restored by stop and shown again only while the title is painted.
     */
    Vector m_visibleComponents;
    /**
     * Mask alpha reached when the sub container is fully open.
     */
    int m_maskTransparent;
    int m_maskColor;
    /**
     * Y at which paint last drew the sub container image; animate places the real sub container
     * there.
     */
    int m_subContainerY;
    
    public OpenEffect(Component titleComponent, int titleComponentYOffset)
    {
        m_reverse = false;
        m_visibleComponents = new Vector();
        m_maskTransparent = UIManager.getInstance().getExtensionInt("HomeScreenSubFolder", "maskAlpha");
        
        String color = UIManager.getInstance().getExtensionTxt("HomeScreenSubFolder", "maskColor");
        
        if (color != null)
        {
            try
            {
                // The theme text is read as hex; text that is missing or fails to parse leaves the
                // mask white.
                m_maskColor = Integer.parseInt(color, 16);
            }
            catch (Exception e)
            {
                m_maskColor = 0xFFFFFF;
            }
        }
        else
        {
            m_maskColor = 0xFFFFFF;
        }

        m_titleComponent = titleComponent;
        m_titleComponentYOffset = titleComponentYOffset;
    }
    
    public void start(Form form, Component backgroundComponent, Container subContainer, int effectYPos)
    {
        setLayout(new CoordinateLayout(form.getWidth(), form.getHeight()));
        
        m_effectYPos = effectYPos;
        m_backgroundComponent = backgroundComponent;
        m_subContainer = subContainer;
        m_form = form;
        
        // Must run before the motion is created, because it sets m_subContainerPrefferedH, the
        // motion's end value.
        verifyOffscreenImages();
        
        // start motion
        m_form.registerAnimated(this);
        m_draggedMotion = Motion.createSplineMotion(0, m_subContainerPrefferedH, 300);
        m_draggedMotion.start();
        m_reverse = false;
        
        // hide containers in layer manager
        LayersContainer cont = ((AScreen)form).getContentPaneLayers();
        int count = cont.getComponentCount();
        
        for (int i = 0; i < count; i++)
        {
            Component c = cont.getComponentAt(i);

            // Every visible layer except this effect is hidden and remembered so that stop can
            // show it again.
            if (c != null && c != this && c.isVisible())
            {
                c.setVisible(false);
                m_visibleComponents.addElement(c);
            }
        }
    }

    /**
     * Verify the existence of off-screen images needed to start the effect
     */
    private void verifyOffscreenImages()
    {
        int width = m_backgroundComponent.getWidth();
        int height = m_backgroundComponent.getHeight();
        
        // A snapshot is made and painted only when none exists or its real image was released, so
        // a reused snapshot keeps its earlier content. getCacheImage may return null, and then
        // nothing is painted.
        if (m_backgroundComponentImage == null || m_backgroundComponentImage.m_realImage == null)
        {
            m_backgroundComponentImage = (ImageReference)SoftRefImageFactory.getCacheImage(width, height);
            
            if (m_backgroundComponentImage != null)
            {
                SoftRefImageFactory.pause(true);
                m_backgroundComponent.paintNoClip(m_backgroundComponentImage.getGraphics());
                SoftRefImageFactory.pause(false);
            }
        }

        // The sub container is placed at the origin with the background's width so that
        // paintNoClip draws it at the top of its image.
        m_subContainerPrefferedH = m_subContainer.getPreferredH();
        m_subContainer.setX(0);
        m_subContainer.setY(0);
        m_subContainer.setWidth(width);
        m_subContainer.setHeight(m_subContainerPrefferedH);

        if (m_subContainerImage == null || m_subContainerImage.m_realImage == null)
        {
            m_subContainerImage = (ImageReference)SoftRefImageFactory.getCacheImage(width, m_subContainerPrefferedH);
        
            if (m_subContainerImage != null)
            {
                Graphics g = m_subContainerImage.getGraphics();
                
                SoftRefImageFactory.pause(true);
                m_subContainer.paintNoClip(g);
                SoftRefImageFactory.pause(false);
            }
        }
    }

    public void reverse()
    {
        // Registers again because animate deregistered this container when the opening finished.
        m_form.registerAnimated(this);

        // We need to update the preferred size of this subcontainer
        m_subContainerPrefferedH = m_subContainer.getPreferredH();
        
        m_draggedMotion = Motion.createSplineMotion(m_subContainerPrefferedH, 0, 300);
        m_draggedMotion.start();

        m_reverse = true;
    }
    
    public boolean animate()
    {
        // On the first tick after the motion finishes, the final value is kept, the motion is
        // cleared and this container leaves the animation list.
        if (m_draggedMotion == null || m_draggedMotion.isFinished())
        {
            m_form.deregisterAnimated(this);

            if (m_draggedMotion != null)
            {
                m_animationValue = m_draggedMotion.getValue();
                m_draggedMotion = null;
            }

            // After a reverse, the hidden layers are restored, the effect layer is removed and
            // focus returns to the form.
            if (m_reverse)
            {
                stop();
                ((AScreen)m_form).removeLayer(this);
                m_form.setFocus(true);
            }

            else
            {
                // After opening, the live sub container replaces the image at the y that paint
                // recorded, using the effect's width.
                int w = getWidth();
                
                m_subContainer.setX(0);
                m_subContainer.setY(m_subContainerY);
                m_subContainer.setWidth(w);
                m_subContainer.setHeight(m_subContainerPrefferedH);
                m_subContainer.setPreferredW(w);
                
                addComponent(m_subContainer);
            }
                
            m_form.repaint();
        }
        
        else
        {
            m_animationValue = m_draggedMotion.getValue();
        }

        // Always returns true so the form repaints on every tick while registered.
        return true;
    }
    
    public void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int topYOffset = 0;
        int bottomYOffset = m_animationValue - topYOffset;
        
        // When the gap would run past the bottom, the overflow moves the top part up instead.
        // Example: h 400, m_effectYPos 300, value 150 gives 450 > 400, so delta is 50,
        // bottomYOffset is 100 and topYOffset is 50. The sub container then opens at y 250 with a
        // clip height of 150.
        if(m_effectYPos + bottomYOffset > h)
        {
            int delta = m_effectYPos + bottomYOffset - h;
            bottomYOffset -= delta;
            topYOffset += delta;
        }

        // Draw the top portion
        g.setClip(0, 0, w, m_effectYPos - topYOffset);
        // The top slice keeps rows above the split and is shifted up by topYOffset.
        g.drawImage(m_backgroundComponentImage, 0, -topYOffset);
        
        // Draw the lower portion
        g.setClip(0, m_effectYPos + bottomYOffset, w, h - (m_effectYPos + bottomYOffset));
        // The lower slice is the background shifted down by the gap, clipped to the rows below it.
        g.drawImage(m_backgroundComponentImage, 0, bottomYOffset);
        
        // Draw the mask on the part which is not occupied by the sub container
        if (m_subContainerPrefferedH != 0)
        {
            g.setClip(0, 0, w, h);
            int color = g.getColor();
            g.setColor(m_maskColor);
            // Alpha grows linearly with the opening. Example: maskAlpha 160 with value 100 of a
            // height of 200 gives 80. The check above avoids dividing by zero.
            g.fillRect(0, 0, w, h, (byte)(m_maskTransparent * m_animationValue / m_subContainerPrefferedH));
            g.setColor(color);
        }
        
        // The title moves up with the top slice; its real y is restored after painting.
        int y = m_titleComponentYOffset - topYOffset;
        int prevY = m_titleComponent.getY();
        m_titleComponent.setY(y);
        
        // Draw the title
        int size = m_visibleComponents.size();
        
        // The hidden layers are made visible only for the title's paint and are hidden again right
        // after.
        for (int i = 0; i < size; i++)
        {
            ((Component)m_visibleComponents.elementAt(i)).setVisible(true);
        }
        
        m_titleComponent.paint(g);
        
        for (int i = 0; i < size; i++)
        {
            ((Component)m_visibleComponents.elementAt(i)).setVisible(false);
        }
        
        m_titleComponent.setY(prevY);
        
        // Draw the subcontainer
        m_subContainerY = m_effectYPos - topYOffset;
        m_subContainer.setY(m_subContainerY);

        // The clip height equals the opening height, so only the opened part of the sub container
        // image shows.
        g.setClip(0, m_subContainerY, w, m_animationValue);
        g.drawImage(m_subContainerImage, 0, m_subContainerY);
    }
    
    public void stop()
    {
        int size = m_visibleComponents.size();
        
        for (int i = 0; i < size; i++)
        {
            ((Component)m_visibleComponents.elementAt(i)).setVisible(true);
        }
        
        // Clearing the list makes a second call do nothing.
        m_visibleComponents.removeAllElements();
    }
    
    public void sizeChanged(int w, int h) 
    {
         // A resize ends the effect at once, without the reverse animation.
         stop();
         ((AScreen)m_form).removeLayer(this);
    }
}
