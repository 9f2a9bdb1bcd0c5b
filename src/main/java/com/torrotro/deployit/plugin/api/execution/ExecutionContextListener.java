package com.torrotro.deployit.plugin.api.execution;

/** An execution context attribute that must release what it holds when the task's context ends. */
public interface ExecutionContextListener {
    void contextDestroyed();
}
