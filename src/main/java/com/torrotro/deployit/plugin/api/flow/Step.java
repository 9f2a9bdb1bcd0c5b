package com.torrotro.deployit.plugin.api.flow;

import java.io.Serializable;

/** One action of a task. Steps run by ascending order. */
public interface Step extends Serializable {
    int getOrder();

    String getDescription();

    StepExitCode execute(ExecutionContext ctx) throws Exception;
}
