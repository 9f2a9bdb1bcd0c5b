package com.torrotro.deployit.engine.api.execution;

import com.torrotro.deployit.engine.api.dto.AbstractDto;
import java.util.List;

/**
 * The steps a deployment would run, shown before the task is created.
 */
public class TaskPreview extends AbstractDto {

    private String id;
    private List<StepState> steps;

    public TaskPreview() {
    }

    public TaskPreview(String id, List<StepState> steps) {
        this.id = id;
        this.steps = steps;
    }

    public String getId() {
        return id;
    }

    public List<StepState> getSteps() {
        return steps;
    }
}
