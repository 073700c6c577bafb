package com.elmevia.compactbtle.helpers;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Holds the session's CO reading in PPM and whether the measurement has finished, and hands each
 * change on to the subscribers of onPPM().
 */
public class COModel {
    private final BehaviorSubject<COModel> changes = BehaviorSubject.createDefault(this);
    private int ppm;
    private boolean finished;

    /**
     * @param peak true when the value is the highest reading of the session rather than the last one
     */
    public void setPPM(int ppm, boolean peak) {
        this.ppm = ppm;
        changes.onNext(this);
    }

    public void finish() {
        finished = true;
        changes.onNext(this);
    }

    public void reset() {
        ppm = 0;
        finished = false;
        changes.onNext(this);
    }

    public int getPPM() {
        return ppm;
    }

    public boolean isFinished() {
        return finished;
    }

    public Observable<COModel> onPPM() {
        return changes;
    }
}
