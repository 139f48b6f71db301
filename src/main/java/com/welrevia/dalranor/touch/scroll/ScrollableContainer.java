package com.welrevia.dalranor.touch.scroll;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.Layout;
import com.welrevia.dalranor.touch.controls.TMList;

/**
* A container whose content is scrolled by dragging and flicking
* with the finger.
*/
public class ScrollableContainer extends Container {
    /**
     * Indicates the component that is actually being scrolled, so the
     * scroll behavior can delegate the specific event to the component
     * at the correct time using our component scroll delegate methods.
     */
    private Component m_scrolledComponent;

    private ScrollFingerFlicker m_scrollBehavior = null;

    /**
     * Component that is additionally notified when scrolling starts and ends.
     */
    private Component m_scrollCallbackComponent = null;

    /**
     * Creates a new instance of ScrollableContainer
     */
    public ScrollableContainer() {
        // Scrolls vertically only.
        setFocusable(true);
        setScrollableY(true);
        setScrollableX(false);
        m_scrollBehavior = new ScrollFingerFlicker(this,true);
        setIsScrollVisible(true);
    }

    /**
     * Creates a new instance of ScrollableContainer
     */
    public ScrollableContainer(Component scrollableComp) {
        setLayout(new BorderLayout());
        setScrollableX(scrollableComp.isScrollableX());
        setScrollableY(scrollableComp.isScrollableY());
        setFocusable(true);
        // If the wrapped component scrolls on both axes, the behavior starts on Y. pointerPressed
        // only switches axes when exactly one axis is scrollable.
        m_scrollBehavior = new ScrollFingerFlicker(this,scrollableComp.isScrollableY());
        addComponent(BorderLayout.CENTER, scrollableComp);
        setIsScrollVisible(true);
    }

    /**
     * Creates a new instance of ScrollableContainer for a vertical or horizontal list
     */
    public ScrollableContainer(Component scrollableComp, boolean yScroll) {
        setLayout(new BorderLayout());
        setScrollableY(yScroll);
        setScrollableX(!yScroll);
        setFocusable(true);
        m_scrollBehavior = new ScrollFingerFlicker(this,yScroll);
        addComponent(BorderLayout.CENTER, scrollableComp);
        // Position adjustment on resize is turned off for lists whose layout changes item height.
        if(scrollableComp instanceof TMList) {
           setEnableAjustingPosOnRotate(!((TMList)scrollableComp).getLayoutModifyItemHeight());
        }
        setIsScrollVisible(true);
    }

    public ScrollableContainer(Layout layout, boolean yScroll) {
        setLayout(layout);
        // Clears scrolling on both axes, then enables exactly one.
        setScrollable(false);
        setScrollableX(!yScroll);
        setScrollableY(yScroll);
        setFocusable(true);

        m_scrollBehavior = new ScrollFingerFlicker(this,yScroll);
        setIsScrollVisible(true);
    }

    /**
     * Make sure this component won't leak.
     */
    protected void deinitialize() {
    	// The form is looked up before super.deinitialize, so the animation and the drag are
    	// removed from the form this container was on.
    	Form parent = getComponentForm();
    	super.deinitialize();
    	
    	if(parent != null) {
    		parent.deregisterAnimated(m_scrollBehavior);
    		// The form must not keep this container as its dragged component after removal.
    		if (parent.getDragged() == this){
    			parent.setDraggedComponent(null);
    		}
    	}
    }
    
    public void setScrollEventsCallback(Component scrollCallbackComponent) {
        m_scrollCallbackComponent = scrollCallbackComponent;
    }

    /**
     * Invoked by the parent form of the scrollable list to notify this
     * list that the touch location has started at the given coordinates.
     * Stop any scrolling that might be currently undergoing, and reset
     * the scrolling properties for a new scrolling session.
     */
    public void pointerPressed(int x, int y) {
    	if(m_scrollBehavior != null) {
    		m_scrollBehavior.pointerPressed(x,y);
    	}
    }

    /**
     * Invoked by the parent form of the scrollable list to notify this
     * scrollable list that the touch location has changed to the given
     * coordinates. Update the scrolled location and computes the scrolling
     * speed so it is either passed or directly performed on the scrolled
     * component.
     */
    public void pointerDragged(int x, int y) {
    	if(m_scrollBehavior != null) {
    		m_scrollBehavior.pointerDragged(x,y);
    	}
    }

    /**
     * Invoked by the parent form of the scrollable list to notify this
     * scrollable list that the last touch location is of the scrolling
     * session, and we may proceed with any finalizing procedures. Performs
     * a friction-like scrolling, or moves back into range when out of bounds.
     */
    public void pointerReleased(int x, int y) {
    	if(m_scrollBehavior != null) {
    		m_scrollBehavior.pointerReleased(x,y);
    	}
    }

    /**
     * Scroll parameters are saved before the height changes, so the old geometry is measured.
     * Nothing is saved if the value is unchanged.
     */
    public void setHeight(int height) {
    	int oldH = getHeight();
	    if(m_scrollBehavior != null && oldH != height) {
	    	m_scrollBehavior.saveScrollParams();
    	}
    	super.setHeight(height);
    }

    /**
     * Same as setHeight: the old position is measured before it changes.
     */
    public void setY(int y) {
    	int oldY = getY();
	    if(m_scrollBehavior != null && oldY != y) {
	    	m_scrollBehavior.saveScrollParams();
    	}
    	super.setY(y);
    }
    
    /**
     * The saved position is restored at paint time, after layout has set the new geometry.
     */
    public void paint(Graphics g) {
       	if(m_scrollBehavior != null) {
       		m_scrollBehavior.adjustScrollIfNeeded();
       	}
    	super.paint(g);
    }

    public void setFixPosOnRotate(boolean fixPosOnRotate){
       	//Sets whether the scroll position on the component will be fixed on resize
    	//throughout rotating the screen or set by the percentage of it's visible height.
       	//Used to set the vertical scroll position relative to the visible image.
       	if(m_scrollBehavior != null) {
        	m_scrollBehavior.setFixPosOnRotate(fixPosOnRotate);
        }
    }

	/**
	 * Enables for fixing the vertical component relative position when changing it's visibly height.
	 * Used for smooth rotating the screen during rendering.
	 */
    public void setEnableAjustingPosOnRotate(boolean enableAjustingPosOnRotate) {
       	if(m_scrollBehavior != null) {
       		m_scrollBehavior.setEnableAjustingPosOnRotate(enableAjustingPosOnRotate);
       	}
    }

    /**
     * Every point inside resolves to this container, so pointer events reach the scroll behavior
     * and not the children. Children are reached through the delegate methods below.
     */
    public Component getComponentAt(int x, int y) {
        if(contains(x, y)) {
            return this;
        }
        
        return null;
    }

    //scrolling component delegates methods

    public void onPointerPressed(int x, int y) {
        // Remembers the child under the press so that select, exit and scroll events go to it. The
        // child is cleared when the press hits no child.
        Component c = super.getComponentAt(x, y);
        if (c != null && c != this) {
            m_scrolledComponent = c;
            c.onPointerPressed(x, y);
        } else {
            m_scrolledComponent = null;
        }
    }

    public void onPointerSelect(int x, int y) {
        if (m_scrolledComponent != null) {
            m_scrolledComponent.onPointerSelect(x, y);
        }
    }

    public void onPointerExit(int x, int y) {
        if (m_scrolledComponent != null) {
            m_scrolledComponent.onPointerExit(x, y);
        }
    }

    /**
     * Both the pressed child and the callback component are told that scrolling started.
     */
    public void onScrollStart() {
        if (m_scrolledComponent != null) {
            m_scrolledComponent.onScrollStart();
        }
        if (m_scrollCallbackComponent != null) {
            m_scrollCallbackComponent.onScrollStart();
        }
    }

    public void onScrollDone() {
        if (m_scrolledComponent != null) {
            m_scrolledComponent.onScrollDone();
        }
        if (m_scrollCallbackComponent != null) {
            m_scrollCallbackComponent.onScrollDone();
        }
    }


    /**
     * Ends a running flick or spring-back and removes it from the form's animations.
     */
    public void stopScroll(){
    	if(m_scrollBehavior != null)
    		m_scrollBehavior.stopDraggedMotion();
    }
}
