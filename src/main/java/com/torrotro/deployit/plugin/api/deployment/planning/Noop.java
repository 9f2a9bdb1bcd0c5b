package com.torrotro.deployit.plugin.api.deployment.planning;

import java.lang.annotation.*;

/**
 * Marks a method of a deployed class that plans the steps when a deployed is left unchanged. It takes a DeploymentPlanningContext
 * and optionally the Delta.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Noop {
}
