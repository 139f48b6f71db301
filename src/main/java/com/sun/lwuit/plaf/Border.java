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
public class Border {
    protected boolean drawImageToRGB;
    protected Image[] images;
    protected int[] m_argb;
    protected int type;
    public static Border createBevelLowered() { return null; }
    public static Border createBevelLowered(int a0, int a1, int a2, int a3) { return null; }
    public static Border createBevelRaised() { return null; }
    public static Border createBevelRaised(int a0, int a1, int a2, int a3) { return null; }
    public static Border createEmpty() { return null; }
    public static Border createEtchedLowered() { return null; }
    public static Border createEtchedLowered(int a0, int a1) { return null; }
    public static Border createEtchedRaised() { return null; }
    public static Border createEtchedRaised(int a0, int a1) { return null; }
    public static Border createImageBorder(Image a0, Image a1, Image a2) { return null; }
    public static Border createImageBorder(Image a0, Image a1, Image a2, Image a3, Image a4, Image a5, Image a6, Image a7, Image a8) { return null; }
    public static Border createLineBorder(int a0) { return null; }
    public static Border createLineBorder(byte a0, int a1) { return null; }
    public Border createPressedVersion() { return null; }
    public static Border createRoundBorder(byte a0, byte a1) { return null; }
    public static Border createRoundBorder(byte a0, byte a1, int a2) { return null; }
    public Dimension getPrefferedSize() { return null; }
    public void paintBorderBackground(Graphics a0, Component a1) { }
}
