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
public class Image {
    public Image(Object a0) {
    }
    public boolean animate() { return false; }
    public static Image createImage(String a0) { return null; }
    public static Image createImage(int a0, int a1) { return null; }
    public static Image createImage(int a0, int a1, int a2) { return null; }
    public static Image createImage(int[] a0, int a1, int a2) { return null; }
    public static Image createImage(byte[] a0, int a1, int a2) { return null; }
    public static Image createImageFromFileStream(InputStream a0) { return null; }
    public static Image createImageFromFileStream(DataInputStream a0) { return null; }
    public void drawImage(Graphics a0, Object a1, int a2, int a3) { }
    public Image flip(boolean a0) { return null; }
    public Graphics getGraphics() { return null; }
    public int getHeight() { return 0; }
    public Object getImage() { return null; }
    public String getPath() { return null; }
    public int[] getRGB() { return null; }
    public void getRGB(int[] a0, int a1, int a2, int a3, int a4, int a5) { }
    public int getWidth() { return 0; }
    public boolean isOpaque() { return false; }
    public Image rotate(int a0) { return null; }
    public void scale(int a0, int a1) { }
    public Image scaled(int a0, int a1) { return null; }
    public Image subImage(int a0, int a1, int a2, int a3, boolean a4) { return null; }
}
