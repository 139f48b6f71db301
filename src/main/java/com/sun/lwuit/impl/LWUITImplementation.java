package com.sun.lwuit.impl;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.geom.*;
import com.sun.lwuit.layouts.*;
import com.sun.lwuit.list.*;
import com.sun.lwuit.plaf.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public abstract class LWUITImplementation {
    public static boolean DEBUG_MEMORY;
    protected int m_overlayAlpha;
    public void drawImage(Object a0, Object a1, int a2, int a3) { }
    public Object flip(Object a0, boolean a1, int a2, int a3, int a4, int a5) { return null; }
    public Object getNativeGraphics(Object a0) { return null; }
    public void getRGB(Object a0, int[] a1, int a2, int a3, int a4, int a5, int a6) { }
    public InputStream getResourceAsStream(String a0) { return null; }
    public void setShowVirtualKeyboard(boolean a0) { }
}
