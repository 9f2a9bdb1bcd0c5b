/*
 * A map of named attributes that the steps of one task run share through their execution context.
 * executeSteps creates one at the start of a run and destroys it at the end. destroy notifies each
 * value that implements ExecutionContextListener, logs and continues past a failing one, and then
 * empties the map.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attributes that are shared between the steps of a task execution.
 */
public class ExecutionContextAttributes {

    private Map<String, Object> attributes;

    public ExecutionContextAttributes() {
        attributes = Maps.newHashMap();
    }

    public Map<String, Object> getAttributes() {
        // Returns the backing map itself, so changes made through it change the context.
        return attributes;
    }

    public Object getAttribute(String key) {
       return  attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        // Setting an existing key replaces its value.
        attributes.put(key, value);
    }

    public void destroy() {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Only listener values are notified; all other values are simply dropped by the clear.
            if (entry.getValue() instanceof ExecutionContextListener) {
                // Catching each exception keeps one failing listener from stopping the others.
                try {
                    logger.debug("Invoking StepExecutionContextListener on context attribute " + entry.getKey());
                    ((ExecutionContextListener) entry.getValue()).contextDestroyed();
                } catch (Exception e1) {
                    logger.error("Could not destroy context attribute " + entry.getKey(), e1);
                }
            }
        }
        // Runs after every listener, even failed ones, so no attribute outlives the run.
        attributes.clear();
    }

    private Logger logger = LoggerFactory.getLogger(ExecutionContextAttributes.class);
}
