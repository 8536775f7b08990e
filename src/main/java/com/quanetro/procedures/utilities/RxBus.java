/*
 * A process-wide event bus built on a PublishSubject, so subscribers receive only events sent
 * after they subscribe. The SerializedSubject wrapper lets several threads call send at once.
 */
package com.quanetro.procedures.utilities;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app's one event bus: every screen, service and worker posts and listens here.
 */
public class RxBus {
    private static final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static void send(Object event) {
        bus.onNext(event);
    }

    public static Observable<Object> toObserverable() {
        return bus;
    }
}
