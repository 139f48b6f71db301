/*
 * Implements a touch button as a container with four states (unset, pressed, selected, disabled)
 * that pointer, drag and key input move between. A press sets state 1. A release inside the bounds
 * sets state 2 and sends an ActionEvent for the button's command to the registered listeners, and
 * any other release returns to state 0. Hit testing may use a per-UIID hot zone read from the
 * UIManager. Keys move an inner focus between this button and its TouchButton children or parent.
 */
package com.welrevia.dalranor.touch;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.util.EventDispatcher;

public class TouchButton extends Container{
	protected byte m_state;				//current state: 0 unset, 1 pressed, 2 selected, 3 disabled
	
	private EventDispatcher m_dispatcher = new EventDispatcher();
	private Command m_command;
	/**
	 * Offsets added to the top, bottom, left and right edges, read from the style extension
	 * "hotZone"; null means the plain bounds are used.
	 */
	protected int m_hotZone[];
    private TouchButton m_innerFocused;
	
	public TouchButton(Command cmd, ActionListener al){
		m_command = cmd;
		if(cmd != null){
			addActionListener(cmd);	
		}
		addActionListener(al);		
		setState((byte) 0);
		setFocusable(false);
		m_hotZone = UIManager.getInstance().getExtensionIntArr(getUIID(), "hotZone");
        m_innerFocused = this;
	}	
	
	public void setUIID(String uiid){        
        super.setUIID(uiid);        
        m_hotZone = UIManager.getInstance().getExtensionIntArr(getUIID(), "hotZone");
	}
	
	public void setState(byte state) {		
		byte oldState = getState();
		if(state != oldState){
			// m_state is assigned before the switch so that the state-3 path, whose
			// setEnabled(false) calls back into setState(3), finds no change and stops.
			m_state = state;
			switch (m_state) {	
			case 0:
				setSelected(false);
				break;		
			case 1:
				setPressed(true);
				break;
			case 2:
				setSelected(true);
				break;
			case 3:
				setEnabled(false);
				break;
			}	
		}
	}
		
	public void setEnabled(boolean e) {
		if(e != isEnabled()){
			setState(e ? (byte) 0 : (byte) 3);
			super.setEnabled(e);	
		}		
	}
			
	public void addActionListener(ActionListener l){
		m_dispatcher.addListener(l);		
	}

	public void removeActionListener(ActionListener l){
		m_dispatcher.removeListener(l);		
	}

	protected void fireEvent(){
		// Without a command nothing is dispatched, so the constructor's listener is never called
		// for such a button.
		if(m_command != null){
			m_dispatcher.fireActionEvent(new ActionEvent(m_command));
		}
	}
	
	public byte getState() {		
		return m_state;
	}

	public boolean pressed(){				
        boolean result = true;
		// Returns false and leaves the state as it is when the button is disabled.
		if(isEnabled() && (m_state != 3)){
			setState((byte) 1);
			repaint();
		}else{
            result = false;
        }
        return result;
	}	
	
    public void onPointerExit(int x, int y) {        
        released(false, false);
    }
    
    public void released(boolean aRepaint) {
		if(isEnabled() && (m_state != 3)){
			setState((byte) 0);
			if(aRepaint){
				repaint();
			}
		}
	}
	
	public void released(boolean doFireEvent, boolean contains) {
		if(isEnabled() && (m_state != 3)){
			// Only a firing release that ends inside the bounds selects and fires; pointerReleased
			// passes contains(x, y), so lifting outside returns to state 0.
			if(doFireEvent && contains == true){
				setState((byte) 2);
				fireEvent();
			}else{
				setState((byte) 0);
			}
			repaint();			
		}
    }
	
    
    public void keyPressed(int keyCode) {
        //reset inner focus if the focused button is hidden
        if (!m_innerFocused.isVisible()) {
            m_innerFocused = this;
        }
        
        switch (Display.getInstance().getGameAction(keyCode)) { 
            case Display.GAME_LEFT:
                // Clears the old focus target before moving; setInnerFocus marks the new one
                // selected or falls back to this button.
                m_innerFocused.setState((byte) 0);
                setInnerFocus(getNextFocusLeft());
                break;
            case Display.GAME_RIGHT:        
                m_innerFocused.setState((byte) 0);        
                setInnerFocus(getNextFocusRight());          
                break;            
            case Display.GAME_FIRE:
                m_innerFocused.pressed();     
                break;
            default:
                break;
        }        
    }

    private void setInnerFocus(Component c) {
        // Only a visible TouchButton that is a direct child, or this button's parent, can take
        // inner focus.
        if (c != null && c.isVisible() && c instanceof TouchButton && (c.getParent() == this || getParent() == c)) {
            m_innerFocused = (TouchButton) c;
            m_innerFocused.setState((byte) 2);
        } else {
            m_innerFocused = this;
        }
    }

    public void keyReleased(int keyCode) {
        switch (Display.getInstance().getGameAction(keyCode)) { 
            case Display.GAME_FIRE:
                // Fire release selects and fires the focused button by the same path as a pointer
                // release inside the bounds.
                m_innerFocused.released(true, true);
                if(m_innerFocused != this){
                    m_innerFocused.setState((byte) 2);
                }                
                break;
      }
    }

    public void keyRepeated(int keyCode) {        
    };
    
    
	protected void fireClicked() {
		// Simulates a tap: a press, then a firing release counted as inside.
		pressed();				
		released(true, true);				
	}

	protected boolean isSelectableInteraction() {		
		return true;
	}
	
	public void onPointerPressed(int x, int y) {
		pointerPressed(x, y);		
	}

	public void onPointerSelect(int x, int y) {		
		pointerReleased(x, y);
	}
	
	public void pointerPressed(int x, int y) {
		pressed();
	}

    public void pointerReleased(int x, int y) {
		released(true, contains(x, y));
	}
	
	public void pointerDragged(int x, int y){
		if(contains(x, y)){
			// Dragging back inside presses again only when not already pressed, so repeated drag
			// events do not repaint each time.
			if(getState() != 1){
				pressed();
			}
		}else{		
			setState((byte) 0);
			repaint();			
		}
	}	
	
    public Command getCommand(){
        return m_command;
    }

	public Component getComponentAt(int x, int y) {
		if(contains(x, y)){
			int count = getComponentCount();
			// Walks children from last to first so the last-added TouchButton under the point
			// wins; other child types are skipped and, if none match, the button itself is
			// returned.
			for(int i = count -1; i >= 0; i--){
				Component cmp = getComponentAt(i); 
				if(cmp.contains(x, y) && (cmp instanceof TouchButton)){
					return cmp;				
				}
			}						
			return this;
		}
		return null;		
	}

	public boolean contains(int x, int y) {
		boolean result = false;
		if (!isVisible()) {
			result = false;
		} else {
			int absX = getAbsoluteX() + getScrollX();
			int absY = getAbsoluteY() + getScrollY();
			if (m_hotZone != null) {
				boolean isRtl = isRTL();
				// Example: absX 10, width 50 and hot zone {-5, 5, -4, 4} give x from 6 to 64
				// inclusive; in RTL the left and right offsets swap and change sign, which also
				// gives 6 to 64 here.
				int rectXs = absX + (isRtl ? -m_hotZone[3] : m_hotZone[2]);
				int rectYs = absY + m_hotZone[0];
				int rectXe = getWidth() + absX + (isRtl ? -m_hotZone[2] : m_hotZone[3]);
				int rectYe = getHeight() + absY + m_hotZone[1];

				result = (x >= rectXs && x <= rectXe) && (y >= rectYs && y <= rectYe);
			} else {
				// Without a hot zone the right and bottom edges are exclusive, unlike the
				// inclusive hot-zone test.
				result = (x >= absX && x < getWidth() + absX) && (y >= absY && y < getHeight() + absY);
			}
		}
		return result;
	}
	
	public void paint(Graphics g){
		super.paint(g);
	}

}
