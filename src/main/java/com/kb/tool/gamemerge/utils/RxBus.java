package com.kb.tool.gamemerge.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    private volatile static RxBus instance;
    private final a.a.g.c<Object> bus;
    private final Map<Class<?>, Object> stickyEvents;

    private RxBus() {
        bus = a.a.g.a_2.b().c();
        stickyEvents = new ConcurrentHashMap<>();
    }

    /**
     * The volatile field and the second null check inside the lock ensure that only one instance
     * is ever built and that other threads see it fully constructed.
     */
    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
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
    public <T> a.a.a_2<T> observe(Class<T> eventType) {
        return bus.b(eventType);
    }

    public void post(Object event) {
        bus.a(event);
    }
}
