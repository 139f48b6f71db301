/*
 * Draws the menu's selector image and slides it vertically to the selected row. A selection change
 * computes the target row's y from the menu and builds a Motion from the current y to that target.
 * While the selector is registered for animation, each animate call copies the motion value into
 * the y used by paint. When the motion finishes, the selector unregisters itself and asks the menu
 * to repaint.
 */
package com.welrevia.dalranor.curtain;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Rectangle;
import com.welrevia.dalranor.AScreen;

public class CurtainSelector extends Component
{
    Motion m_motionY;
    /**
     * Motion length in milliseconds, cast to int when each motion is created.
     */
    static float ANIMATION_DURATION = 0;
    /**
     * Selector y relative to the menu's top, updated on each animation tick.
     */
    int m_animationCurrentY;
    int m_imgHOffset;
    Image m_selectorImage;
    CurtainMenu m_curtainMenu;
    AScreen m_screen;
    
    public void selectionChanged(int oldIndex, int newIndex)
    {
	    startAnimation(oldIndex,newIndex);
    }
    public void startAnimation(int oldIndex, int newIndex) 
	{
		Rectangle r= new Rectangle();
	    // The target position is the new row's position, computed as if the row came before the
	    // selection.
	    m_curtainMenu.calculateComponentPosition(newIndex, m_screen.getWidth(), r, m_curtainMenu.getElementSize(false), m_curtainMenu.getElementSize(true), true);
  	    int end=r.getY();
		int direction=newIndex-oldIndex;
		// Downward moves use a spline motion; upward moves and non-moves use a linear motion.
		if(direction>0)//next
		{
		    m_motionY =  Motion.createSplineMotion(m_animationCurrentY,end, (int)ANIMATION_DURATION);        
	        m_motionY.start();
	        m_screen.registerAnimated(this);
		}
		else
		{
			m_motionY =  Motion.createLinearMotion(m_animationCurrentY,end, (int)ANIMATION_DURATION);        
	        m_motionY.start();
	        m_screen.registerAnimated(this);
		}
	}
	 @Override
	 public boolean animate()
	 {
		boolean finished=m_motionY.isFinished();
		// The final value is copied even on the finishing tick, so the selector ends exactly on
		// the target row.
		m_animationCurrentY=m_motionY.getValue();
		if(finished)
		{
		   m_screen.deregisterAnimated(this);
		   m_motionY=null;
		   m_curtainMenu.repaint();
		}
		
		// Always returns true, so the tick on which the motion ends still repaints.
		return true;
	 }

	@Override
	public void paint(Graphics g)
	{
	   int y=m_curtainMenu.getY()+m_animationCurrentY+m_imgHOffset;
	   // In right-to-left layout the image is aligned to the menu's right edge instead of its left
	   // edge.
	   if(isRTL())
	      g.drawImage(m_selectorImage,m_curtainMenu.getX()+m_curtainMenu.getWidth()-m_selectorImage.getWidth(), y);
	   else
		  g.drawImage(m_selectorImage,m_curtainMenu.getX(), y);
	}

}
