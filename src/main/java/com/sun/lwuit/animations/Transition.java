package com.sun.lwuit.animations;

/**
 * An animation that moves from one component to another, for example when a
 * container replaces a child. The callers only pass it on; no kind is made here.
 */
public abstract class Transition implements Animation {
}
