package com.torrotro.xltest.plan;

/** A wait of some seconds, so that processes started in parallel can come up. */
public class LeadTimePlan implements Plan {
    private final int leadTime;

    public LeadTimePlan(int leadTime) {
        this.leadTime = leadTime;
    }

    public int getLeadTime() {
        return leadTime;
    }
}
