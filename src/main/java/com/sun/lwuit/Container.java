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
public class Container extends Component {
    public Container() {
    }
    public Container(Layout a0) {
    }
    protected boolean shouldLayout;
    public void addComponent(Component a0) { }
    public void addComponent(int a0, Component a1) { }
    public void addComponent(Object a0, Component a1) { }
    public boolean contains(Component a0) { return false; }
    public int getBottomGap() { return 0; }
    public Component getComponentAt(int a0) { return null; }
    public Component getComponentAt(int a0, int a1) { return null; }
    public int getComponentCount() { return 0; }
    public int getComponentIndex(Component a0) { return 0; }
    public Layout getLayout() { return null; }
    public int getLayoutHeight() { return 0; }
    public int getLayoutWidth() { return 0; }
    public Component getNextFocusLeft() { return null; }
    public Component getNextFocusRight() { return null; }
    public int getSideGap() { return 0; }
    public void invalidate() { }
    public boolean isInLayout() { return false; }
    public boolean isParentOf(Component a0) { return false; }
    public void layoutContainer() { }
    public void paintComponent(Graphics a0) { }
    public void refreshTheme() { }
    public void removeAll() { }
    public void removeComponent(Component a0) { }
    public void replace(Component a0, Component a1, Transition a2) { }
    public void revalidate() { }
    public void scrollComponentToVisible(Component a0) { }
    public void setCarousel(Container a0) { }
    public void setHandlesPointerInput(boolean a0) { }
    public void setLayout(Layout a0) { }
    public void setPressed(boolean a0) { }
    public void setScrollable(boolean a0) { }
    public void setScrollableX(boolean a0) { }
    public void setScrollableY(boolean a0) { }
    public void setSelected(boolean a0) { }
    public void setShouldCalcPreferredSizefForInerComponent(boolean a0) { }
    public void setShouldLayout(boolean a0) { }
    public void stopScroll() { }
}
