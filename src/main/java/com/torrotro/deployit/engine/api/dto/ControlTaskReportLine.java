/*
 * Holds one row of the control task report that ReportService.getControlTasksReport streams back,
 * as mutable fields with a getter and a chaining setter for each. Each setter stores its argument
 * unchecked and returns this, so a row is filled in one chained expression, in any order, with
 * unset fields left null.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import org.joda.time.DateTime;

@PublicApiRef
public class ControlTaskReportLine {
    private String taskId;
    /**
     * Start and finish times are independent; no check ties finished to started, and either may be
     * null.
     */
    private DateTime started;
    private DateTime finished;
    /**
     * State is kept as free text, so any value passed in is stored as is.
     */
    private String state;
    private String owner;
    private String taskName;
    /**
     * The target is kept as a plain String rather than a structured type.
     */
    private String controlTaskTargetCI;

    private String description;
    private BlockState block;


    public String getTaskId() {
        return taskId;
    }

    /**
     * Returns this so calls chain, for example new
     * ControlTaskReportLine().setTaskId(id).setState(s).
     */
    public ControlTaskReportLine setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public ControlTaskReportLine setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public DateTime getFinished() {
        return finished;
    }

    public ControlTaskReportLine setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public String getState() {
        return state;
    }

    public ControlTaskReportLine setState(String state) {
        this.state = state;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public ControlTaskReportLine setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public String getTaskName() {
        return taskName;
    }

    public ControlTaskReportLine setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public String getControlTaskTargetCI() {
        return controlTaskTargetCI;
    }

    public ControlTaskReportLine setControlTaskTargetCI(String controlTaskTargetCI) {
        this.controlTaskTargetCI = controlTaskTargetCI;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ControlTaskReportLine setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Null when setBlock was never called.
     */
    public BlockState getBlock() {
        return block;
    }

    public ControlTaskReportLine setBlock(BlockState block) {
        this.block = block;
        return this;
    }
}
