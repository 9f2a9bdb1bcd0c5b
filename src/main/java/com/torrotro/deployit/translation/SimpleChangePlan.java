/*
 * Holds the single change given at construction and collects the steps added later, exposing both
 * through getters. execute always throws, so this plan only carries data and never runs anything.
 */
package com.torrotro.deployit.translation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;

import java.util.List;
import java.util.Map;

public class SimpleChangePlan implements ChangePlan {
    private List<Change<?>> changes = Lists.newArrayList();
    private List<Step> steps = Lists.newArrayList();
    
    public SimpleChangePlan(Change<?> change) {
        changes.add(change);
    }

    @Override
    public List<Change<?>> getChanges() {
        return changes;
    }

    @Override
    public void addSteps(List<Step> steps) {
        this.steps.addAll(steps);
    }

    @Override
    public void execute(Map<String, Object> info) {
        throw new UnsupportedOperationException("This is a translationlayer class, it will not execute, but is only needed for communication with the old plugin-api");
    }

    /**
     * Returns the internal list itself, so any change a caller makes to it shows up in this plan.
     */
    public List<Step> getSteps() {
        return steps;
    }

}
