/*
 * Holds the animation duration resource id in a static field that code may reassign.
 */
package com.ralnevio.documentreader.api;

/**
 * Integer resource identifiers of the capture screen.
 */
public abstract class Integers {

    public static int animationDuration = R.integer.animation_duration;
}
