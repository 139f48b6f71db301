package com.sun.lwuit;

import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.geom.*;
import com.sun.lwuit.layouts.*;
import com.sun.lwuit.list.*;
import com.sun.lwuit.plaf.*;
import com.sun.lwuit.impl.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public class TextArea extends Component {
    public static final int ANY = 0;
    public void commitChange() { }
    public int getAbsoluteAlignment() { return 0; }
    public int getActualRows() { return 0; }
    public IAutoCompleteDictionary getAutoComplete() { return null; }
    public int getColumns() { return 0; }
    public int getConstraint() { return 0; }
    public int getImeAction() { return 0; }
    public int getLines() { return 0; }
    public int getMaxSize() { return 0; }
    public int getRows() { return 0; }
    public int getRowsGap() { return 0; }
    public String getText() { return null; }
    public String getTextAt(int a0) { return null; }
    public static char getWidestChar() { return 0; }
    public boolean isEditable() { return false; }
    public boolean isSelected() { return false; }
    public boolean isSingleLineTextArea() { return false; }
    public boolean isTextSelected() { return false; }
    public void onEditComplete(String a0) { }
    public void setAlignment(int a0) { }
    public void setAutoEditOnFocus(boolean a0) { }
    public void setConstraint(int a0) { }
    public void setEditable(boolean a0) { }
    public void setRows(int a0) { }
    public void setRowsGap(int a0) { }
    public void setSingleLineTextArea(boolean a0) { }
    public void setText(String a0) { }
    public void styleChanged(String a0, Style a1) { }
}
