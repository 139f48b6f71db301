package com.sun.lwuit.util;

import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import java.util.Vector;

/**
 * Holds the listeners of a component or model and delivers events to them in the
 * order they were added. The listeners run on the EDT, so they may touch the UI: an
 * event fired from another thread (the navigation loop changing a list model) waits
 * until the EDT has delivered it. Before Display.init there is no EDT and events are
 * delivered at once.
 */
public class EventDispatcher {
    private Vector m_listeners = new Vector();

    /**
     * Add a listener to the dispatcher; a listener already added is not added again
     * @param listener an ActionListener, SelectionListener or DataChangedListener
     */
    public synchronized void addListener(Object listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.addElement(listener);
        }
    }

    /**
     * Remove the listener from the dispatcher
     * @param listener the listener to remove
     */
    public synchronized void removeListener(Object listener) {
        m_listeners.removeElement(listener);
    }

    /**
     * Fires the event to the action listeners one by one; a consumed event still reaches the
     * later listeners, which look at isConsumed themselves (a check box consumes its own toggle,
     * and the screen's listener added after it still hears it)
     * @param ev the event to fire
     */
    public void fireActionEvent(final ActionEvent ev) {
        final Object[] listeners = getListeners();
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < listeners.length; i++) {
                    if (listeners[i] instanceof ActionListener) {
                        ((ActionListener) listeners[i]).actionPerformed(ev);
                    }
                }
            }
        });
    }

    /**
     * Fires a selection change to the selection listeners
     * @param oldSelection the index selected before
     * @param newSelection the index selected now
     */
    public void fireSelectionEvent(final int oldSelection, final int newSelection) {
        final Object[] listeners = getListeners();
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < listeners.length; i++) {
                    if (listeners[i] instanceof SelectionListener) {
                        ((SelectionListener) listeners[i]).selectionChanged(oldSelection, newSelection);
                    }
                }
            }
        });
    }

    /**
     * Fires a data change to the data changed listeners
     * @param type one of DataChangedListener REMOVED, ADDED, CHANGED
     * @param index the index of the changed item
     */
    public void fireDataChangeEvent(final int type, final int index) {
        final Object[] listeners = getListeners();
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < listeners.length; i++) {
                    if (listeners[i] instanceof DataChangedListener) {
                        ((DataChangedListener) listeners[i]).dataChanged(type, index);
                    }
                }
            }
        });
    }

    /**
     * A copy of the listeners, so a listener may add or remove listeners while
     * the event is delivered
     */
    private synchronized Object[] getListeners() {
        Object[] listeners = new Object[m_listeners.size()];
        m_listeners.copyInto(listeners);
        return listeners;
    }
}
