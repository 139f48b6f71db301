package com.sun.lwuit.events;

/**
 * Listener invoked when the selected index of a list model changes
 */
public interface SelectionListener {
    /**
     * Indicates the selection changed from the old index to the new one
     * @param oldSelected the index selected before the change
     * @param newSelected the index selected now
     */
    void selectionChanged(int oldSelected, int newSelected);
}
