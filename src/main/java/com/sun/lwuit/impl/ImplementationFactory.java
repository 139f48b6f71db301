package com.sun.lwuit.impl;

/**
 * Creates the port's implementation for Display.init. A port installs its own factory with
 * setInstance before Display is initialized.
 */
public class ImplementationFactory {

    private static ImplementationFactory s_instance = new ImplementationFactory();

    /**
     * The factory Display.init uses.
     */
    public static ImplementationFactory getInstance() {
        return s_instance;
    }

    public static void setInstance(ImplementationFactory factory) {
        s_instance = factory;
    }

    /**
     * The base factory knows no port, so it returns null; ports override this.
     */
    public LWUITImplementation createImplementation() {
        return null;
    }
}
