package com.velrerix.PhotoEditor;

/**
 * Timing of the main loop.
 */
public class Timing {
    // Default sleep of the main loop between two state steps, in milliseconds
    public static final int TICK = 100;
}
