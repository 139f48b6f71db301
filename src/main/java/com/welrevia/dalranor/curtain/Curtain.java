package com.welrevia.dalranor.curtain;

import com.sun.lwuit.Component;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.Screen;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.events.ICurtainListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a curtain component, the curtain can contain an arbitrary
 * component in its 'internal' component that defines the curtain's content.
 * The curtain has a background component drawn behind its content.
 */

public class Curtain extends LayersContainer 
{	
    public static final int CURTAIN_DEFAULT_HEIGHT;
    public static final int CURTAIN_MENU_DISPLAYED_ROWS;
    public static final int CURTAIN_ENTRY_STEP ;
    public static final int CURTAIN_IMG_STEP_OPACITY;
    public static final int CURTAIN_IMG_STEP_HEIGHT;
	 
    /**
     * Read once when the class loads from the theme's "Curtain" extension entries. Later theme
     * changes do not affect them.
     */
    static
    {
        UIManager ui = UIManager.getInstance();
        CURTAIN_DEFAULT_HEIGHT         = ui.getExtensionInt("Curtain","DEFAULT_HEIGHT");
        CURTAIN_MENU_DISPLAYED_ROWS    = ui.getExtensionInt("Curtain","MENU_DISPLAYED_ROWS");
        CURTAIN_ENTRY_STEP             = ui.getExtensionInt("Curtain","ENTRY_STEP");
        CURTAIN_IMG_STEP_OPACITY       = ui.getExtensionInt("Curtain","IMG_STEP_OPACITY");
        CURTAIN_IMG_STEP_HEIGHT        = ui.getExtensionInt("Curtain","IMG_STEP_HEIGHT");  
    
    }
    
	/** previous curtain (used for curtain transitions) */
	static Curtain   m_prevCurtain = null;
	static Component m_prevIntrenal = null;
	static Component m_prevFocus = null;


    
	Component m_internalComp;       // the internal component of the curtain,contains the curtain's content
  	
	public boolean m_isGetIn;       // is it a get in or get out curtain transition
    boolean m_isLeftToRight;
	Motion  m_motionHorizen;        // the motion that runs the horizontal movement of the curtain
    Motion  m_motionVertical;         // the motion that runs the vertical movement of the curtain  
    
    
    Component m_restoreFocused;
    
    public boolean m_shouldLayout; // set when the preferred size of this curtain should be recalculated
    Vector    m_listeners;
    Screen    m_screen;             // the screen this curtain belongs to
    Component m_focusedComp;        // currently focused component in this curtain.

    public TMLabel m_bgComponent; // background component of the curtain
	
	Component m_tarnsitionPrev;
	Component m_tarnsitionNext;
	boolean   m_isAnimate;

    public Curtain(Screen screen)
    {
        super(new CurtainLayout());
        setUIID("Curtain");
        m_listeners = null;    
        m_screen = screen;
		setSmoothScrolling(false);
        setScrollable(false);
        setVisible(false);
        setHandlesInput(true);
		
	    m_focusedComp = null;
        m_bgComponent = new TMLabel();
        addComponent("CurtainBg",m_bgComponent);
		m_tarnsitionPrev = null;
		m_tarnsitionNext = null;
		m_isAnimate      = false;
    }

    /**
     * Overridden to allow adding the internal comp in an additional level
     */
    protected String[] getLayersPriorities()
    {
        // These names must match the names passed to addComponent: "CurtainBg" in the constructor,
        // "PrevInternal" in reConstructCurtain, and "Internal" on the previous curtain.
        String[] layers = {"CurtainBg", "PrevInternal","Internal"};
        return layers;
    }
    /**
     * animate method. animates the curtain vertical and horizontal motions.
     */
    public boolean animate() 
    { 
        boolean res = super.animate(); 
        boolean motionVerticalFinished = false;
         
		if (m_motionVertical != null)
		{
			motionVerticalFinished = m_motionVertical.isFinished();
		    // The background follows the vertical motion. The motion is cleared only after its
		    // final value is applied, so the end position is always drawn.
		    m_bgComponent.setY(m_motionVertical.getValue());
			if (motionVerticalFinished)
			    m_motionVertical = null;
			res = true;
		}
		 
		boolean motionHorizonFinished = false;
		if (m_motionHorizen != null)
		{
            motionHorizonFinished = m_motionHorizen.isFinished();
		    // m_tarnsitionNext must be non-null whenever a horizontal motion is set.
		    m_tarnsitionNext.setX(m_motionHorizen.getValue());
			if (m_tarnsitionPrev != null)
			{
                int w = m_tarnsitionPrev.getWidth();
                int x = m_motionHorizen.getValue();
				// Keeps the previous content one width beside the next. For example, with width
				// 240 and x -60, it sits at 180 when left to right and at -300 otherwise.
				m_tarnsitionPrev.setX((m_isLeftToRight ? 1 : -1) * w + x);
			}
				
            if (motionHorizonFinished)
                m_motionHorizen = null;	
            res = true;
		}
		if (m_screen.getWidget() != null && (m_screen.getWidget().getValidAnchor() & 4) != 0) 
		{
			m_screen.onAnimate(this);
		}
         
        // A frame on which a motion finishes does not count as idle, so animationFinished runs on
        // the following frame. It also runs at once if no motion was ever set.
        if (m_motionVertical == null && m_motionHorizen == null && !motionHorizonFinished && !motionVerticalFinished)
		   animationFinished();
				      
        return res;
    }
	
	/**
	 * Deregisters first so animate stops being called. It then hands the previous content back
	 * before the relayout. When closing, the curtain is hidden and focus is restored before
	 * listeners hear state 4.
	 */
	private void animationFinished()
	{
		m_screen.deregisterAnimated(this);
	    reConstructCurtain(false);
        // relayout after the transition
	    m_screen.reLayout(this);
        m_screen.repaint();
		if (m_isGetIn)
		   notifyState(3);		// opened
	    else
        {
            setVisible(false);
            m_screen.setFocused(m_restoreFocused);
            notifyState(4);		// closed
        }

        m_isAnimate          = false;       
	}
	
	/**
	 * With beforeAnim true, the previous curtain's content is borrowed under "PrevInternal". With
	 * false, it is returned. Both paths force a preferred-size recalculation because the set of
	 * children changed.
	 */
	void reConstructCurtain(boolean beforeAnim)
	{
		Curtain  prevCurtain = getPrevCurtain();		
		Component prevInternal = getPrevInternal();
		Component prevFocus    = getPrevFocus();

		if (beforeAnim)
	    {
			// move the previous curtain's internal component into this curtain, so transition can happen
		    if (prevInternal != null)
			{
			    // prevCurtain is non-null here because setPrevCurtain sets the previous internal
			    // only when given a curtain.
			    prevCurtain.removeComponent(prevInternal);
                addComponent("PrevInternal",prevInternal);

    			// let the previously focused component follow this curtain's state
				if (prevFocus instanceof ICurtainListener
						&& (m_listeners == null || !m_listeners.contains(prevFocus)))
					addCurtainListener((ICurtainListener)prevFocus);

		    }
			else
			{
			  // With no previous content to slide out, the style's background image is dropped and
			  // the background label is shown instead.
			  getUnselectedStyle().setBgImage(null);
			  m_bgComponent.setVisible(true);
			}
			setShouldCalcPreferredSize(true);
    	}
	    else
	    {
			// return the previous internal component to the previous curtain
		    if (prevInternal != null)
			{
                // A CurtainMenu that is still this curtain's focused component keeps listening.
                if ((prevFocus instanceof CurtainMenu) && (prevFocus != m_focusedComp))
				{
					removeCurtainListener((CurtainMenu)prevFocus);
				}

                // When the previous curtain is this one, the component stays where it is.
                if (prevCurtain != null && prevCurtain != this)
                {
                    removeComponent(prevInternal);
                    prevCurtain.addComponent("Internal",prevInternal);	

                    prevCurtain.m_internalComp = prevInternal;
			    }
 			}

            setShouldCalcPreferredSize(true);
			// Clearing these makes CurtainLayout stop placing the previous content.
			m_tarnsitionNext = null;
			m_tarnsitionPrev = null;

	    }
            
	}
	
    /**
     * gets the internal component of the curtain
     * 
     * @return the internal component of the curtain
     */
    public Component getInternalComponent()
    {
        return m_internalComp;
    }
    
    /**
     * adds a curtain listener, notified when a curtain state is changed
     * 
     * @param cl curtain listener
     */
    public void addCurtainListener(ICurtainListener cl)
    {
        // The Vector is created on first use. Duplicates are allowed and are notified once per
        // entry; removeElement drops only the first match.
        if (m_listeners == null)
            m_listeners = new Vector();
        
        m_listeners.addElement(cl);    
    }
    
    
    /**
     * removes a curtain listener
     * 
     * @param cl curtain listener
     */
    public void removeCurtainListener(ICurtainListener cl)
    {
        if (m_listeners != null)
            m_listeners.removeElement(cl);    
    }
    
    
    /**
     * notify all listeners of a curtain state change
     * 
     * @param state the new state (1 opening, 2 closing, 3 opened, 4 closed)
     */    
    public void notifyState(int state)
    {
        // States other than 1 to 4 notify nobody.
        if (m_listeners != null)
        {
            Enumeration e = m_listeners.elements();
            
            while (e.hasMoreElements())
            {
                ICurtainListener cl = (ICurtainListener)e.nextElement(); 
                
                if (state == 1)
                    cl.curtainOpening();
                else if (state == 2)
                    cl.curtainClosing();
                else if (state == 3)
                    cl.curtainOpened();
                else if (state == 4)
                    cl.curtainClosed();
            }
        }
    }
    
		
	public void onHide()
	{
	    stopTransition();
	}
    
    public void onShow()
    {
        if (m_internalComp != null)
            m_internalComp.setVisible(true);
        
        if (m_focusedComp != null)
        {
            m_screen.setFocused(null); // reset focus before refocusing
            m_screen.setFocused(m_focusedComp);
            m_focusedComp.setHandlesInput(true);
        }
    }
    
    /**
     * retrieve the current focused component in this curtain 
     * internal component. 
     * 
     * @return the currently focused component in the internal component
     */
    public Component getFocusedComponent()
    {
        return m_focusedComp;
    }
	
	/**
	 * Only acts while a motion is running. It jumps to the end state and notifies opened or
	 * closed. Unlike animationFinished, it neither relayouts nor restores focus.
	 */
	public void stopTransition()
	{
	    if (m_motionVertical != null || m_motionHorizen != null)
	    {
   	        getComponentForm().deregisterAnimated(this);
            // reset the position of the curtain
            if (m_tarnsitionNext != null)
	  		    m_tarnsitionNext.setX(0);
			reConstructCurtain(false);
			m_motionVertical = null;
			m_motionHorizen  = null;
            // notify listeners about curtain opened/closed
            if (m_isGetIn)
          	     notifyState(3);		
		    else
            {
			     setVisible(false);
                 notifyState(4);		
            }
			m_isAnimate = false;
	    }

	}
	
	/**
	 * Stopping here ensures listeners still get a final opened or closed state when the curtain is
	 * removed mid-transition.
	 */
	protected void deinitialize()
	{
	    super.deinitialize();
	    
		// stop any running transition in this curtain
        stopTransition();
	}

    
    /**
     * affects the visibility of the curtain 
     * 
     * @param visible is the curtain visible or not
     */
    public void setVisible(boolean visible)
    {
        // The internal component's visibility always follows the curtain's.
        super.setVisible(visible);

        if (m_internalComp != null)
            m_internalComp.setVisible(visible);

    }
	
	/**
	 * Takes a snapshot of the internal and focused components at call time. Later changes on that
	 * curtain are not reflected. Passing null clears all three.
	 */
	public static void setPrevCurtain(Curtain prev)
	{
	    m_prevCurtain = prev;
        m_prevIntrenal = null;
        m_prevFocus = null;
        
        if (prev != null)
            {
            m_prevIntrenal = prev.getInternalComponent();
            m_prevFocus    = prev.getFocusedComponent();
            }    	    
	}
	
	public static Curtain getPrevCurtain()
	{
	    return m_prevCurtain;
	}
	
	public static Component getPrevInternal()
	{
		return m_prevIntrenal;
	}

    public static Component getPrevFocus()
    {
        return m_prevFocus; 
    }
	      
    /**
     * {@inheritDoc}
     */
    protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
    {
        // This method only raises m_shouldLayout and never clears it.
        if (shouldCalcPreferredSize)
            m_shouldLayout = true;
        
        super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
    }
    
    public boolean isAnimate()
	{
		return m_isAnimate;
	}

 }
