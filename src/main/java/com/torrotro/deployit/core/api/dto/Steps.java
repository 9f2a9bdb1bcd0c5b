/*
 * Holds the StepInfo entries of one task id, and is marshalled as a steps element with one
 * step-info child per entry.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "steps")
public class Steps extends AbstractDTO {

    /**
     * Starts as an empty list, so add and clear work without first calling setSteps. SetSteps
     * replaces this list with the caller's.
     */
    private List<StepInfo> steps = Lists.newArrayList();
    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setSteps(List<StepInfo> steps) {
        this.steps = steps;
    }

    @XmlElement(name = "step-info")
    public List<StepInfo> getSteps() {
        return steps;
    }


    public void clear() {
        steps.clear();
    }

    public void add(StepInfo object) {
        steps.add(object);
    }

}
