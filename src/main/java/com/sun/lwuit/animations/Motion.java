package com.sun.lwuit.animations;

import com.sun.lwuit.*;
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
public class Motion {
    public static Motion createFrictionMotion(int a0, float a1, float a2) { return null; }
    public static Motion createLinearMotion(int a0, int a1, int a2) { return null; }
    public static Motion createSplineMotion(int a0, int a1, int a2) { return null; }
    public int getSourceValue() { return 0; }
    public int getValue() { return 0; }
    public boolean isFinished() { return false; }
    public void start() { }
}
