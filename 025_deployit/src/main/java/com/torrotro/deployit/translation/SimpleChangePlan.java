/*
 * Wraps a single Change in the ChangePlan interface: it holds a one-element change list, collects
 * steps passed to addSteps, and refuses to execute.
 */
package com.torrotro.deployit.translation;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;

import java.util.List;
import java.util.Map;

public class SimpleChangePlan implements ChangePlan {
    
    /**
     * Both lists are handed out directly by the getters, so callers that modify them change this
     * plan.
     */
    private List<Change<?>> changes = Lists.newArrayList();
    private List<Step> steps = Lists.newArrayList();

    public SimpleChangePlan(Change<?> change) {
        changes.add(change);
    }

    @Override
    public List<Change<?>> getChanges() {
        return changes;
    }

    /**
     * Appends in call order; repeated calls accumulate rather than replace.
     */
    @Override
    public void addSteps(List<Step> steps) {
        this.steps.addAll(steps);
    }

    @Override
    public void execute(Map<String,Object> info) {
        throw new UnsupportedOperationException("This is a translationlayer class, it will not execute, but is only needed for communication with the old plugin-api");
    }

    @Override
    public List<Step> getSteps() {
        return steps;
    }

}
