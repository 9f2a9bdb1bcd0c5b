package com.torrotro.deployit.plugin.api.deployment.planning;

import java.lang.annotation.*;

/** Marks a static method that adds steps for all the deltas of a deployment: it takes (Deltas, DeploymentPlanningContext). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Contributor {
}
