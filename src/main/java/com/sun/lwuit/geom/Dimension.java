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
public class Dimension {
    public Dimension() {
    }
    public Dimension(int a0, int a1) {
    }
    public int getHeight() { return 0; }
    public int getWidth() { return 0; }
    public void setHeight(int a0) { }
    public void setWidth(int a0) { }
}
