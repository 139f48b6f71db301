package com.sun.lwuit.plaf;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.geom.*;
import com.sun.lwuit.layouts.*;
import com.sun.lwuit.list.*;
import com.sun.lwuit.impl.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public class UIManager extends it {
    public static UIManager instance;
    public void freeRAM() { }
    public Style getComponentStyle(String a0) { return null; }
    public Object getExtension(String a0, String a1) { return null; }
    public boolean getExtensionBool(String a0, String a1) { return false; }
    public int getExtensionColor(String a0, String a1) { return 0; }
    public Font getExtensionFont(String a0, String a1) { return null; }
    public int getExtensionInt(String a0, String a1) { return 0; }
    public int[] getExtensionIntArr(String a0, String a1) { return null; }
    public String getExtensionTxt(String a0, String a1) { return null; }
    public static UIManager getInstance() { return null; }
    public LookAndFeel getLookAndFeel() { return null; }
    public Object getTypeOfStyle(String a0, int a1, int a2) { return null; }
    public boolean hasStyle(String a0) { return false; }
    public void setLookAndFeel(LookAndFeel a0) { }
    public void setThemeProps(Hashtable a0) { }
    public void toggleBidiAlgorithm(boolean a0, boolean a1) { }
}
