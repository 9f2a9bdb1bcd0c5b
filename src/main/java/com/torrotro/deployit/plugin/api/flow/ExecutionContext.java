package com.torrotro.deployit.plugin.api.flow;

import com.torrotro.deployit.local.message.ProductName;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.services.Repository;

/** What a running step may use: the task log, attributes shared by the steps of the task, the repository. */
public interface ExecutionContext {
    void logOutput(String output);

    void logError(String error);

    void logError(String error, Throwable t);

    /** Logs the error text as given (the caller ends its lines). */
    default void logErrorRaw(String error) {
        logError(error);
    }

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    Repository getRepository();

    /** The context that collects discovered items, in an inspection task. */
    InspectionContext getInspectionContext();

    ITask getTask();

    /** A message of the product's message bundle with its arguments filled in. */
    default String getMessage(ProductName productName, String key, Object... args) {
        return productName.getMessage(key, args);
    }

    /** Logs a message of the product's message bundle as output. */
    default void logMsgOutput(ProductName productName, String key, Object... args) {
        logOutput(getMessage(productName, key, args));
    }
}
