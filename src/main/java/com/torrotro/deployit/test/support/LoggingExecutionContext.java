/*
 * Test execution context that writes output at info level and errors at error level to an SLF4J
 * logger named after the given class. Attributes are kept in a plain map until destroy notifies
 * those that are listeners and empties the map.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An execution context for tests that writes the step log to the logger of the given class. */
public class LoggingExecutionContext implements ExecutionContext {
    private final Logger logger;
    /**
     * Attributes exist only in this instance. Setting a name again replaces its value, and a null
     * name is accepted by the HashMap.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public LoggingExecutionContext(Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    @Override
    public void logOutput(String output) {
        logger.info(output);
    }

    @Override
    public void logError(String error) {
        logger.error(error);
    }

    @Override
    public void logError(String error, Throwable t) {
        logger.error(error, t);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** Ends the context: attributes that are listeners are told. */
    public void destroy() {
        // Listeners are called in the map's unspecified order. An exception from one stops the
        // loop before the map is cleared.
        for (Object value : attributes.values()) {
            if (value instanceof ExecutionContextListener) {
                ((ExecutionContextListener) value).contextDestroyed();
            }
        }
        attributes.clear();
    }
}
