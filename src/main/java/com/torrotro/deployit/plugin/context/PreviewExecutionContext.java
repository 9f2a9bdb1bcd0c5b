/*
 * An ExecutionContext for previews that drops all logging, keeps no attributes and answers
 * repository and inspection requests with UnsupportedOperationException. Its task is a shared
 * constant with id "preview", no user name and empty metadata.
 */
package com.torrotro.deployit.plugin.context;

import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.services.Repository;

import java.util.Collections;
import java.util.Map;

/** The context a step's preview is made with: what is logged is dropped; there is no repository, inspection or shared attribute. */
public class PreviewExecutionContext implements ExecutionContext {
    /**
     * One task instance serves every preview context, since it holds no state.
     */
    private static final ITask TASK = new ITask() {
        public String getId() { return "preview"; }
        public String getUsername() { return null; }
        public Map<String, String> getMetadata() { return Collections.emptyMap(); }
    };

    public void logOutput(String output) { }
    public void logError(String error) { }
    public void logError(String error, Throwable t) { }
    public Object getAttribute(String name) { return null; }
    /**
     * A set value is dropped, so getAttribute returns null even right after a set.
     */
    public void setAttribute(String name, Object value) { }
    /**
     * Code that needs the repository cannot run under a preview; it gets an
     * UnsupportedOperationException.
     */
    public Repository getRepository() { throw new UnsupportedOperationException("No repository in a preview"); }
    public InspectionContext getInspectionContext() { throw new UnsupportedOperationException("No inspection in a preview"); }
    public ITask getTask() { return TASK; }
}
