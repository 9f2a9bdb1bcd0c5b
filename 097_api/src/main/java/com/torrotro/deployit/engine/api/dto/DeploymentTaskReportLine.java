/*
 * Holds one row of the deployment task report that ReportService.getTaskReport streams back, as
 * plain mutable fields with a getter and a chaining setter for each. Every setter stores its
 * argument without checks and returns this, so a row can be built in one expression, for example
 * new DeploymentTaskReportLine().setTaskId(id).setStatus(s). No setter order is required, and any
 * field never set stays null.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;

import org.joda.time.DateTime;

/*
    DTO for task report
 */
public class DeploymentTaskReportLine {
    private String taskId;
    /**
     * Nothing here checks that the completion date falls after the start date, and either may be
     * null.
     */
    private DateTime startDate;
    private DateTime completionDate;
    /**
     * Status and task type are free Strings rather than enums, so whatever text the caller passes
     * is kept unchanged.
     */
    private String status;
    private String taskType;
    private String user;
    private String environment;
    private String environmentId;
    /**
     * Set separately from environmentId; nothing in this class keeps the two values consistent.
     */
    private String environmentIdWithoutRoot;
    private String deploymentPackage;
    /**
     * A boxed Boolean, so besides true and false it can be null when never set; unboxing it into a
     * boolean without a null check throws.
     */
    private Boolean rolledBack;

    private BlockState block;

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returning this is what lets the setters be chained; the same pattern holds for every setter
     * below.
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

    /**
     * May return null, as noted on the field.
     */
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
}
