/*
 * Turns pointer press, drag and release events on one component into scrolling along a single
 * axis, with a friction coast after a flick and a timed snap back when released out of range.
 * pointerPressed fixes the axis and stops any running motion, and pointerDragged ignores moves
 * under 10 pixels before applying each delta within bounds. pointerReleased starts a Motion and
 * registers this object with the form, so animate() drives the scroll until the motion ends or
 * hits a bound. m_totalDimensions, the maximum scroll offset, and m_limit are set at release and
 * read in animate. saveScrollParams records the vertical position before a resize, and
 * adjustScrollIfNeeded restores it and clears it.
 */
package com.welrevia.dalranor.touch.scroll;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Dimension;

public class ScrollFingerFlicker implements Animation  {
    /**
     * Previous and current pointer coordinate on the scrolling axis; their difference is the
     * scroll delta of one drag event.
     */
    private int m_beforeLastScroll;
    private int m_lastScroll;
    private boolean m_isScrollY = true;
    private boolean m_dragActivated;
    /**
     * Maximum scroll offset, scroll extent minus visible size: content 900 high in a 300 high
     * component gives 600.
     */
    private int m_totalDimensions;
    private Motion m_draggedMotion;
    /**
     * Zero means nothing saved, a positive value is a fraction of the preferred height, and -1000
     * marks the fixed mode; adjustScrollIfNeeded consumes it and resets it to zero.
     */
    private float m_percentile = 0;
    private boolean m_fixPosOnRotate;
    private boolean m_enableAjustingPosOnRotate = true;

	Component m_comp;
	
	/**
	 * True for a friction coast, which animate clamps and ends at a bound; false for a snap-back
	 * spline, which runs to its end unclamped.
	 */
	private boolean m_limit;

    
    public ScrollFingerFlicker(final Component comp, final boolean isScrollY) {
    	m_comp = comp;
        m_isScrollY = isScrollY;
    }

    public void pointerPressed(final int x, final int y) {
        modifyTotalDimensions(true);

        boolean isScrollableX = m_comp.isScrollableX();
        boolean isScrollableY = m_comp.isScrollableY();
        // The axis changes only when exactly one direction is scrollable; otherwise the
        // constructor's choice stays.
        if (isScrollableY && !isScrollableX) {
            m_isScrollY = true;
        } else if (!isScrollableY && isScrollableX) {
            m_isScrollY = false;
        }
        
        Display.getInstance().setShouldCalcDragSpeed(m_isScrollY,true);
		// Halts a coast still running from an earlier flick, so a touch stops the content.
		stopDraggedMotion();

        m_lastScroll = m_isScrollY ? y : x;
        
        m_comp.onPointerPressed(x, y);
    }

    public void pointerDragged(final int x, final int y) {
    	int axisValue = m_isScrollY ? y : x;

    	
        if (!m_dragActivated) {
            // Moves under 10 pixels leave the gesture a tap, which pointerReleased delivers as
            // onPointerSelect.
            if (Math.abs(axisValue - m_lastScroll) < 10) {
                return;
            }
            
            m_comp.onPointerExit(x, y);
            
            m_dragActivated = true;
            
            // Both are reset to the current coordinate so the first applied delta is zero and the
            // content does not jump by the threshold distance.
            m_beforeLastScroll = axisValue;
            m_lastScroll = axisValue;
            m_comp.getComponentForm().setDraggedComponent(m_comp);
            m_comp.onScrollStart();
        }

        m_beforeLastScroll = m_lastScroll;
    	m_lastScroll = axisValue;
    	// Moving the finger up scrolls forward: scroll 100, previous y 200, new y 190 gives 110.
    	int scroll = (m_isScrollY ? m_comp.getScrollY() : m_comp.getScrollX()) + m_beforeLastScroll - m_lastScroll;

    	
    	int total = m_isScrollY ? m_comp.getScrollDimension().getHeight()-m_comp.getHeight()
                                : m_comp.getScrollDimension().getWidth()-m_comp.getWidth();
    	
    	// Events with no movement, or that would leave 0..total, are dropped, so dragging never
    	// over-scrolls.
    	if (m_lastScroll - m_beforeLastScroll != 0 && scroll >= 0 && scroll <= total) {
    		setScroll(scroll);
    	}
    }

    public void pointerReleased(final int x, final int y) {
        if (m_dragActivated) {
        	Dimension d = m_comp.getScrollDimension();
            m_totalDimensions = m_isScrollY ? d.getHeight()-m_comp.getHeight()
                                            : d.getWidth()-m_comp.getWidth();
            
            int scroll = m_isScrollY ? m_comp.getScrollY() : m_comp.getScrollX();
            // A scroll exactly at the maximum fails the strict test and takes the snap branch
            // toward the same value.
            if (scroll >= 0 && scroll < m_totalDimensions) {
            	float v = Display.getInstance().getLastDragSpeed(m_isScrollY);
                // Clamping the release speed to 1.2 either way bounds how far a flick can coast.
                if (v < -1.2f) {
                    v = -1.2f;
                } else if (v > 1.2f) {
                    v = 1.2f;
                }
            	m_draggedMotion = Motion.createFrictionMotion(scroll, v, 0.0006f);
            	
            	m_limit = true;
            	
                m_comp.getComponentForm().registerAnimated(this);
                m_draggedMotion.start();
            } else {
            	m_limit = false;
        		
            	// Out of range, the content glides back to the nearer bound over 300 ms.
            	if (scroll < 0) {
                    m_draggedMotion = Motion.createSplineMotion(scroll, 0, 300);
        		} else {
                    m_draggedMotion = Motion.createSplineMotion(scroll, m_totalDimensions, 300);
        		}
        		
                m_comp.getComponentForm().registerAnimated(this);
                m_draggedMotion.start();
            }
        	m_dragActivated = false;
            m_comp.onPointerExit(x, y);        	
        } else {
        	// No drag happened, so the release is a tap.
        	modifyTotalDimensions(false);
            m_comp.onPointerSelect(x, y);
        }
    }

    private void modifyTotalDimensions(final boolean force){
    	// Recomputed only when forced or when the component reports its preferred size as stale.
    	if (force || m_comp.getShouldCalcPreferredSize()) {
            m_totalDimensions = m_isScrollY ? m_comp.getScrollDimension().getHeight()-m_comp.getHeight()
                                            : m_comp.getScrollDimension().getWidth()-m_comp.getWidth();
    	}
    }

	public boolean animate() {
		if (m_draggedMotion != null && !m_draggedMotion.isFinished()) {
			modifyTotalDimensions(false);
			int s = m_draggedMotion.getValue();
			// While coasting, a value past either bound is clamped and ends the motion: total 600
			// and value 640 set the scroll to 600.
			if (m_limit) {
				if (s >= 0 && s < m_totalDimensions) {
					setScroll(s);
				} else {
					if (s < 0) {
						setScroll(0);
					} else if (s > m_totalDimensions) {
						setScroll(m_totalDimensions);
					}

					stopDraggedMotion();
					
					m_comp.onScrollDone();
				}
			} else {
				setScroll(s);
			}
		} else {
			// After the snap spline finishes, its final value is applied so the content lands
			// exactly on the bound.
			if (!m_limit && m_draggedMotion != null) {
				setScroll(m_draggedMotion.getValue());
			}
			stopDraggedMotion();
			
			m_comp.onScrollDone();
		}
		
		return false;
	}

	public void paint(Graphics g) {
		m_comp.paint(g);
	}

	private void setScroll(final int s) {
    	if (m_comp.isScrollableY() || m_comp.isScrollableX() ) {
            if(m_isScrollY) {
            	m_comp.setScrollY(s);
    		} else {
    			m_comp.setScrollX(s);
    		}
    	}
    }

    public void stopDraggedMotion(){
		if(m_draggedMotion != null) {
			// Deregistering before dropping the motion stops the form from calling animate again.
			m_comp.getComponentForm().deregisterAnimated(this);
			m_draggedMotion = null;
		}
    }

    public void saveScrollParams(){
    	// Saves once per resize cycle, since a nonzero m_percentile blocks it, and only when
    	// scrolled down.
    	if (m_comp == null || m_comp.getScrollY() <= 0 || m_percentile != 0){
    		return;
    	}
    	Form root = m_comp.getComponentForm();
    	Container parent = m_comp.getParent();
    	if (root == null || parent == null){
    		return;
    	}

    	if (!m_fixPosOnRotate){
        	int compH = m_comp.getHeight();
    		int compY = parent.getAbsoluteY();
        	int compPrefH = m_comp.getPreferredH();
        	int compAbsY = m_comp.getAbsoluteY();

    		int centerYOfParent = compY + compH/2;

    		// Fraction of the content height at the parent's vertical center: parent top 0, height
    		// 400, content top -300, preferred height 1000 gives (200+300)/1000 = 0.5.
    		m_percentile = ((float)(centerYOfParent - compAbsY)) / compPrefH;
    	}
    	else{
    		m_percentile = -1000;
    	}
    }

    public void adjustScrollIfNeeded(){
    	Container parent = m_comp.getParent();	

    	if (m_enableAjustingPosOnRotate && parent != null && m_percentile != 0){
    		int new_compH = m_comp.getHeight();
			int new_compY = parent.getAbsoluteY();

    		int new_compPrefH = m_comp.getPreferredH();

    		int new_centerYOfParent = new_compY + new_compH/2;

    		if (m_percentile > 0){
    			// Reverses the saved fraction: parent top 0, height 600 gives center 300; 0.5 of
    			// 1000 puts the content top at -200, so the scroll offset is 200.
    			int compAbsY = new_centerYOfParent - (int)(m_percentile * new_compPrefH);

    			int offset = new_compY - compAbsY;

    			// If the content would leave a gap at the bottom, scroll to the last full page
    			// instead; a gap at the top scrolls to 0. Never below 0.
    			if (compAbsY + new_compPrefH < new_compY + new_compH){
    				offset = new_compPrefH - new_compH;
    			}
    			if (offset<0)
    				offset = 0;
    			m_comp.setScrollY(offset);
    		}
    		else if (m_percentile == -1000){
    			// Fixed mode keeps the current scroll unless the content leaves a gap at the
    			// bottom or starts below the parent top.
    			int compAbsY = m_comp.getAbsoluteY();
    			m_comp.getScrollY();
    			//Check if it's out-of-bounds
    			if ((compAbsY + new_compPrefH < new_compY + new_compH) || compAbsY > new_compY){
    				int offset = new_compPrefH - new_compH;
    				if (offset<0)
    					offset = 0;

    				m_comp.setScrollY(offset);
    			}
    		}
    	}    	
    	// Cleared so the next change of height or Y can save again.
    	m_percentile = 0;
    }

	public void setFixPosOnRotate(boolean fixPosOnRotate) {
		m_fixPosOnRotate = fixPosOnRotate;
	}

	public void setEnableAjustingPosOnRotate(boolean enableAjustingPosOnRotate) {
		m_enableAjustingPosOnRotate = enableAjustingPosOnRotate;
	}
}
