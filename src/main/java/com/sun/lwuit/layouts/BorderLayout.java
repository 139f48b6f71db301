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
public class BorderLayout extends Layout {
    public static final String CENTER = "CENTER";
    protected Component center;
    protected Component east;
    protected Component north;
    protected Component south;
    protected Component west;
    public void positionLeftRight(Component a0, int a1, int a2, int a3) { }
    public void positionTopBottom(Component a0, int a1, int a2, int a3) { }
}
