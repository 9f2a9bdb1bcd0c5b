/*
 * Serializable per-task store of named attributes that also links the task to an event bus. Stored
 * values are offered to the bus when they are set and withdrawn when they are removed, and task
 * and step state events are posted through it. The bus is transient, so after deserialization it
 * stays null until initWithBus is called again; that call registers every stored value, and
 * publishing before it fails a state check.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import nl.javadude.t2bus.EventHandlerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaskExecutionContext implements Serializable {

    /**
     * Not serialized with the task; TaskRunner's constructor supplies a new one.
     */
    private transient EventBusAdapter bus;
    private Map<String,Object> attributes = Maps.newHashMap();
    private TaskInspectionContext inspectionContext;

    /**
     * Listeners are keyed by class name, so of two listeners of the same class only the last is
     * kept; they join the bus later, in initWithBus.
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

    /**
     * Before initWithBus the bus field is null; initWithBus later registers every value stored by
     * then.
     */
    public void setAttribute(String name, Object value) {
        EventBusAdapter.tryRegister(value, bus);
        attributes.put(name, value);
    }

    public void unsetAttribute(String name) {
        // The value is looked up before removal so the bus can drop it.
        EventBusAdapter.tryUnregister(attributes.get(name), bus);
        attributes.remove(name);
    }

    public InspectionContext getInspectionContext() {
    	// The constructor accepts a null inspection context, so this check turns that case into a
    	// clear failure.
    	Preconditions.checkState(inspectionContext != null, "InspectionContext is not set, are you currently running an Inspection?");
		return inspectionContext;
	}

	void initWithBus(EventBusAdapter bus) {
        this.bus = bus;
        for (Object o : this.attributes.values()) {
            EventBusAdapter.tryRegister(o, this.bus);
        }
    }

    /**
     * The overloads that take a handler strategy let the caller choose how listener errors are
     * treated; TaskRunner passes a throwing strategy so they surface as BusException.
     */
    void publish(TaskExecutionStateEvent e, EventHandlerStrategy handler) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        this.bus.post(e, handler);
    }

    void publish(StepExecutionStateEvent e, EventHandlerStrategy handler) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        this.bus.post(e, handler);
    }

    void publish(TaskExecutionStateEvent e) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        this.bus.post(e);
    }

    void publish(StepExecutionStateEvent e) {
        Preconditions.checkState(bus != null, "No EventBus is set on the context");
        this.bus.post(e);
    }

    Map<String, Object> getAttributes() {
        // Returns the live map, so changes through it do not go through bus registration.
        return attributes;
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskExecutionContext.class);

}
