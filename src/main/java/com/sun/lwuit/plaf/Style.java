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
public class Style {
    public Style() {
    }
    public Style(Style a0) {
    }
    protected int modifiedFlag;
    public void addStyleListener(Component a0) { }
    public int getBgColor() { return 0; }
    public Image getBgImage() { return null; }
    public Painter getBgPainter() { return null; }
    public int getBgTransparency() { return 0; }
    public Border getBorder() { return null; }
    public int getFgColor() { return 0; }
    public Image getFgImage() { return null; }
    public Font getFont() { return null; }
    public int getMargin(int a0) { return 0; }
    public int getMargin(boolean a0, int a1) { return 0; }
    public int getPadding(int a0) { return 0; }
    public int getPadding(boolean a0, int a1) { return 0; }
    public boolean isModified() { return false; }
    public void merge(Style a0) { }
    public void setBackgroundAlignment(byte a0, boolean a1) { }
    public void setBackgroundGradientEndColor(int a0, boolean a1) { }
    public void setBackgroundGradientRelativeX(int a0, boolean a1) { }
    public void setBackgroundGradientRelativeY(int a0, boolean a1) { }
    public void setBackgroundGradientStartColor(int a0, boolean a1) { }
    public void setBackgroundType(byte a0) { }
    public void setBackgroundType(byte a0, boolean a1) { }
    public void setBgColor(int a0) { }
    public void setBgColor(int a0, boolean a1) { }
    public void setBgImage(Image a0) { }
    public void setBgImage(Image a0, boolean a1) { }
    public void setBgPainter(Painter a0) { }
    public void setBgSelectionColor(int a0) { }
    public void setBgTransparency(int a0) { }
    public void setBgTransparency(int a0, boolean a1) { }
    public void setBorder(Border a0) { }
    public void setBorder(Border a0, boolean a1) { }
    public void setFgColor(int a0) { }
    public void setFgColor(int a0, boolean a1) { }
    public void setFgImage(Image a0, boolean a1) { }
    public void setFgSelectionColor(int a0) { }
    public void setFont(Font a0) { }
    public void setFont(Font a0, boolean a1) { }
    public void setMargin(int a0, int a1) { }
    public void setMargin(int a0, int a1, boolean a2) { }
    public void setMargin(int a0, int a1, int a2, int a3) { }
    public void setPadding(int a0, int a1) { }
    public void setPadding(int a0, int a1, boolean a2) { }
    public void setPadding(int a0, int a1, int a2, int a3) { }
    public static void setStyleCompatibilityMode(boolean a0) { }
}
