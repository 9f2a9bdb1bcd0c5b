/*
 * Summarises a task without its steps: identity, state, dates, step counters, user and the
 * application, version and environment involved. Every field has a plain getter and setter. The
 * three int fields default to 0 and the rest to null. FullTaskInfo builds on this with the step
 * list.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A task as the REST interface of the 3.x server shows it, without its steps.
 */
@XmlRootElement(name = "task-info")
public class TaskInfo extends AbstractDTO {

    private String id;
    private String label;
    /**
     * state is free text; nothing here limits it to a fixed set of values.
     */
    private String state;
    private Calendar startDate;
    private Calendar completionDate;
    /**
     * The two step counters are set separately and are not checked against each other. With
     * StepInfo's numbering from 1, a five-step task on its third step would read nrOfSteps 5 and
     * currentStepNr 3.
     */
    private int nrOfSteps;
    private int currentStepNr;
    private String user;
    private String application;
    private String version;
    private String environment;
    /**
     * A primitive int, so a task whose failures were never set reads 0.
     */
    private int failureCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Calendar completionDate) {
        this.completionDate = completionDate;
    }

    public int getNrOfSteps() {
        return nrOfSteps;
    }

    public void setNrOfSteps(int nrOfSteps) {
        this.nrOfSteps = nrOfSteps;
    }

    public int getCurrentStepNr() {
        return currentStepNr;
    }

    public void setCurrentStepNr(int currentStepNr) {
        this.currentStepNr = currentStepNr;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
}
