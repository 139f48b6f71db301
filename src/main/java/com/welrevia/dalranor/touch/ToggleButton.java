/*
 * Shows one ExTouchButton at a time out of a set and steps through them as a multi-state toggle.
 * On construction it takes over each button's state listener and keeps the old listener for each
 * state. Press and release are then forwarded to the listener of the current state. A release that
 * fires a command advances the state when automatic stepping is on, and onToggleStateChanged lets
 * an outside toggle command set the state directly.
 */
package com.welrevia.dalranor.touch;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.welrevia.dalranor.IToggleCommandStateChangeListener;
import com.welrevia.dalranor.TMToggleCommand;
import com.welrevia.dalranor.XYLayout;

public class ToggleButton extends Container implements IToggleCommandStateChangeListener, IPressed{

	private ExTouchButton m_buttons[];
	/**
	 * Listener each button had before construction, indexed like m_buttons; the forwarding code
	 * skips null entries.
	 */
	private IPressed m_listeners[];
	/**
	 * Starts at -1 so the first setState(0) in init differs from it and builds the display.
	 */
	private int m_currState = -1;
	private int m_states;
	private boolean m_setStateAutomatically = true;
	
	public ToggleButton(ExTouchButton on, ExTouchButton off,  boolean setStateAutomatically){
		ExTouchButton buttons[] = new ExTouchButton[] {on, off};
		init(buttons, setStateAutomatically);  
	}
		
    private void init(ExTouchButton[] btns, boolean setStateAutomatically) {
    	setLayout(new XYLayout());    	
        setFocusable(false);
        m_states = btns.length;

        m_buttons = new ExTouchButton[m_states];
        m_listeners = new IPressed[m_states];

        for (int i = 0; i < btns.length; i++) {
            m_buttons[i] = btns[i];
            // Saves the button's own listener before replacing it with this toggle, so presses and
            // releases reach this class first.
            m_listeners[i] = m_buttons[i].getStateListener();
            m_buttons[i].setStateListener(this);
        }

        m_setStateAutomatically = setStateAutomatically;
        setState(0);        
    }
       
	public void onToggleStateChanged(int state, TMToggleCommand cmd, Command command) {
		setState(state);
	}

	public void pressed(TouchButton button) {
		if(m_listeners[m_currState] != null){
			m_listeners[m_currState].pressed(button);
		}								
	}

	public void released(TouchButton button, boolean fireCommand) {
		// Advancing before forwarding means the listener of the new state gets the release: with
		// two states, a firing release in state 0 moves to 1 and m_listeners[1] is called.
		if(fireCommand && m_setStateAutomatically){
			setNextState();
		}
		if(m_listeners[m_currState] != null){			
			m_listeners[m_currState].released(button, fireCommand);
		}
	}

    public void setNextState() {
        setState((m_currState + 1) % m_states);
    }
    
    public void setState(int index) {
        if (index < 0 || index >= m_states) {
            throw new IllegalArgumentException("state is out of range");
        }
        
        if (m_currState !=  index) {
            // The button shown is the one after index, wrapping: with two buttons, state 0 shows
            // m_buttons[1] and state 1 shows m_buttons[0].
            int nextState = (index + 1) % m_states;
            
            // Only one child is kept, which contains() relies on as component 0.
            removeAll();
            addComponent(m_buttons[nextState]);
            
            for (int i = 0; i < m_buttons.length; i++) {
                m_buttons[i].setVisible(false);
            }
            m_buttons[nextState].setVisible(true);

            m_currState = index;
            m_buttons[m_currState].released(false);

            invalidate();
            repaint();
        }
    }

    public ExTouchButton[] getButtons(){
    	return m_buttons;
    }

    public void sizeChanged(int w, int h) {
        // m_buttons is null until init has run.
        if (m_buttons != null) {
            for(int i = 0; i < m_buttons.length; i++){
                m_buttons[i].sizeChanged(w, h);
            }
        }
    }

	public boolean contains(int i, int j) {
		// A point inside the shown button's own bounds also counts as inside this toggle.
		return super.contains(i, j) || getComponentAt(0).contains(i, j);		
	}		
}
