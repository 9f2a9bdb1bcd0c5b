package com.torrotro.deployit.plugin.api.rules;

/** When a rule runs: for each delta, once for the whole plan, or before or after the plan. */
public enum Scope {
    DEPLOYED, PLAN, PRE_PLAN, POST_PLAN
}
