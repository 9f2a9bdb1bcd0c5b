package com.torrotro.deployit.plugin.api.flow;

import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.services.Repository;

/** What a running step may use: the task log, attributes shared by the steps of the task, the repository. */
public interface ExecutionContext {
    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    Repository getRepository();

    /** The context that collects discovered items, in an inspection task. */
    InspectionContext getInspectionContext();

    ITask getTask();
}
