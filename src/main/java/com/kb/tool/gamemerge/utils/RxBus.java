/*
 * Process-wide event bus: post pushes any object into one shared subject, and observe gives a
 * stream of only the events of a chosen class.
 */
package com.kb.tool.gamemerge.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {
    private volatile static RxBus instance;
    private final Subject<Object> bus;
    private final Map<Class<?>, Object> stickyEvents;

    private RxBus() {
        // toSerialized lets post be called from several threads, such as the installer's executor
        // thread.
        bus = PublishSubject.create().toSerialized();
        stickyEvents = new ConcurrentHashMap<>();
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                // Checked again under the lock so two racing threads create only one bus.
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a stream of the posted events for the given event type.
     */
    public <T> Observable<T> observe(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public void post(Object event) {
        // A PublishSubject hands each event only to observers already subscribed; nothing is
        // replayed later.
        bus.onNext(event);
    }
}
