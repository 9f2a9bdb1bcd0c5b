/*
 * Plain data holder for one step of a finished task: description, execution state, full log text,
 * start and completion times, failure count and string metadata, each with a getter and a setter.
 * Both skip queries always return false, so an archived step can never be skipped or marked for
 * skip. Nothing here derives one field from another; the two dates and the failure count are
 * stored exactly as set.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Map;

/** A step as the archive keeps it. */
public class ArchivedStep implements StepState {
    private String description;
    private StepExecutionState state;
    private String log;
    private DateTime startDate;
    private DateTime completionDate;
    private int failureCount;
    /**
     * Starts as an empty map, so a step that was never given metadata returns an empty map rather
     * than null; the setter stores whatever map it gets, including null.
     */
    private Map<String, String> metadata = new HashMap<>();

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public StepExecutionState getState() { return state; }
    public void setState(StepExecutionState state) { this.state = state; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }
    public DateTime getStartDate() { return startDate; }
    public void setStartDate(DateTime startDate) { this.startDate = startDate; }
    public DateTime getCompletionDate() { return completionDate; }
    public void setCompletionDate(DateTime completionDate) { this.completionDate = completionDate; }
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    public Map<String, String> getMetadata() { return metadata; }
    public void setMetadata(Map<String, String> metadata) { this.metadata = metadata; }
    public boolean isSkippable() { return false; }
    public boolean isMarkedForSkip() { return false; }
}
