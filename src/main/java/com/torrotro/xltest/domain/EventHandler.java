package com.torrotro.xltest.domain;

/** Receives the events the dispatcher sends for the runs it is registered with. */
public interface EventHandler {
    void handle(Event event);
}
