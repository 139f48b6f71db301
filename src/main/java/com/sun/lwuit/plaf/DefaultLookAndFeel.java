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
public class DefaultLookAndFeel extends LookAndFeel {
    public void bind(Component a0) { }
    public void drawLabel(Graphics a0, Label a1) { }
    protected int drawLabelText(Graphics a0, Label a1, String a2, int a3, int a4, int a5) { return 0; }
    public Image[] getMenuIcons() { return null; }
    public String getTextFieldString(TextField a0) { return null; }
    public int getVerticalScrollWidth() { return 0; }
    public boolean isRTL() { return false; }
    public void setBidiAlgorithm(boolean a0) { }
    public void setDefaultSmoothScrolling(boolean a0) { }
    public void setDisableColor(int a0) { }
    public void setRTL(boolean a0) { }
    public void setReverseSoftButtons(boolean a0) { }
}
