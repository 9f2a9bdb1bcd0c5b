package com.torrotro.deployit.plugin.api.deployment.rules;

import java.lang.annotation.*;

/** Marks a class as a deployment planning rule of the given kind. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeploymentRule {
    String value();
}
