package com.sun.lwuit.events;

/**
 * Event callback interface invoked when a component action occurs, for example a
 * button press or a command
 */
public interface ActionListener {
    /**
     * Invoked when an action occurred on a component
     * @param evt event object describing the source of the action as well as
     * its trigger
     */
    void actionPerformed(ActionEvent evt);
}
