package com.torrotro.deployit.plugin.api.deployment.specification;

/** What a deployment does to a deployed. */
public enum Operation {
    CREATE, DESTROY, MODIFY, NOOP
}
