/*
 * Wraps one inner component in a border-layout bar and can decorate it with rounded edge pieces or
 * a shadow strip underneath. Each call to setInternalComponent clears the old children and picks a
 * layout from the decorations byte: 2 adds the edge pieces and a shadow, 1 adds only the shadow,
 * and any other value places the component alone. The same call records the overlap height for
 * getOverlapArea: the shadow image height, or -1 meaning the whole header height. It also restyles
 * the inner component on floating screens. Any request to recalculate the preferred size also asks
 * the owning screen to lay the header out again, so the screen must be set before the first
 * component is installed.
 */
package com.welrevia.dalranor;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;

public class Header extends Container
{
	/**
	 * The wrapped component; when it is non-null the header holds children that must be cleared
	 * before new ones are added.
	 */
	private Component m_internalComp;
	/**
	 * The edge containers are built once, the first time the rounded mode is used, and are
	 * re-added on later calls.
	 */
	Container m_leftEdge;
	Container m_rightEdge;
	/**
	 * A value of -1 makes getOverlapArea report the full header height; any other value is the
	 * shadow height in pixels.
	 */
	private int m_overlap;
	AScreen m_screen;
	/**
	 * The rounded mode reuses one shadow label, while the shadow mode creates a new one on each
	 * call.
	 */
	TMLabel m_shadow;
	String  m_shadowStyle  = "TitleBarBottomShaddow";
	int		m_anchor	   = Component.BOTTOM;
	
	Header(AScreen screen, Component comp, byte decorations, String shadowStyle)
	{
		// A null style falls back to the default shadow style.
		m_shadowStyle = (shadowStyle == null)? "TitleBarBottomShaddow" : shadowStyle;
        // initHeader assigns m_screen before installing the component, because that path calls
        // m_screen.isFloatingScreen and, through setShouldCalcPreferredSize, m_screen.reLayout.
        initHeader(screen, comp, decorations);
	}
	
    private void initHeader(AScreen screen, Component comp, byte decorations)
    {
        m_screen = screen;
        setUIID("Header");
        setLayout(new BorderLayout());
        setSmoothScrolling(false);
        setInternalComponent(comp, decorations);
    }
    
    public int getOverlapArea()
    {
    	// For example, a shadow image 6 px high gives 6, while the plain mode gives -1 and so
    	// reports the whole height.
    	return m_overlap == -1 ? getHeight() : m_overlap;
    }
    
    public int getEdgeArea()
    {
    	int res = 0;
    	// The left edge counts only while it is attached. After a switch away from the rounded
    	// mode, removeAll detaches it and the result is 0, even though the field stays non-null.
    	if (m_leftEdge != null)
    	{
    		if (m_leftEdge.getParent() != null)
    			res = m_leftEdge.getWidth();
    	}
    	
    	return res;
    }
    
    public void setAnchor(int anchor)
    {
    	m_anchor = anchor;
    }
    
	public void setInternalComponent(Component comp, byte decorations, String shadowStyle)
	{
		m_shadowStyle = (shadowStyle == null)? "TitleBarBottomShaddow" : shadowStyle;
		setInternalComponent(comp, decorations);
	}
	
    public void setInternalComponent(Component comp, byte decorations)
    {
    	// removeAll runs only when a previous component exists, so a first install into the empty
    	// header skips it.
    	if (m_internalComp != null)
    		removeAll();

    	// The overlap is reset first, so a null component or the plain mode reports the full
    	// height.
    	m_overlap = -1;
    	m_internalComp = comp;
        
        // A null component leaves the header empty and skips the relayout request.
        if (m_internalComp != null)
        {
            // 2 - rounded rect, 1 - shadow, otherwise no decoration
            if (decorations == 2)
            {
            	setInteranalCompInRoundedRect(m_internalComp);
            }
            else if (decorations == 1)
            {
            	setInternalCompWithShadow(m_internalComp, m_shadowStyle);
            }
            else
            {
            	addComponent(BorderLayout.CENTER, m_internalComp);
            	m_overlap = -1;
            }
        	
        	if (m_screen.isFloatingScreen() && m_internalComp != null)
        	{
                // A screen-specific extension style wins; for example, screen UIID "Main" with
                // that extension gives "Main.floatingHeader".
                if (UIManager.getInstance().getExtension(m_screen.getUIID(), "floatingHeader") != null)
                    m_internalComp.setUIID(m_screen.getUIID()+ ".floatingHeader");
                else
                    m_internalComp.setUIID("Screen.floatingHeader");
        		
        	}
        	
            // This goes through the override below, which makes the screen lay the header out
            // again.
            setShouldCalcPreferredSize(true);
        }
    }
    
    private void setInteranalCompInRoundedRect(Component intrenal)
    {
    	if (m_leftEdge == null)
    	{
    		m_leftEdge = new Container(new BorderLayout());
    		m_rightEdge = new Container(new BorderLayout());
    		
    		TMLabel leftEar = new TMLabel(Images.getImage(":rm/i/titlebar/title_bar_landscape/title_end.png", true));
    		TMLabel rightEar = new TMLabel(Images.getImage(":r/i/titlebar/title_bar_landscape/title_end.png", true));
    		
    		leftEar.setGap(0);
    		rightEar.setGap(0);
    		
    	    Component leftSep = TouchLookAndFeel.getInstanceTouch().createTitleBarSeparator(true);
            Component rightSep = TouchLookAndFeel.getInstanceTouch().createTitleBarSeparator(true);
    		
    		m_leftEdge.addComponent(BorderLayout.WEST, leftEar);
    		m_leftEdge.addComponent(BorderLayout.EAST, leftSep);
    		m_rightEdge.addComponent(BorderLayout.EAST, rightEar);
    		m_rightEdge.addComponent(BorderLayout.WEST, rightSep);
    	}
    	if (m_shadow == null)
    	{
    		// The shadow has preferred width 0 because the center region of its parent stretches
    		// it; its height comes from the style's background image.
    		m_shadow = new TMLabel();
    		m_shadow.setUIID(m_shadowStyle);
    		Image shadowImage = m_shadow.getUnselectedStyle().getBgImage();
    		m_shadow.setPreferredSize(new Dimension(0, shadowImage != null ? shadowImage.getHeight() : m_overlap));
    	}
    	
    	// The overlap is read from the shadow's current background image on each call and stays -1
    	// when that image is absent.
    	Image bgImage = m_shadow.getUnselectedStyle().getBgImage();
    	if (bgImage != null)
    		m_overlap = bgImage.getHeight();
    	
    	// The inner component sits on top with the shadow below it in a wrapper, flanked by the
    	// left and right edge containers.
    	Container internalParent = new Container(new BorderLayout());
    	internalParent.addComponent(BorderLayout.NORTH, intrenal);
    	// The shared shadow is detached from the wrapper of an earlier call, because a component
    	// can have only one parent.
    	if (m_shadow.getParent() != null)
    		m_shadow.getParent().removeComponent(m_shadow);
    	internalParent.addComponent(BorderLayout.CENTER, m_shadow);
    	addComponent(BorderLayout.WEST, m_leftEdge);
    	addComponent(BorderLayout.EAST, m_rightEdge);
    	addComponent(BorderLayout.CENTER, internalParent);
    }
    
    private void setInternalCompWithShadow(Component cmp, String shadowStyle)
    {
    	// h stays 0 when the style has no background image, so the overlap becomes 0 rather than
    	// -1.
    	int h = 0;
    	m_shadow = new TMLabel();
    	m_shadow.setUIID(shadowStyle);
    	Style style = m_shadow.getUnselectedStyle();
    	Image bgImage = style.getBgImage();
    	if (bgImage != null)
    		h = bgImage.getHeight();
    	m_shadow.setPreferredSize(new Dimension(0, h));
    	
    	m_overlap = m_shadow.getPreferredH();
    	addComponent(BorderLayout.CENTER, cmp);
    	// SOUTH puts the shadow strip directly below the inner component.
    	addComponent(BorderLayout.SOUTH, m_shadow);
    }
    
    public Component getInternalComponent()
    {
    	return m_internalComp;
    }

    public void onHide()
    {
    	// Removes the header from the screen's animation list when it is hidden.
    	this.m_screen.deregisterAnimated(this);
    }
    /* (non-Javadoc)
     * @see com.sun.lwuit.Component#setShouldCalcPreferredSize(boolean)
     */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
    {
    	// The screen relayout is requested only for true, then the base flag is set as usual.
    	if (shouldCalcPreferredSize)
    		m_screen.reLayout(this);
    	super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }
}
