package com.sun.lwuit.events;

import com.sun.lwuit.Component;

/**
 * Listener invoked when a component gains or loses the focus
 */
public interface FocusListener {
    /**
     * Invoked when the component gains the focus
     * @param cmp the component that gained the focus
     */
    void focusGained(Component cmp);

    /**
     * Invoked when the component loses the focus
     * @param cmp the component that lost the focus
     */
    void focusLost(Component cmp);
}
