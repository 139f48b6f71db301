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
public class Form extends Container {
    public Form(boolean a0) {
    }
    public Form(String a0) {
    }
    public static int backSK;
    public static int backspaceSK;
    public static int callSK;
    protected Command clearCommand;
    public static int clearSK;
    protected Component dragged;
    protected Vector focusDownSequence;
    protected boolean fullScreen;
    public static int leftSK;
    public static int rightSK;
    public static int rightSK2;
    public static int searchSK;
    public void addCommand(Command a0) { }
    public void addCommand(Command a0, int a1) { }
    protected void addPasteCommand() { }
    public void clearFocusVectors() { }
    protected Style createUnselectedStyle() { return null; }
    public void deregisterAnimated(Animation a0) { }
    public Command getBackCommand() { return null; }
    public Command getCallCommand() { return null; }
    public Command getCommand(int a0) { return null; }
    public int getCommandCount() { return 0; }
    public ActionListener getCommandListener() { return null; }
    public Container getContentPane() { return null; }
    public Component getDragged() { return null; }
    public int getFocusPosition(Component a0) { return 0; }
    public Component getFocused() { return null; }
    public Command getSearchCommand() { return null; }
    protected void initFocusDown() { }
    public boolean isReverseSoftButtons() { return false; }
    public void onMakeMenu() { }
    public void onMenuCommand(int a0) { }
    protected void onShow() { }
    public void recordEvent(int[] a0) { }
    public void registerAnimated(Animation a0) { }
    public void removeAllCommands() { }
    public void removeCommand(Command a0) { }
    public void rotateGestureCompleted(int a0) { }
    public void rotateGestureOccured(int a0, int a1, int a2) { }
    public void rotateGestureStarted(int a0, int a1) { }
    public void scaleGestureCompleted(int a0, int a1) { }
    public void scaleGestureOccured(int a0, int a1, int a2, int a3) { }
    public void scaleGestureStarted(int a0, int a1) { }
    public void setBackCommand(Command a0) { }
    public void setCallCommand(Command a0) { }
    public void setClearCommand(Command a0) { }
    public void setCommandListener(ActionListener a0) { }
    public void setDraggedComponent(Component a0) { }
    public void setFocused(Component a0) { }
    public void setMenuBar(Container a0) { }
    public void setSearchCommand(Command a0) { }
    public void setTintColor(int a0) { }
    public void setTitle(String a0) { }
    public void show() { }
    protected void showNotify() { }
    protected void sizeChanged(int a0, int a1) { }
}
