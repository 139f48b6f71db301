package com.sun.lwuit.geom;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
import com.sun.lwuit.events.*;
import com.sun.lwuit.layouts.*;
import com.sun.lwuit.list.*;
import com.sun.lwuit.plaf.*;
import com.sun.lwuit.impl.*;
import com.sun.lwuit.painter.*;
import com.sun.lwuit.text.*;
import java.util.*;
import java.io.*;

// SKELETON: signatures from the gap catalogue; bodies to be written.
public class Rectangle {
    public Rectangle() {
    }
    public Rectangle(int a0, int a1, int a2, int a3) {
    }
    public int getHeight() { return 0; }
    public int getWidth() { return 0; }
    public int getY() { return 0; }
    public static boolean intersects(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { return false; }
    public void setY(int a0) { }
}
