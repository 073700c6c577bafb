package com.elmevia.compactbtle.helpers;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Process-wide disconnect signal: every disconnect() is handed to the current subscribers of
 * onDisconnect().
 */
public class DisconnectModel {
    private final PublishSubject<Boolean> disconnects = PublishSubject.create();

    public void disconnect() {
        disconnects.onNext(true);
    }

    public Observable<Boolean> onDisconnect() {
        return disconnects;
    }
}
