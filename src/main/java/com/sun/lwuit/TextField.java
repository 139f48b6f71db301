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
public class TextField extends TextArea {
    protected boolean drawCursor;
    protected Hashtable inputModes;
    protected int keyBack;
    protected int keyFwd;
    protected boolean m_hideVirtualKeyboardOnFocusLost;
    protected boolean m_longClick;
    protected boolean m_textSelected;
    protected boolean pressedAndNotReleased;
    public void addActionListener(ActionListener a0) { }
    public void addFocusListener(FocusListener a0) { }
    public static void addInputMode(String a0, Hashtable a1, boolean a2) { }
    protected void deleteChar(boolean a0) { }
    public int getCharPerKeyCode(int a0, int a1, boolean a2) { return 0; }
    public int getCursorPosition() { return 0; }
    public String getInputMode() { return null; }
    public String[] getInputModeOrder() { return null; }
    public Command installCommands(Command a0, Command a1) { return null; }
    protected boolean isCursorPositionCycle() { return false; }
    public boolean isGrowByContent() { return false; }
    public void onClick() { }
    public void removeCommands(Command a0, Command a1, Command a2) { }
    public void setAutoComplete(IAutoCompleteDictionary a0) { }
    public void setColumns(int a0) { }
    public void setCommitTimeout(int a0) { }
    public void setCursorPosition(int a0) { }
    public static void setDefaultChangeInputModeKey(char a0) { }
    public void setGrowByContent(boolean a0) { }
    public void setImeAction(int a0) { }
    public void setInputMethodActionListener(IInputMethodActionListener a0) { }
    public void setInputMode(String a0) { }
    public void setInputModeOrder(String[] a0) { }
    public void setMaxSize(int a0) { }
    public static void setQwertyAutoDetect(boolean a0) { }
    public static void setQwertyDevice(boolean a0) { }
    public void setReplaceMenu(boolean a0) { }
}
