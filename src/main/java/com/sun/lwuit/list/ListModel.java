package com.sun.lwuit.list;

import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;

/**
 * Represents the data structure of a list: its items and the selected index, with
 * listeners told of changes to either
 */
public interface ListModel {
    /**
     * Invoked to indicate interest in future change events
     * @param l a data changed listener
     */
    void addDataChangedListener(DataChangedListener l);

    /**
     * Adds the specified item to the end of this list
     * @param item the item to add
     */
    void addItem(Object item);

    /**
     * Invoked to indicate interest in future selection events
     * @param l a selection listener
     */
    void addSelectionListener(SelectionListener l);

    /**
     * Returns the item at the given offset
     * @param index an index into this list
     * @return the item at the specified index
     */
    Object getItemAt(int index);

    /**
     * Returns the selected list offset
     * @return the selected offset
     */
    int getSelectedIndex();

    /**
     * Returns the number of items in the list
     * @return the number of items in the list
     */
    int getSize();

    /**
     * Invoked to indicate no further interest in future change events
     * @param l a data changed listener
     */
    void removeDataChangedListener(DataChangedListener l);

    /**
     * Removes the item at the specified position in this list
     * @param index the index of the item to removed
     */
    void removeItem(int index);

    /**
     * Invoked to indicate no further interest in future selection events
     * @param l a selection listener
     */
    void removeSelectionListener(SelectionListener l);

    /**
     * Sets the selected list offset
     * @param index the new selected offset
     */
    void setSelectedIndex(int index);
}
