package com.torrotro.deployit.plugin.cloud.step;

/** Task attributes by which cloud steps hand on what they did: templates used, instances created, provider tasks started. */
public enum ContextAttribute {
    USED_TEMPLATES, CREATED_INSTANCES, STARTED_TASKS
}
