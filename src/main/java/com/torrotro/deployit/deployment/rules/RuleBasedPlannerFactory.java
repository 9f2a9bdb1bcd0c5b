package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.deployment.planner.DeploymentPlanner;
import com.torrotro.deployit.deployment.planner.Planner;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.MethodAnnotationScanner;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

/**
 * Planning outside the server: boots the types, and reads the orchestrators and Java rules from the classpath
 * (as the server does) for a rule-based planner and its plan creation contexts.
 */
public class RuleBasedPlannerFactory {
    private final Scannit scannit;

    public RuleBasedPlannerFactory() {
        LocalBooter.boot();
        scannit = new Scannit(Configuration.config().with(new TypeAnnotationScanner(), new MethodAnnotationScanner()).scan("com.torrotro"));
    }

    public PlanCreationContextFactory planerCreationContextFactory() {
        return new PlanCreationContextFactory(RuleRegistry.fromJavaRules(scannit));
    }

    /** The planner alone; the stager is not piped after it. */
    public Planner plannerWithoutStaging() {
        return DeploymentPlanner.withOrchestrators(scannit);
    }

    /** Planning here starts no threads or services, so there is nothing left to stop. */
    public void shutdownTheSystem() {
    }
}
