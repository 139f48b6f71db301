package com.sun.lwuit;

/**
 * A form shown over another form. The app shows its dialogs as layers of its screens, so it
 * only passes Dialog around as a type.
 */
public class Dialog extends Form {
    public Dialog() {
        super(false);
        initUIID("Dialog");
    }
}
