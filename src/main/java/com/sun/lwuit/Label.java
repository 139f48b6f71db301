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
public class Label extends Component {
    public Label() {
    }
    public Label(String a0) {
    }
    public Label(Image a0) {
    }
    protected Image icon;
    public Image getIcon() { return null; }
    public int getShiftText() { return 0; }
    public String getSwapedText() { return null; }
    public String getText() { return null; }
    public boolean isCellRenderer() { return false; }
    public boolean isInitialized() { return false; }
    public boolean isTickerEnabled() { return false; }
    public boolean isTickerRunning() { return false; }
    public void setAlignment(int a0) { }
    public void setEndsWith3Points(boolean a0) { }
    public void setGap(int a0) { }
    public void setIcon(Image a0) { }
    public void setShiftText(int a0) { }
    public void setText(String a0) { }
    public void setTextPosition(int a0) { }
    public void setTickerEnabled(boolean a0) { }
    public void setVerticalAlignment(int a0) { }
    public boolean shouldTickerStart() { return false; }
    public void startTicker(long a0, boolean a1) { }
    public void stopTicker() { }
}
