package com.sun.lwuit.list;

import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.util.EventDispatcher;
import java.util.Vector;

/**
 * Default implementation of the list model based on a vector of elements. Adding
 * and removing items fires data changed events; a new selected index fires a
 * selection event.
 */
public class DefaultListModel implements ListModel {
    /**
     * The items of the model, read by subclasses
     */
    protected Vector items;

    private int m_selectedIndex = 0;
    private EventDispatcher m_dataListeners = new EventDispatcher();
    private EventDispatcher m_selectionListeners = new EventDispatcher();

    /**
     * Creates a new instance of DefaultListModel
     */
    public DefaultListModel() {
        this(new Vector());
    }

    /**
     * Creates a new instance of DefaultListModel
     * @param items the items in the model
     */
    public DefaultListModel(Object[] items) {
        this(new Vector());
        for (int i = 0; i < items.length; i++) {
            this.items.addElement(items[i]);
        }
    }

    /**
     * Creates a new instance of DefaultListModel
     * @param items the items in the model; the model keeps this vector
     */
    public DefaultListModel(Vector items) {
        this.items = items;
    }

    /**
     * @inheritDoc
     */
    public void addDataChangedListener(DataChangedListener l) {
        m_dataListeners.addListener(l);
    }

    /**
     * @inheritDoc
     */
    public void removeDataChangedListener(DataChangedListener l) {
        m_dataListeners.removeListener(l);
    }

    /**
     * @inheritDoc
     */
    public void addSelectionListener(SelectionListener l) {
        m_selectionListeners.addListener(l);
    }

    /**
     * @inheritDoc
     */
    public void removeSelectionListener(SelectionListener l) {
        m_selectionListeners.removeListener(l);
    }

    /**
     * @inheritDoc
     */
    public void addItem(Object item) {
        items.addElement(item);
        m_dataListeners.fireDataChangeEvent(DataChangedListener.ADDED, items.size() - 1);
    }

    /**
     * @inheritDoc
     * @return the item, or null when the index is outside the list
     */
    public Object getItemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    /**
     * @inheritDoc
     */
    public int getSelectedIndex() {
        return m_selectedIndex;
    }

    /**
     * @inheritDoc
     */
    public int getSize() {
        return items.size();
    }

    /**
     * Removes all the items, last first, firing a removal for each
     */
    public void removeAll() {
        for (int i = items.size() - 1; i >= 0; i--) {
            removeItem(i);
        }
    }

    /**
     * Removes the item; a selection after it or past the new end moves back by one
     * @inheritDoc
     */
    public void removeItem(int index) {
        items.removeElementAt(index);
        m_dataListeners.fireDataChangeEvent(DataChangedListener.REMOVED, index);
        if (m_selectedIndex > 0 && (m_selectedIndex > index || m_selectedIndex >= items.size())) {
            setSelectedIndex(m_selectedIndex - 1);
        }
    }

    /**
     * @inheritDoc
     */
    public void setSelectedIndex(int index) {
        int oldIndex = m_selectedIndex;
        m_selectedIndex = index;
        if (oldIndex != index) {
            m_selectionListeners.fireSelectionEvent(oldIndex, index);
        }
    }
}
