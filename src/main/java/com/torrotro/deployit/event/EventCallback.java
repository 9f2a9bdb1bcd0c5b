package com.torrotro.deployit.event;

/**
 * A callback applied to objects extending from {@link Event}. Allows for a publish subscribe communication style between objects.
 */
public interface EventCallback<T extends Event> {

    /**
     * Called on the publishing thread while EventBus holds its lock.
     */
    void receive(T event);
}
