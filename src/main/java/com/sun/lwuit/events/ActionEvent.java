package com.sun.lwuit.events;

import com.sun.lwuit.*;
import com.sun.lwuit.animations.*;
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
public class ActionEvent {
    public ActionEvent(Object a0) {
    }
    public ActionEvent(Object a0, int a1) {
    }
    public void consume() { }
    public int getAuditId() { return 0; }
    public Command getCommand() { return null; }
    public int getKeyEvent() { return 0; }
    public Object getSource() { return null; }
    public boolean isConsumed() { return false; }
}
