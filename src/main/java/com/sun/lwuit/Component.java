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
public class Component implements Animation {
    public static final int BOTTOM = 0;
    public boolean animate() { return false; }
    protected Dimension calcPreferredSize() { return null; }
    protected Dimension calcScrollSize() { return null; }
    public boolean contains(int a0, int a1) { return false; }
    protected void deinitialize() { }
 void fireActionEvent() { }
    protected void fireClicked() { }
    protected void focusGainedInternal() { }
 void focusLostInternal() { }
    public int getAbsoluteX() { return 0; }
    public int getAbsoluteY() { return 0; }
    protected Border getBorder() { return null; }
    public Rectangle getBounds() { return null; }
    public Form getComponentForm() { return null; }
    public Style getDisabledStyle() { return null; }
    public int getHeight() { return 0; }
    public Component getNextFocusDown() { return null; }
    public Component getNextFocusUp() { return null; }
    public Container getParent() { return null; }
    public int getPreferredH() { return 0; }
    public Dimension getPreferredSize() { return null; }
    public int getPreferredW() { return 0; }
    public Style getPressedStyle() { return null; }
    public Dimension getScrollDimension() { return null; }
    public int getScrollX() { return 0; }
    public int getScrollY() { return 0; }
    public Style getSelectedStyle() { return null; }
    public boolean getShouldCalcPreferredSize() { return false; }
    public Style getStyle() { return null; }
    public String getUIID() { return null; }
    public Style getUnselectedStyle() { return null; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean handlesInput() { return false; }
    public boolean hasFocus() { return false; }
    protected void initComponent() { }
    public boolean isEnabled() { return false; }
    public boolean isFocusable() { return false; }
    public boolean isRTL() { return false; }
    public boolean isScrollableX() { return false; }
    public boolean isScrollableY() { return false; }
    protected boolean isSelectableInteraction() { return false; }
    public boolean isVisible() { return false; }
    public void keyPressed(int a0) { }
    public void keyReleased(int a0) { }
    public void keyRepeated(int a0) { }
    protected void laidOut() { }
    public void onPointerExit(int a0, int a1) { }
    public void onPointerPressed(int a0, int a1) { }
    public void onPointerSelect(int a0, int a1) { }
    public void onScrollDone() { }
    public void onScrollStart() { }
    public void paint(Graphics a0) { }
    public void paintBackground(Graphics a0) { }
    public void paintBackgrounds(Graphics a0) { }
    public void paintInternal(Graphics a0) { }
    public void paintNoClip(Graphics a0) { }
    protected String paramString() { return null; }
    public void pointerDragged(int a0, int a1) { }
    public void pointerDragged(int[] a0, int[] a1) { }
    public void pointerPressed(int a0, int a1) { }
    public void pointerPressed(int[] a0, int[] a1) { }
    public void pointerReleased(int a0, int a1) { }
    public void pointerReleased(int[] a0, int[] a1) { }
    public void repaint() { }
    public void repaint(int a0, int a1, int a2, int a3) { }
    public void resetPreferredSize() { }
    public void scrollRectToVisible(Rectangle a0, Component a1) { }
    public void setCellRenderer(boolean a0) { }
    public void setEnabled(boolean a0) { }
    public void setFocus(boolean a0) { }
    public void setFocusPainted(boolean a0) { }
    public void setFocusable(boolean a0) { }
    public void setHandlesInput(boolean a0) { }
    public void setHeight(int a0) { }
    public void setIsScrollVisible(boolean a0) { }
    public void setNextFocusDown(Component a0) { }
    public void setNextFocusLeft(Component a0) { }
    public void setNextFocusRight(Component a0) { }
    public void setNextFocusUp(Component a0) { }
    public void setPreferredH(int a0) { }
    public void setPreferredSize(Dimension a0) { }
    public void setPreferredW(int a0) { }
    public void setRTL(boolean a0) { }
    public void setScrollX(int a0) { }
    public void setScrollY(int a0) { }
    protected void setShouldCalcPreferredSize(boolean a0) { }
    public void setSize(Dimension a0) { }
    public void setSmoothScrolling(boolean a0) { }
    public void setUIID(String a0) { }
    public void setVisible(boolean a0) { }
    public void setWidth(int a0) { }
    public void setX(int a0) { }
    public void setY(int a0) { }
}
