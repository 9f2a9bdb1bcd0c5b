package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory;
import com.torrotro.deployit.plugin.api.services.Repository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Hands each planning the server's rules and the repository of the task's work directory. */
@Component
public class PlanCreationContextFactory {
    private final RuleRegistry ruleRegistry;

    @Autowired
    public PlanCreationContextFactory(RuleRegistry ruleRegistry) {
        this.ruleRegistry = ruleRegistry;
    }

    public PlanCreationContext createPlanCreationContext(Repository repository) {
        return new PlanCreationContext(ruleRegistry, repository);
    }

    /** The callers' artifact transformers are not needed: no built rule looks one up while planning. */
    public PlanCreationContext createPlanCreationContext(Repository repository, ArtifactTransformerFactory artifactTransformerFactory) {
        return createPlanCreationContext(repository);
    }
}
