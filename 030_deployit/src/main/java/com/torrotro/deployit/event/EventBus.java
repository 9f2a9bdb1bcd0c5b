package com.torrotro.deployit.event;

import com.google.common.collect.Lists;
import com.torrotro.deployit.task.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple event publisher. Registered callbacks will be called on publishing.
 */
public class EventBus {

    /**
     * Shared by the whole JVM and keyed by the exact event class.
     */
    private static final Map<Class<?>, List<EventCallback<?>>> EVENT_LISTENERS = new HashMap<>();

    /**
     * Register for a certain event type.
     *
     * @param type     type of event to register for
     * @param callback callback receiving the event
     * @param <E>      the class of the event
     */
    @SuppressWarnings("unchecked")
    public synchronized static <E extends Event> void registerForEvent(Class<E> type, EventCallback<E> callback) {
        // The callback list for a type is created on its first registration.
        List<EventCallback<?>> callbacks = EVENT_LISTENERS.get(type);
        if (callbacks == null) {
            callbacks = Lists.newArrayList();
            EVENT_LISTENERS.put(type, callbacks);
        }
        callbacks.add(callback);
    }

    /**
     * De-register for an event. The registered callback will no longer be called when an event of this type is published.
     *
     * @param type       type of event to de-register for
     * @param eventReply callback to remove
     */
    public synchronized static void deregisterForEvent(Class<Task.TaskStateChangeEvent> type, EventCallback<Task.TaskStateChangeEvent> eventReply) {
        List<EventCallback<?>> callbacks = EVENT_LISTENERS.get(type);
        if (callbacks != null) {
            callbacks.remove(eventReply);
        }
    }

    /**
     * Publish an event. All registered callbacks for this events type will receive the event by calling {@link EventCallback#receive(Event)}.
     *
     * @param event    event to publish
     * @param <E> the class of the event
     */
    @SuppressWarnings("unchecked")
    public synchronized static <E extends Event> void publish(final E event) {
        // Lookup uses the event's runtime class, so callbacks registered for a superclass or
        // interface do not receive it.
        List<EventCallback<?>> callbacks = EVENT_LISTENERS.get(event.getClass());
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }
        // Callbacks run on the publishing thread, in registration order, while the class lock is
        // held, so a slow callback delays every other publish and register call.
        for (EventCallback callback : callbacks) {
            callback.receive(event);
        }
    }
}
