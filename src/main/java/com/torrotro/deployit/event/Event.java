package com.torrotro.deployit.event;

/**
 * An event which corresponds to an instance of an {@link EventCallback} implementation.
 */
public interface Event {
}
