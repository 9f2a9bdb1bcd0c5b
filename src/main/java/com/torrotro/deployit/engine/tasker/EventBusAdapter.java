/*
 * Wraps a T2Bus for one task's context. Each ExecutionStateListener is wrapped in an
 * EventListenerAdapter whose @Subscribe methods pass step and task events on to it. A map from
 * each listener to its wrapper lets unregister() find the exact object the bus holds. The static
 * try methods accept any value and a null bus, so callers can pass arbitrary attribute values
 * through them.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;

import java.util.Map;

import nl.javadude.t2bus.EventHandlerStrategy;
import nl.javadude.t2bus.Subscribe;
import nl.javadude.t2bus.T2Bus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for dealing with listeners.
 */
class EventBusAdapter {


    private T2Bus bus = new T2Bus();
    /**
     * Needed because the bus holds the wrappers, not the listeners themselves.
     */
    private Map<ExecutionStateListener, EventListenerAdapter> listeners = Maps.newHashMap();

    /**
     * The strategy controls how listener failures are handled; TaskRunner passes a
     * ThrowingEventHandlerStrategy.
     */
    void post(Object e,EventHandlerStrategy handler) {
        logger.debug("Post: {}", e);
        bus.post(e,handler);
    }

    void post(Object e) {
        logger.debug("Post: {}", e);
        bus.post(e);
    }

    /**
     * Values that are not listeners, and a null bus from a context that has not been initialized
     * yet, are ignored.
     */
    static void tryRegister(Object value, EventBusAdapter bus) {
        if (value instanceof ExecutionStateListener && bus != null) {
            bus.register((ExecutionStateListener) value);
        }
    }

    void register(ExecutionStateListener l) {
        logger.debug("Registering event listener: {}",l);
        EventListenerAdapter a = new EventListenerAdapter(l);
        bus.register(a);
        listeners.put(l, a);
    }

    void unregister(ExecutionStateListener l) {
        bus.unregister(listeners.remove(l));
    }

    public static void tryUnregister(Object value, EventBusAdapter bus) {
        if (value instanceof ExecutionStateListener && bus != null) {
            bus.unregister((ExecutionStateListener) value);
        }
    }

    static class EventListenerAdapter {
        private ExecutionStateListener listener;

        public EventListenerAdapter(ExecutionStateListener listener) {
            this.listener = listener;
        }

        @Subscribe
        public void stepStateChanged(StepExecutionStateEvent event) {
            listener.stepStateChanged(event);
        }

        @Subscribe
        public void taskStateChanged(TaskExecutionStateEvent event) {
            listener.taskStateChanged(event);
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(T2Bus.class);
}
