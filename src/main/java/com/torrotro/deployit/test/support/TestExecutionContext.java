/*
 * Execution context for tests. It logs through SLF4J, keeps attributes in memory, provides an
 * inspection context and a repository, and reports a fixed task. Execution-context listeners are
 * wrapped when stored as attributes and unwrapped when read. destroy tells every stored state
 * listener that the task went from executing to executed, then drops all attributes. Without a
 * repository argument a fresh InMemoryRepository is used, and without a class the logger is named
 * after this class.
 */
package com.torrotro.deployit.test.support;

import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.engine.tasker.OldExecutionContextListenerCleanupTrigger;
import com.torrotro.deployit.local.message.ProductName;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.test.repository.InMemoryRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestExecutionContext implements ExecutionContext {

    /**
     * Named after the class passed to the constructor, or after TestExecutionContext when none is
     * given.
     */
    private final Logger logger;

    private final Map<String, Object> attributes = Maps.newHashMap();

    /**
     * Not final, because clearInspectionContext swaps in a new instance.
     */
    private TestInspectionContext inspectionContext = new TestInspectionContext();

    private final Repository repository;

    public TestExecutionContext() {
        this(new InMemoryRepository());
    }

    public TestExecutionContext(Class<?> clazz) {
        this(clazz, new InMemoryRepository());
    }

    public TestExecutionContext(Repository repository) {
        this.repository = repository;
        logger = LoggerFactory.getLogger(TestExecutionContext.class);
    }

    public TestExecutionContext(Class<?> clazz, Repository repository) {
        this.repository = repository;
        logger = LoggerFactory.getLogger(clazz);
    }

    @Override
    public void logOutput(String output) {
        logger.info(output);
    }

    @Override
    public void logMsgOutput(ProductName productName, String key, Object... args) {
        logger.info(getMessage(productName, key, args));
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
        // A stored cleanup wrapper is unwrapped, so callers get back the listener they set rather
        // than the wrapper.
        Object attributeValue = attributes.get(name);
        if (attributeValue instanceof OldExecutionContextListenerCleanupTrigger) {
            attributeValue = ((OldExecutionContextListenerCleanupTrigger) attributeValue).getWrappedListener();
        }
        return attributeValue;
    }

    @Override
    public void setAttribute(String name, Object value) {
        Object attributeValue = value;
        // Listeners are stored wrapped together with the attribute name; any other value is stored
        // unchanged.
        if (attributeValue instanceof ExecutionContextListener) {
            attributeValue = new OldExecutionContextListenerCleanupTrigger(name,
                    (ExecutionContextListener) value);
        }
        attributes.put(name, attributeValue);
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public TestInspectionContext getInspectionContext() {
        return inspectionContext;
    }

    @Override
    public ITask getTask() {
        // Builds a new anonymous task on each call, with the fixed id task-1, the user admin and a
        // fresh empty metadata map each time.
        return new ITask() {
            @Override
            public String getId() {
                return "task-1";
            }

            @Override
            public String getUsername() {
                return "admin";
            }

            @Override
            public Map<String, String> getMetadata() {
                return new HashMap<String, String>();
            }
        };
    }

    /**
     * References obtained earlier from getInspectionContext keep pointing at the old instance and
     * its recorded state.
     */
    public void clearInspectionContext() {
        this.inspectionContext = new TestInspectionContext();
    }

    /**
     * The event reports a move from EXECUTING to EXECUTED with a null task, so listeners must not
     * rely on task(). Only stored values that implement ExecutionStateListener are notified.
     * Afterwards all attributes are removed, so getAttribute returns null for every name.
     */
    public void destroy() {
        TaskExecutionStateEvent destroyEvent = new TaskExecutionStateEvent() {

            @Override
            public TaskExecutionState previousState() {
                return TaskExecutionState.EXECUTING;
            }

            @Override
            public TaskExecutionState currentState() {
                return TaskExecutionState.EXECUTED;
            }

            @Override
            public TaskWithSteps task() {
                return null;
            }
        };
        for (Object attr : attributes.values()) {
            if (attr instanceof ExecutionStateListener) {
                ((ExecutionStateListener) attr).taskStateChanged(destroyEvent);
            }
        }
        attributes.clear();
    }
}
