package com.zendelix.skyline.main.opengl;

import ao.d_2;

import mo.b_2;

/**
 * A frame per second counter
 */
public class FPSCounter {

    private String name;
    /**
     * The one-second window starts at construction.
     */
    private long startTime = System.nanoTime();
    private int frames = 0;
    private b_2<Integer> counterSubject = b_2.i0();

    public boolean enabled = false;

    public FPSCounter(String name) {
        this.name = name;
    }

    public d_2<Integer> getObservable() {
        return counterSubject.a();
    }

    /**
     * When disabled, frames are not counted, and the window does not restart.
     */
    public void logFrame() {
        if (!enabled) {
            return;
        }

        frames++;
        // Once at least a second has passed, the count is emitted and reset, so it is roughly
        // frames per second.
        if (System.nanoTime() - startTime >= 1000L * 1000 * 1000) {
            counterSubject.d(frames);
            frames = 0;
            startTime = System.nanoTime();
        }
    }

}
