/*
 * Adds to TaskInfo the list of its steps, written in XML as a <steps> wrapper with one <step> per
 * entry.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A task with its steps.
 */
@XmlRootElement(name = "full-task-info")
public class FullTaskInfo extends TaskInfo {

    private List<StepInfo> steps = new ArrayList<>();

    @XmlElementWrapper(name = "steps")
    @XmlElement(name = "step")
    public List<StepInfo> getSteps() {
        return steps;
    }

    public void setSteps(List<StepInfo> steps) {
        this.steps = steps;
    }

    /**
     * Appends at the end; after setSteps the list in use is the caller's own, and after
     * setSteps(null) this call throws NullPointerException.
     */
    public void addStep(StepInfo step) {
        steps.add(step);
    }
}
