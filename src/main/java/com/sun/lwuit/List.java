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
public class List extends Component {
    protected int m_firstVisibleIndex;
    public void calculateComponentPosition(int a0, int a1, Rectangle a2, Dimension a3, Dimension a4, boolean a5) { }
    public Dimension getElementSize(boolean a0) { return null; }
    public ListModel getModel() { return null; }
    public int getSelectedIndex() { return 0; }
    public Object getSelectedItem() { return null; }
    protected void modelChanged(int a0, int a1) { }
    public void scrollRectToVisible(Rectangle a0) { }
    public int size() { return 0; }
}
