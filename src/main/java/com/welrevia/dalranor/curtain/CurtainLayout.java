/*
 * Sizes and positions the curtain's layers. The width is always the display width. The height is
 * the taller of the current internal component and, during a transition, the previous one. The
 * shorter of the two is pushed down so both end at the same bottom. The background follows the
 * vertical motion and has its image rebuilt only when its size changes.
 */
package com.welrevia.dalranor.curtain;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.geom.Dimension;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

public class CurtainLayout extends XYLayout
{
    /**
     * calculates the preferred size of the curtain.  
     * 
     * @param parent the curtain
     * @return the preferred size for the curtain
     */
    public Dimension getPreferredSize(Container parent)
    {
		Curtain c = (Curtain)parent;
        boolean considerPrev =(c.m_tarnsitionPrev != null);
        
        Dimension d = new Dimension(Display.getInstance().getDisplayWidth(null), 0);

        int hCandidateNext = 0;
        int hCandidatePrev = 0;

		if (c.m_internalComp != null)
            hCandidateNext = c.m_internalComp.getPreferredH();
		    
	    Component prevInternal  = Curtain.getPrevInternal();
	    
	    if (prevInternal != null && considerPrev)
                hCandidatePrev = prevInternal.getPreferredH();
	    
        if (hCandidatePrev > hCandidateNext)
            hCandidateNext = hCandidatePrev;

        // A present internal component that reports height 0 falls back to the default height. Top
        // and bottom padding are added on top. For example, next 80, previous 120 and padding 4+4
        // give 128.
        int hCurtain = ((hCandidateNext == 0 && c.m_internalComp != null) ? c.CURTAIN_DEFAULT_HEIGHT : hCandidateNext) + (c.getUnselectedStyle().getPadding(Component.TOP) + c.getUnselectedStyle().getPadding(Component.BOTTOM));
        
        d.setHeight(hCurtain);

        return d;
    }
    
    /**
     * invoked to relayout the internal component's of the curtain.
     * 
     * @param parent the curtain for relayout
     */
    public void layoutContainer(Container parent)
    {
	    Curtain c = (Curtain)parent;
		// The previous internal component counts only while a transition has a previous component
		// set.
		boolean considerPrev =(c.m_tarnsitionPrev != null);
        int yInternal = parent.getStyle().getPadding(Component.TOP);
        
        int hCandidateNext = 0;
        int hCandidatePrev = 0;

		if (c.m_internalComp != null)
            hCandidateNext = c.m_internalComp.getPreferredH();
		    
	    Component prevInternal  = Curtain.getPrevInternal();
	    
	    if (prevInternal != null && considerPrev)
                hCandidatePrev = prevInternal.getPreferredH();
		
	    if (c.m_internalComp != null)
	    {
            c.m_internalComp.setWidth(c.getWidth());
            c.m_internalComp.setHeight(hCandidateNext);
		   
            if (c.m_internalComp instanceof Container)
                ((Container)c.m_internalComp).layoutContainer();
            
     	}	    
	    
	    // With no transition, hCandidatePrev stays 0, so a lingering previous internal component
	    // gets zero height.
	    if (prevInternal != null && prevInternal != c.m_internalComp )
	    {
            prevInternal.setWidth(c.getWidth());
            prevInternal.setHeight(hCandidatePrev);
            
            if (prevInternal instanceof Container)
    		    ((Container)prevInternal).layoutContainer();
	    }

	    
		// Bottom alignment: with next 80, previous 120 and top padding 4, next lands at y=44 and
		// previous at y=4.
		if (considerPrev)
		{
		    if (prevInternal != null)
                prevInternal.setY(yInternal + Math.max(hCandidateNext - hCandidatePrev,0));

	 	    if (c.m_internalComp != null)
                c.m_internalComp.setY(yInternal + Math.max(hCandidatePrev - hCandidateNext,0));
      	}
	    else
	    {
		    
            if (c.m_internalComp != null)
		         c.m_internalComp.setY(yInternal);
			 
			if (prevInternal != null)
		         prevInternal.setY(yInternal);
	    }
	    
        // Reading the motion value keeps a mid-animation relayout from snapping the background
        // back to 0.
        if (c.m_motionVertical != null)
            c.m_bgComponent.setY(c.m_motionVertical.getValue());
        else
            c.m_bgComponent.setY(0);
	    
        int hCurtain = parent.getHeight();
        int wCurtain = parent.getWidth();
		
        // The look and feel rebuilds the background image only when the curtain's size differs
        // from the background's.
        if (wCurtain != c.m_bgComponent.getWidth() || hCurtain != c.m_bgComponent.getHeight())
        {
            c.m_bgComponent.setWidth(wCurtain);
            c.m_bgComponent.setHeight(hCurtain);
            TMLookAndFeel.getInstance().setCurtainBGImage(c);
        } 
        
	}
    
}
