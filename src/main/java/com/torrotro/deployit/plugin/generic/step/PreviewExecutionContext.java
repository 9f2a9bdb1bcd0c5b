/*
 * An ExecutionContext that silently discards all log output and attribute writes. It throws
 * UnsupportedOperationException for attribute reads, repository access and inspection access. Its
 * task reports no user and no metadata.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.services.Repository;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

class PreviewExecutionContext implements ExecutionContext {
    /**
     * getId builds a new random UUID on every call, so one task does not keep a stable id across
     * calls.
     */
    private ITask task = new ITask() {
        @Override
        public String getId() {
            return UUID.randomUUID().toString();
        }

        @Override
        public String getUsername() {
            // No user is attached, so callers that read the username must handle null.
            return null;
        }

        @Override
        public Map<String, String> getMetadata() {
            return Collections.emptyMap();
        }
    };

    public PreviewExecutionContext() {
    }

    @Override
    public void logOutput(String output) {

    }

    @Override
    public void logError(String error, Throwable throwable) {

    }

    @Override
    public void logError(String error) {

    }

    @Override
    public Object getAttribute(String name) {
        // Reads always throw, even for names passed to setAttribute, because setAttribute stores
        // nothing.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(String name, Object value) {
    }

    @Override
    public Repository getRepository() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InspectionContext getInspectionContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITask getTask() {
        return task;
    }
}
