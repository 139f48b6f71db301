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
public class Display {
    public static final int GAME_DOWN = 0;
    public void activateSymbols() { }
    public void callSerially(Runnable a0) { }
    public void callSeriallyAndWait(Runnable a0) { }
    public void deactivateSymbols() { }
    public int getCallKeyCode() { return 0; }
    public Form getCurrent() { return null; }
    public int getDisplayHeight(Form a0) { return 0; }
    public int getDisplayWidth(Form a0) { return 0; }
    public int getFullScreenHeight() { return 0; }
    public int getFullScreenWidth() { return 0; }
    public int getGameAction(int a0) { return 0; }
    public LWUITImplementation getImplementation() { return null; }
    public static Display getInstance() { return null; }
    public int getKeyCode(int a0) { return 0; }
    public float getLastDragSpeed(boolean a0) { return 0; }
    public int getMuteKeyCode() { return 0; }
    public int getVolumeDownKeyCode() { return 0; }
    public int getVolumeUpKeyCode() { return 0; }
    public static void init(Object a0) { }
    public boolean isEditing(TextArea a0) { return false; }
    public boolean isEdt() { return false; }
    public boolean isThirdSoftButton() { return false; }
    public void keyPressed(int a0) { }
    public void keyReleased(int a0) { }
    public void onExit() { }
    public void pointerPressed(int[] a0, int[] a1) { }
    public void pointerReleased(int[] a0, int[] a1) { }
    public void requestEdit(TextField a0) { }
    public void resetDisplay() { }
    public void rotateGestureCompleted(float a0) { }
    public void rotateGestureOccured(float a0, float a1, float a2) { }
    public void rotateGestureStarted(float a0, float a1) { }
    public void scaleGestureCompleted(float a0, float a1) { }
    public void scaleGestureOccured(float a0, float a1, float a2, float a3) { }
    public void scaleGestureStarted(float a0, float a1) { }
    public static void setEdtExceptionDialog(boolean a0) { }
    public void setShouldCalcDragSpeed(boolean a0, boolean a1) { }
    public void setThirdSoftButton(boolean a0) { }
    public void sizeChanged(int a0, int a1) { }
}
