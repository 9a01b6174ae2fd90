/*
 * Counts frames passed to logFrame and, once at least a second has passed, publishes the count and
 * starts a new window; nothing is counted while disabled.
 */
package com.zendelix.skyline.main.opengl;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A frame per second counter
 */
public class FPSCounter {

    private String name;
    private long startTime = System.nanoTime();
    private int frames = 0;
    private PublishSubject<Integer> counterSubject = PublishSubject.create();

    public boolean enabled = false;

    public FPSCounter(String name) {
        this.name = name;
    }

    public Observable<Integer> getObservable() {
        return counterSubject.asObservable();
    }

    public void logFrame() {
        if (!enabled) {
            return;
        }

        frames++;
        // The window start is set at construction, so the first frame after a long disabled spell
        // reports at once.
        if (System.nanoTime() - startTime >= 1000L * 1000 * 1000) {
            counterSubject.onNext(frames);
            frames = 0;
            startTime = System.nanoTime();
        }
    }

}
