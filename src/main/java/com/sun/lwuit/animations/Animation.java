package com.sun.lwuit.animations;

import com.sun.lwuit.Graphics;

/**
 * Allows any object to react to events on the EDT thread: a registered animation is
 * ticked on each frame and painted when it asks for it
 */
public interface Animation {
    /**
     * Allows the animation to advance its state on each frame
     * @return true if a repaint is desired or false if no repaint is necessary
     */
    boolean animate();

    /**
     * Draws the animation
     * @param g graphics context
     */
    void paint(Graphics g);
}
