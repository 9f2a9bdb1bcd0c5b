package com.torrotro.deployit.plugin.api.xld;

/** A distribution (version) as it is applied to an environment: a deployed application. */
public interface AppliedDistribution {
    String getId();
}
