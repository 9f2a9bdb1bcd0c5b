/*
 * Describes one task in a deployment report as a mutable bag of fourteen fields, filled through
 * setters that each return the same instance so the fields can be set in one chained expression.
 * Nothing here validates or relates the fields to one another, and equals and hashCode are not
 * overridden, so two lines compare by identity.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;

import org.joda.time.DateTime;

/**
 * Only the default constructor exists, so every field starts as null until its setter is called.
 */
public class DeploymentTaskReportLine {
    private String taskId;
    /**
     * Joda DateTime is immutable, so the stored start and completion values cannot change after
     * they are set.
     */
    private DateTime startDate;
    private DateTime completionDate;
    private String status;
    private String taskType;
    private String user;
    private String environment;
    private String environmentId;
    /**
     * Kept separately from environmentId; nothing here derives one from the other, so callers must
     * set both.
     */
    private String environmentIdWithoutRoot;
    private String deploymentPackage;
    /**
     * A Boolean wrapper rather than a boolean, so it has three states: true, false, and null when
     * never set.
     */
    private Boolean rolledBack;
    private BlockState block;
    private String workerName;
    /**
     * Stored independently of taskType; setting one never changes the other.
     */
    private String originalTaskType;

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returning this allows chaining, for example new
     * DeploymentTaskReportLine().setTaskId(id).setStatus(status) yields one line with both fields
     * set and the rest null.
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
     * Returns null when setRolledBack was never called, so unboxing the result to a boolean would
     * throw a NullPointerException.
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

    /**
     * Stores whatever BlockState is given, including null, with no check.
     */
    public DeploymentTaskReportLine setBlock(BlockState block) {
        this.block = block;
        return this;
    }

    public String getWorkerName() {
        return workerName;
    }

    public DeploymentTaskReportLine setWorkerName(String workerName) {
        this.workerName = workerName;
        return this;
    }

    public String getOriginalTaskType() {
        return originalTaskType;
    }

    /**
     * Like the other setters, the value is stored as given, and the same instance is returned for
     * further chaining.
     */
    public DeploymentTaskReportLine setOriginalTaskType(String originalTaskType) {
        this.originalTaskType = originalTaskType;
        return this;
    }
}
