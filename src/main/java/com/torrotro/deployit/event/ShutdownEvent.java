package com.torrotro.deployit.event;

/**
 * Event sent out when the JVM is shutting down.
 */
public class ShutdownEvent implements Event {

}
