/*
 * Tracks inspection work: the steps to run, the configuration items discovered and then inspected,
 * and every logged error message. Log and attribute calls are forwarded to whichever backing the
 * constructor set: a wrapped execution context or a plain attribute map. With the map backing,
 * startStepExecution creates a logger named after the running step's class, so later log calls
 * also go there. Steps added with addStep are handed out in insertion order by getNextStep through
 * a shared index. Items move from the discovered map to the inspected map by id.
 */
package com.torrotro.deployit.inspection;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionPlanningContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionContext implements InspectionExecutionContext, InspectionPlanningContext, DeploymentExecutionContext {

    /**
     * Each constructor sets exactly one of context and attributes and rejects null, so the other
     * stays null.
     */
    private ExecutionContext context;
    private Map<String, Object> attributes;
    private Logger stepLogger;
    private List<InspectionStep> steps = Lists.newArrayList();
    /**
     * Position of the step that getNextStep returns next; it only grows.
     */
    private AtomicInteger currentStepIndex = new AtomicInteger(0);

    /**
     * Keyed by item id, so a second item with the same id replaces the first.
     */
    private Map<String, ConfigurationItem> discovered = Maps.newHashMap();

    private Map<String, ConfigurationItem> inspected = Maps.newHashMap();

    private List<String> capturedError = Lists.newArrayList();

    public InspectionContext(ExecutionContext context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public InspectionContext(Map<String, Object> attributes) {
        this.attributes = Preconditions.checkNotNull(attributes);
    }

    /**
     * Only the map-backed context gets a step logger; with a wrapped context, stepLogger stays
     * null and output goes only to that context.
     */
    public void startStepExecution(InspectionStep step) {
        if (attributes != null) {
            stepLogger = LoggerFactory.getLogger(step.getClass());
        }
    }

    public void startStepExecution(Step step) {
        if (attributes != null) {
            stepLogger = LoggerFactory.getLogger(step.getClass());
        }
    }

    public void addStep(InspectionStep step) {
        steps.add(step);
    }

    public void discovered(ConfigurationItem item) {
        discovered.put(item.getId(), item);
    }

    public Map<String, ConfigurationItem> getDiscovered() {
        return discovered;
    }

    public void inspected(ConfigurationItem item) {
        // An item inspected without being discovered first only logs a warning and is still
        // recorded as inspected.
        if (discovered.remove(item.getId()) == null) {
            logger.warn(item + " has been inspected without being discovered");
        }
        inspected.put(item.getId(), item);
    }

    public Map<String, ConfigurationItem> getInspected() {
        return inspected;
    }

    @Override
    public void logOutput(String output) {
        if (context != null) {
            context.logOutput(output);
        }
        if (stepLogger != null) {
            stepLogger.info(output);
        }
    }

    @Override
    public void logError(String error) {
        if (context != null) {
            context.logError(error);
        }
        if (stepLogger != null) {
            stepLogger.error(error);
        }
        // Errors are captured whichever backing is used, so getCapturedError sees every message
        // logged here.
        capturedError.add(error);
    }

    @Override
    public void logError(String error, Throwable t) {
        if (context != null) {
            context.logError(error, t);
        }
        if (stepLogger != null) {
            stepLogger.error(error, t);
        }
        capturedError.add(error);
        // The stack trace is stored as its own entry, so a call with a throwable adds two strings
        // to the captured list.
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            capturedError.add(sw.toString());
        }
    }

    @Override
    public Object getAttribute(String name) {
        // The wrapped context takes precedence over the map.
        if (context != null) {
            return context.getAttribute(name);
        } else if (attributes != null) {
            return attributes.get(name);
        }
        throw new IllegalStateException(this + " has no context and no attributes");
    }

    @Override
    public void setAttribute(String name, Object object) {
        if (context != null) {
            context.setAttribute(name, object);
        }
        // Writes go to whichever backing exists.
        if (attributes != null) {
            attributes.put(name, object);
        }
    }

    public List<InspectionStep> getSteps() {
        return steps;
    }

    /**
     * With two steps, successive calls return step 0, then step 1, then null every time after
     * that.
     */
    public InspectionStep getNextStep() {
        if (currentStepIndex.get() < steps.size()) {
            return steps.get(currentStepIndex.getAndIncrement());
        }
        return null;
    }

    public List<String> getCapturedError() {
        return capturedError;
    }

    /**
     * Used only to warn about items inspected without discovery.
     */
    private static Logger logger = LoggerFactory.getLogger(InspectionContext.class);
}
