/*
 * Holds the state that the steps of one task share: a name-keyed attribute map, an optional
 * inspection context, and a repository and event bus that exist only at runtime. Listener
 * attributes are registered on the bus in two ways: those already stored are registered when
 * init() runs, and those set later are registered by setAttribute(). The package-private publish
 * methods then pass task and step events to them.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.services.Repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import nl.javadude.t2bus.EventHandlerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context of a task, shared by the {@link com.torrotro.deployit.plugin.api.flow.Step}s that it executes. The event bus
 * and repository are only available on this object at runtime. Attributes that are listeners are registered on the
 * event bus and are notified of task and step state changes.
 *
 * Listeners passed at construction are identified by <code>getClass().getName()</code>.
 */
public final class TaskExecutionContext implements Serializable {
    /**
     * Transient, so a deserialized context has a null bus and repository until init() runs, and
     * every publish method fails its state check before then.
     */
    private transient EventBusAdapter bus;
    private transient Repository repository;
    /**
     * Only this map and the inspection context are serialized, so listeners stored here come back
     * with a recovered task.
     */
    private Map<String, Object> attributes = Maps.newHashMap();
    private TaskInspectionContext inspectionContext;

    /**
     * Listeners are keyed by class name, so when two listeners share a class only the later one
     * stays in the map.
     */
    TaskExecutionContext(List<ExecutionStateListener> listeners, TaskInspectionContext context) {
        for (ExecutionStateListener listener : listeners) {
            attributes.put(listener.getClass().getName(), listener);
        }
        this.inspectionContext = context;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        // Before init() the bus is null and this registers nothing; init() later registers every
        // listener already stored.
        EventBusAdapter.tryRegister(value, bus);
        attributes.put(name, value);
    }

    public void unsetAttribute(String name) {
        // A name that is absent, or a value that is not a listener, leaves the bus untouched.
        EventBusAdapter.tryUnregister(attributes.get(name), bus);
        attributes.remove(name);
    }

    public InspectionContext getInspectionContext() {
        // Null when the context was built without one, and this check then throws.
        Preconditions.checkState(inspectionContext!=null, "InspectionContext is not set, are you currently running an Inspection?");
        return inspectionContext;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Called from the TaskRunner constructor. It must come before any publish, and it registers
     * each stored attribute that is a listener.
     */
    void init(EventBusAdapter bus, Repository repository) {
        this.bus = bus;
        this.repository = repository;
        for (Object o : attributes.values()) {
            EventBusAdapter.tryRegister(o,this.bus);
        }
    }

    void publish(TaskExecutionStateEvent e, EventHandlerStrategy handler) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        bus.post(e, handler);
    }

    void publish(StepExecutionStateEvent e, EventHandlerStrategy handler) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        bus.post(e, handler);
    }

    void publish(TaskExecutionStateEvent e) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        bus.post(e);
    }

    void publish(StepExecutionStateEvent e) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        bus.post(e);
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskExecutionContext.class);

}
