package com.torrotro.xltest.plan;

/** What a test run executes: one test set, plans in sequence or in parallel, or a wait. */
public interface Plan {
}
