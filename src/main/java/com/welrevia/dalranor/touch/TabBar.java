/*
 * Tracks which tab button is current. As the IPressed listener of each tab, it makes the released
 * tab current when the release fires an event; otherwise it restores the button's state. The first
 * button ever made current becomes the default that restoreDefault returns to. Tabs registered
 * with setButton give the index used by getCurrentButtonIndex and resetButtonsState.
 */
package com.welrevia.dalranor.touch;

import java.util.Vector;

public class TabBar implements IPressed
{
    private TouchButton m_currentButton;
    private TouchButton m_defaultButton = null;
    
    private Vector m_internalComponents = null;
    
    public void pressed(TouchButton button) {}

    public void released(TouchButton button, boolean doFireEvent) {
        if(doFireEvent)
        {
            setCurrentButton(button);
        }
        else
        {
            // An unfired release keeps the current tab at state 2 and returns other tabs to 0,
            // except those in state 3.
            if(m_currentButton == button) {
                m_currentButton.setState((byte) 2);
            }
            else {
                if(button.getState() != 3) {
                    button.setState((byte) 0); // Back to default
                }
            }
        }
    }
    
    public void setCurrentButton(TouchButton button)
    {
        // Only the first call sets the default.
        if(m_defaultButton == null) {
            m_defaultButton = button;
        }
        if(m_currentButton != button)
        {
            if(m_currentButton != null) {
                m_currentButton.setState((byte) 0);
            }
            m_currentButton = button;
        }
        // Set even when the button is already current, so a repeated press restores state 2.
        m_currentButton.setState((byte) 2);
    }
    
    public int getCurrentButtonIndex()
    {
        // Returns -1 when no tab is current, none is registered, or the current one was never
        // registered.
        return (m_currentButton != null && m_internalComponents != null) ? m_internalComponents.indexOf(m_currentButton) : -1;
    }
    
    public void restoreDefault()
    {
        if(m_defaultButton != null) {
            setCurrentButton(m_defaultButton);
        }
    }
    
    public void setButton(int pos, TouchButton button)
    {
        if(m_internalComponents == null)
        {
            m_internalComponents = new Vector();
        }
        // Inserting shifts later buttons up one index. A pos beyond the current size makes Vector
        // throw.
        m_internalComponents.insertElementAt(button, pos);
    }
    
    /**
     * A pos with no registered button leaves every tab at 0 and keeps the current button
     * unchanged.
     */
    public void resetButtonsState(int pos)
    {
        if(m_internalComponents != null)
        {
            int size = m_internalComponents.size();
            for(int i = 0 ; i < size ; i++)
            {
                TouchButton btn = (TouchButton)m_internalComponents.elementAt(i);
                if(btn != null)
                {
                    if(i == pos)
                    {
                        btn.setState((byte) 2);
                        m_currentButton = btn;
                    }
                    else
                    {
                        btn.setState((byte) 0);
                    }
                }
            }
        }
    }

    
}
