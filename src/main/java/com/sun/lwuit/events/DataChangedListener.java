package com.sun.lwuit.events;

/**
 * Invoked to indicate a change in the underlying data, for example an item added to
 * or removed from a list model
 */
public interface DataChangedListener {
    /**
     * Type value for removed data
     */
    public static final int REMOVED = 0;
    /**
     * Type value for added data
     */
    public static final int ADDED = 1;
    /**
     * Type value for changed data
     */
    public static final int CHANGED = 2;

    /**
     * Invoked when there was a change in the underlying model
     * @param type the type of the change: REMOVED, ADDED or CHANGED
     * @param index the index of the item that changed
     */
    void dataChanged(int type, int index);
}
