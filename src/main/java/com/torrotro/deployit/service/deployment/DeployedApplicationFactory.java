package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Makes the deployed application of a version on an environment, for a first deployment or an upgrade. */
@Component
public class DeployedApplicationFactory {
    private final DeployedPropertySetter propertySetter;

    @Autowired
    public DeployedApplicationFactory(DeployedPropertySetter propertySetter) {
        this.propertySetter = propertySetter;
    }

    public DeployedApplication createDeployedApplication(Type type, Version version, Environment environment, ConsolidatedDictionary dictionary) {
        DeployedApplication application = type.getDescriptor().newInstance(IdGenerator.generateId(environment, version.getApplication().getName()));
        application.setVersion(version);
        application.setEnvironment(environment);
        propertySetter.setProperties(application, null, dictionary);
        return application;
    }

    /** The same application (id and type) on the new version, its properties kept or taken from the new version. */
    public DeployedApplication createUpgradeDeployedApplication(Version newVersion, DeployedApplication existing, ConsolidatedDictionary dictionary) {
        DeployedApplication application = existing.getType().getDescriptor().newInstance(existing.getId());
        application.setVersion(newVersion);
        application.setEnvironment(existing.getEnvironment());
        propertySetter.setProperties(application, existing, dictionary);
        return application;
    }

    /**
     * Warns, on the application, of each artifact of its version whose placeholders no dictionary of the environment
     * gives a value for, neither unrestricted nor for any member.
     */
    public void scanMissingPlaceholders(DeployedApplication application, Environment environment) {
        Dictionaries dictionaries = Dictionaries.of(environment).filterBy(application.getVersion());
        List<ConsolidatedDictionary> consolidated = new ArrayList<>();
        consolidated.add(dictionaries.consolidate());
        environment.getMembers().forEach(member -> consolidated.add(dictionaries.filterBy(member).consolidate()));
        for (Deployable deployable : application.getVersion().getDeployables()) {
            if (deployable instanceof SourceArtifact && ((SourceArtifact) deployable).getPlaceholders() != null) {
                Set<String> missing = ((SourceArtifact) deployable).getPlaceholders().stream()
                        .filter(p -> consolidated.stream().allMatch(d -> d.resolveScannedPlaceholder(p) == null))
                        .collect(Collectors.toCollection(TreeSet::new));
                if (!missing.isEmpty()) {
                    application.get$validationMessages().add(ValidationMessage.warn(deployable.getId(), "placeholders",
                            String.format("No dictionary of %s has a value for the placeholders %s", environment.getId(), missing)));
                }
            }
        }
    }

    /** A deployed that can't be made as its deployable says, e.g. a name placeholder without a value. */
    public static class IncorrectDeployedException extends Checks.IncorrectArgumentException {
        public IncorrectDeployedException(Throwable cause, String message, Object... args) {
            super(message, args);
            initCause(cause);
        }
    }
}
