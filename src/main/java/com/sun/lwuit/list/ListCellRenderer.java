package com.sun.lwuit.list;

import com.sun.lwuit.Component;
import com.sun.lwuit.List;

/**
 * Draws the items of a list: the list asks it for a component set up for each
 * value and paints that component in the cell
 */
public interface ListCellRenderer {
    /**
     * Returns a component instance that is already set to render "value"
     * @param list the list component
     * @param value the value to render
     * @param index the index in the list
     * @param isSelected whether the entry is selected
     * @return a component to paint within the list
     */
    Component getListCellRendererComponent(List list, Object value, int index, boolean isSelected);

    /**
     * Returns a component painted under the selected entry to show the focus
     * @param list the list component
     * @return a component to paint as the focus, or null for none
     */
    Component getListFocusComponent(List list);
}
