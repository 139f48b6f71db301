/*
 * A source of the TouchButton that draws one row of a TMList.
 */
package com.welrevia.dalranor.touch;

import com.welrevia.dalranor.touch.controls.TMList;

public interface TMListCellRenderer
{
    TouchButton getListCellRendererComponent(TMList list, Object value, int index, boolean isSelected);
}
