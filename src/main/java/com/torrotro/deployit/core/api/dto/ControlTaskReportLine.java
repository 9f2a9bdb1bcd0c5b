/*
 * Holds one row of a control task report, with timing, state, ownership, target and description
 * values. Each setter returns this, so a row can be built in one chained expression, and
 * asReportLine turns a row into a ReportLine by handing a keyed map to ReportLine.fromMap.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.HashMap;

import org.joda.time.DateTime;

@PublicApiRef
public class ControlTaskReportLine {
    private String taskId;
    private DateTime started;
    private DateTime finished;
    private String state;
    private String owner;
    private String taskName;
    private String controlTaskTargetCI;
    private String description;
    /**
     * Stored and returned by its accessors, but asReportLine does not copy it into the map.
     */
    private BlockState block;

    public String getTaskId() {
        return taskId;
    }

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

    public BlockState getBlock() {
        return block;
    }

    public ControlTaskReportLine setBlock(BlockState block) {
        this.block = block;
        return this;
    }

    /**
     * Builds the map with an anonymous HashMap subclass whose initializer block does the puts;
     * line is final so that block can read it. Each key matches its property name, and getter
     * results go in as returned, null ones included. The result carries eight keys, with no block
     * state among them.
     */
    public static ReportLine asReportLine(final ControlTaskReportLine line) {
        return ReportLine.fromMap(new HashMap<String, Object>() {{
            put("taskId", line.getTaskId());
            put("started", line.getStarted());
            put("finished", line.getFinished());
            put("state", line.getState());
            put("owner", line.getOwner());
            put("taskName", line.getTaskName());
            put("controlTaskTargetCI", line.getControlTaskTargetCI());
            put("description", line.getDescription());
        }});
    }
}
