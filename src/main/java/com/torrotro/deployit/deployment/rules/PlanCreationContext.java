package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.plugin.api.services.Repository;

/**
 * What the planning of one deployment works with: the rules to fire and the read-only repository the
 * planning contexts hand to them.
 */
public class PlanCreationContext {
    private final RuleRegistry ruleRegistry;
    private final Repository repository;

    public PlanCreationContext(RuleRegistry ruleRegistry, Repository repository) {
        this.ruleRegistry = ruleRegistry;
        this.repository = repository;
    }

    public RuleRegistry getRuleRegistry() {
        return ruleRegistry;
    }

    public Repository getRepository() {
        return repository;
    }
}
