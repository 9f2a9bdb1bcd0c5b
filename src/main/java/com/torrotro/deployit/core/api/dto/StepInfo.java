/*
 * Describes one task step as a plain bean, with a getter and setter per field. nr is a primitive
 * int, so a step never numbered reads 0, outside the numbering from 1. state and log are free
 * text, and the two dates are Calendars that stay null until set.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Calendar;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One step of a task, numbered from 1, as the REST interface of the 3.x server shows it.
 */
@XmlRootElement(name = "step-info")
public class StepInfo extends AbstractDTO {

    /**
     * With numbering from 1, the third step of a task has nr 3, and 0 tells a step not given a
     * number.
     */
    private int nr;
    private String description;
    private String state;
    /**
     * The two dates are set independently, so either can be present without the other.
     */
    private Calendar startDate;
    private Calendar completionDate;
    private String log;

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
