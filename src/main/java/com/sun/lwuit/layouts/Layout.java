package com.sun.lwuit.layouts;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.geom.*;
import com.sun.lwuit.list.*;
import com.sun.lwuit.plaf.*;
import com.sun.lwuit.impl.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public abstract class Layout {
    public void addLayoutComponent(Object a0, Component a1, Container a2) { }
    public Object getComponentConstraint(Component a0) { return null; }
    public Dimension getPreferredSize(Container a0) { return null; }
    public void layoutContainer(Container a0) { }
}
