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
public class DefaultListModel implements ListModel {
    public DefaultListModel() {
    }
    public DefaultListModel(Object[] a0) {
    }
    public DefaultListModel(Vector a0) {
    }
    protected Vector items;
    public void addDataChangedListener(DataChangedListener a0) { }
    public void addItem(Object a0) { }
    public Object getItemAt(int a0) { return null; }
    public int getSelectedIndex() { return 0; }
    public int getSize() { return 0; }
    public void removeAll() { }
    public void removeDataChangedListener(DataChangedListener a0) { }
    public void removeItem(int a0) { }
    public void setSelectedIndex(int a0) { }
}
