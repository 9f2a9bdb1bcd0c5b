/*
 * Holds one row of a deployment task report, covering timing, status, task type, user,
 * environment, package, rollback and block state. Each setter returns this, so a row is built in
 * one chained expression and read back through the getters. asReportLine turns a row into a
 * ReportLine by building a keyed map and passing it to ReportLine.fromMap, so the map keys, not
 * the field names, are what a ReportLine consumer sees.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.HashMap;

import org.joda.time.DateTime;

@PublicApiRef
public class DeploymentTaskReportLine {
    private String taskId;
    private DateTime startDate;
    private DateTime completionDate;
    private String status;
    private String taskType;
    private String user;
    private String environment;
    private String environmentId;
    private String environmentIdWithoutRoot;
    private String deploymentPackage;
    /**
     * A boxed Boolean, so it can hold null as well as true or false; asReportLine puts whichever
     * of the three it holds.
     */
    private Boolean rolledBack;
    private BlockState block;

    public String getTaskId() {
        return taskId;
    }

    /**
     * Setters return this so calls chain, e.g. new
     * DeploymentTaskReportLine().setTaskId(id).setStatus(status).
     */
    public DeploymentTaskReportLine setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DeploymentTaskReportLine setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getCompletionDate() {
        return completionDate;
    }

    public DeploymentTaskReportLine setCompletionDate(DateTime completionDate) {
        this.completionDate = completionDate;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DeploymentTaskReportLine setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getTaskType() {
        return taskType;
    }

    public DeploymentTaskReportLine setTaskType(String taskType) {
        this.taskType = taskType;
        return this;
    }

    public String getUser() {
        return user;
    }

    public DeploymentTaskReportLine setUser(String user) {
        this.user = user;
        return this;
    }

    public String getEnvironment() {
        return environment;
    }

    public DeploymentTaskReportLine setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public DeploymentTaskReportLine setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
        return this;
    }

    public String getEnvironmentIdWithoutRoot() {
        return environmentIdWithoutRoot;
    }

    public DeploymentTaskReportLine setEnvironmentIdWithoutRoot(String environmentIdWithoutRoot) {
        this.environmentIdWithoutRoot = environmentIdWithoutRoot;
        return this;
    }

    public String getDeploymentPackage() {
        return deploymentPackage;
    }

    public DeploymentTaskReportLine setDeploymentPackage(String deploymentPackage) {
        this.deploymentPackage = deploymentPackage;
        return this;
    }

    public Boolean getRolledBack() {
        return rolledBack;
    }

    public DeploymentTaskReportLine setRolledBack(Boolean rolledBack) {
        this.rolledBack = rolledBack;
        return this;
    }

    public BlockState getBlock() {
        return block;
    }

    public DeploymentTaskReportLine setBlock(BlockState block) {
        this.block = block;
        return this;
    }

    /**
     * Copies eleven of the twelve properties into a map made by an anonymous HashMap subclass's
     * initializer, which can read line because it is final. Two keys differ from their property
     * names: taskType goes under type and deploymentPackage under package, so code reading the
     * ReportLine must use those keys. The block state is not put, and null getter results are
     * stored as null values.
     */
    public static ReportLine asReportLine(final DeploymentTaskReportLine line) {
        return ReportLine.fromMap(new HashMap<String, Object>() {{
            put("taskId", line.getTaskId());
            put("startDate", line.getStartDate());
            put("completionDate", line.getCompletionDate());
            put("status", line.getStatus());
            put("type", line.getTaskType());
            put("user", line.getUser());
            put("environment", line.getEnvironment());
            put("environmentId", line.getEnvironmentId());
            put("environmentIdWithoutRoot", line.getEnvironmentIdWithoutRoot());
            put("package", line.getDeploymentPackage());
            put("rolledBack", line.getRolledBack());
        }});
    }
}
