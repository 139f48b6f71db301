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
public class Graphics {
    public void clipRect(int a0, int a1, int a2, int a3) { }
    public void drawChar(char a0, int a1, int a2) { }
    public void drawChars(char[] a0, int a1, int a2, int a3, int a4) { }
    public void drawImage(Image a0, int a1, int a2) { }
    public Object drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) { return null; }
    public void drawLine(int a0, int a1, int a2, int a3) { }
    public void drawRGB(int[] a0, int a1, int a2, int a3, int a4, int a5, boolean a6) { }
    public void drawRect(int a0, int a1, int a2, int a3) { }
    public void drawString(String a0, int a1, int a2) { }
    public void fillRect(int a0, int a1, int a2, int a3) { }
    public void fillRect(int a0, int a1, int a2, int a3, byte a4) { }
    public int getClipHeight() { return 0; }
    public int getClipWidth() { return 0; }
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public int getColor() { return 0; }
    public Font getFont() { return null; }
    public int getTranslateX() { return 0; }
    public int getTranslateY() { return 0; }
    public void setClip(int a0, int a1, int a2, int a3) { }
    public void setColor(int a0) { }
    public void setFont(Font a0) { }
    public void translate(int a0, int a1) { }
}
