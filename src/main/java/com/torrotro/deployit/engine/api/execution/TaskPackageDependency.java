/*
 * Immutable pair of an application name and its version, set once in the constructor and only read
 * afterwards.
 */
package com.torrotro.deployit.engine.api.execution;

/**
 * An application version that a task deploys.
 */
public class TaskPackageDependency {

    private final String application;
    private final String version;

    public TaskPackageDependency(String application, String version) {
        this.application = application;
        this.version = version;
    }

    public String getApplication() {
        return application;
    }

    public String getVersion() {
        return version;
    }
}
