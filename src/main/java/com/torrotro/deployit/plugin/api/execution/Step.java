package com.torrotro.deployit.plugin.api.execution;

import java.io.Serializable;

/** One action of a task, run with a context of type C. */
public interface Step<C extends ExecutionContext> extends Serializable {
    String getDescription();

    Result execute(C ctx) throws Exception;

    enum Result {
        Success, Fail, Warn
    }
}
