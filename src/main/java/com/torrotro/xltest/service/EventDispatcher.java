/*
 * Keeps a handler list per run id in a concurrent map and delivers each event to a copy of that
 * run's list. Handlers registered or removed during a delivery therefore affect only later events.
 * A run without registrations gets no delivery at all.
 */
package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.TestRunId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/** Sends the events of a test run to the handlers registered for that run, in the order they were registered. */
@Component
public class EventDispatcher {
    private final Map<TestRunId, List<EventHandler>> handlers = new ConcurrentHashMap<>();

    public void registerHandler(TestRunId testRunId, EventHandler handler) {
        // computeIfAbsent creates the run's list atomically; duplicates are kept, so a handler
        // registered twice receives each event twice.
        handlers.computeIfAbsent(testRunId, id -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void unregisterAll(TestRunId testRunId) {
        handlers.remove(testRunId);
    }

    public List<EventHandler> getRunSpecificEventHandlers(TestRunId testRunId) {
        // Returns a copy, so callers may change it without touching the registrations.
        return new ArrayList<>(handlers.getOrDefault(testRunId, List.of()));
    }

    public void notify(TestRunId testRunId, Event event) {
        for (EventHandler handler : getRunSpecificEventHandlers(testRunId)) {
            handler.handle(event);
        }
    }
}
