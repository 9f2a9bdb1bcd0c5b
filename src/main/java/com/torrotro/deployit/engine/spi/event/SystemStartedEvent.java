package com.torrotro.deployit.engine.spi.event;

/**
 * Published once the server has started; listeners start their own work on it.
 */
public class SystemStartedEvent {
}
