package com.torrotro.xltest.plan;

import java.util.List;

/** Plans run one after the other. */
public class SerialPlan implements Plan {
    private final List<Plan> plans;

    public SerialPlan(List<Plan> plans) {
        this.plans = plans;
    }

    public List<Plan> getPlans() {
        return plans;
    }
}
