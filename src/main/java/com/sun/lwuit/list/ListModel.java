package com.sun.lwuit.list;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.geom.*;
import com.sun.lwuit.layouts.*;
import com.sun.lwuit.plaf.*;
import com.sun.lwuit.impl.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public interface ListModel {
    void addDataChangedListener(DataChangedListener a0);
    void addItem(Object a0);
    void addSelectionListener(SelectionListener a0);
    Object getItemAt(int a0);
    int getSelectedIndex();
    int getSize();
    void removeDataChangedListener(DataChangedListener a0);
    void removeItem(int a0);
    void removeSelectionListener(SelectionListener a0);
    void setSelectedIndex(int a0);
}
