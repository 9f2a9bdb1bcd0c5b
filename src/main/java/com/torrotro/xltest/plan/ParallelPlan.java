package com.torrotro.xltest.plan;

import java.util.List;

/** Plans run at the same time. */
public class ParallelPlan implements Plan {
    private final List<Plan> plans;

    public ParallelPlan(List<Plan> plans) {
        this.plans = plans;
    }

    public List<Plan> getPlans() {
        return plans;
    }
}
