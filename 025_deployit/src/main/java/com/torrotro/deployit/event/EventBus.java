/*
 * Routes events to callbacks through one static registry keyed by event class, so every caller in
 * the JVM shares the same listeners. publish looks up the event's exact runtime class, so
 * callbacks registered for a superclass or interface are not called. All methods are synchronized
 * on the class, so callbacks run on the publishing thread while that lock is held.
 */
package com.torrotro.deployit.event;

import com.google.common.collect.Lists;
import com.torrotro.deployit.task.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    /**
     * Each list keeps registration order and allows the same callback to appear more than once.
     */
    private static final Map<Class<?>, List<EventCallback<?>>> EVENT_LISTENERS = new HashMap<Class<?>, List<EventCallback<?>>>();

    public static synchronized <E extends Event> void registerForEvent(Class<E> event, EventCallback<E> callback) {
        List<EventCallback<?>> callbackList = EVENT_LISTENERS.get(event);
        if (callbackList == null) {
            callbackList = Lists.newArrayList();
            EVENT_LISTENERS.put(event, callbackList);
        }
        callbackList.add(callback);
    }

    public static synchronized void deregisterForEvent(Class<Task.TaskStateChangeEvent> event, EventCallback<Task.TaskStateChangeEvent> callback) {
        List<EventCallback<?>> callbackList = EVENT_LISTENERS.get(event);
        if (callbackList != null) {
            callbackList.remove(callback);
        }
    }

    /**
     * Does nothing when no callback is registered for this exact class.
     */
    public static synchronized <E extends Event> void publish(E event) {
        List<EventCallback<?>> callbackList = EVENT_LISTENERS.get(event.getClass());
        if (callbackList == null || (callbackList.size() == 0)) {
            return;
        }
        for (EventCallback c : callbackList) {
            c.receive(event);
        }
    }

}
