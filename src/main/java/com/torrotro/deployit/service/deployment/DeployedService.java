/*
 * Produces deployeds and deployed applications for new deployments, manual additions and upgrades.
 * Each generation path builds Dictionaries from the environment filtered by the version, obtains a
 * DeploymentContext and a DeployedGenerator from DeployedProcessorsFactory, calls the generator
 * once per deployable and container pair, and merges the results into one GeneratedDeployeds.
 * Creating deployed applications and scanning for missing placeholders are handed to
 * DeployedApplicationFactory. When existing deployeds are supplied, FilterSet reconciles them with
 * the regenerated ones by deployable id and container id, deciding per pair whether the existing
 * or the regenerated deployed is returned.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.BaseProvisionable;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedService {

    private final DeployedApplicationFactory deployedApplicationFactory;
    private final DeployedProcessorsFactory deployedProcessorsFactory;

    private static final Logger logger = LoggerFactory.getLogger(DeployedService.class);

    @Autowired
    public DeployedService(DeployedApplicationFactory deployedApplicationFactory, DeployedProcessorsFactory deployedProcessorsFactory) {
        this.deployedApplicationFactory = deployedApplicationFactory;
        this.deployedProcessorsFactory = deployedProcessorsFactory;
    }

    public DeployedApplication generateDeployedApplication(Type deployedApplicationType, Version version, Environment env, ConsolidatedDictionary consolidatedDictionary) {
        return deployedApplicationFactory.createDeployedApplication(deployedApplicationType, version, env, consolidatedDictionary);
    }

    /**
     * Targets every member of the environment, with dictionaries filtered by the version.
     */
    public GeneratedDeployeds generateSelectedDeployeds(Deployment deployment, List<ConfigurationItem> deployableCis, Version version, Environment env) {
        return generateSelectedDeployeds(deployment, deployableCis, env.getMembers(), Dictionaries.of(env).filterBy(version));
    }

    public GeneratedDeployeds generateSelectedDeployeds(Deployment deployment, List<ConfigurationItem> deployableCis, Set<? extends Container> containers, Dictionaries dictionaries) {
        // Lists.transform returns a lazy view, so the Deployable check runs each time an element
        // is read during generation; a non-deployable fails only when the loop reaches it, after
        // earlier pairs have already been generated.
        final List<Deployable> deployables = Lists.transform(deployableCis, from -> {
            Checks.checkArgument(from instanceof Deployable, "The entity %s is not a deployable", from.getId());
            return (Deployable) from;
        });
        return generateDeployedsOfType(deployment, deployables, containers, null, dictionaries);
    }

    public GeneratedDeployeds createSelectedDeployed(Deployment deployment, Deployable deployable, Container container, Type deployedType, Version version, Environment env) {
        logger.debug("Creating deployed for [{}] and [{}]", deployable, container);

        Dictionaries dictionaries = Dictionaries.of(env).filterBy(version);
        // ignoreTags is true here, so the core generator is used instead of the tag generator, and
        // the context is fixed to the requested deployedType.
        return generateDeployedsOfType(deployment, Lists.newArrayList(deployable), Lists.newArrayList(container), deployedType, dictionaries, true);
    }

    /**
     * Containers come only from the application's current deployeds, so a new deployable can land
     * only where something is already deployed; with no deployeds the result is empty. An
     * IncorrectArgumentException for one deployable and container pair becomes an error validation
     * message on the deployed application for that deployable, and the remaining pairs are still
     * generated.
     */
    public GeneratedDeployeds generateUpgradedDeployeds(DeployedApplication deployedApplication, Version newPackage) {
        Environment environment = deployedApplication.getEnvironment();
        GeneratedDeployeds generatedDeployeds = new GeneratedDeployeds();


        Dictionaries dictionaries = Dictionaries.of(environment).filterBy(newPackage);
            DeploymentContext deploymentContext = deployedProcessorsFactory.createContextForUpgrade(deployedApplication, dictionaries, deployedApplication.getDeployeds());
        DeployedGenerator deployedGenerator = deployedProcessorsFactory.createUpgradeDeployedGenerator();


        Set<Container> containers = deployedApplication.getDeployeds().stream().map(Deployed::getContainer).collect(Collectors.toSet());

        newPackage.getDeployables().stream().forEach(d -> {
            for (Container container : containers) {
                try {
                    generatedDeployeds.merge(deployedGenerator.generateDeployed(deploymentContext, d, container));
                } catch (Checks.IncorrectArgumentException exception) {
                    deployedApplication.get$validationMessages().add(ValidationMessage.error(d.getId(), null, exception.getMessage()));
                }
            }
        });
        return generatedDeployeds;
    }

    public DeployedApplication generateUpdateDeployedApplication(DeployedApplication deployedApplication, Version newVersion, ConsolidatedDictionary dictionary) {
        return deployedApplicationFactory.createUpgradeDeployedApplication(newVersion, deployedApplication, dictionary);
    }


    /**
     * Returns the existing and regenerated deployeds that FilterSet kept, plus every existing
     * deployed without a deployable. User-provided placeholders are added to the dictionaries used
     * for generation.
     */
    public List<Deployed> createDeployedsForNonExistingCombinations(Deployment deployment, Version version, Environment environment, Set<Deployed> deployeds, Map<String, String> userProvidedPlaceholder) {
        Set<? extends Deployable> deployables = version.getDeployables();
        Set<? extends Container> members = environment.getMembers();

        // Only deployeds with a deployable can enter FilterSet, whose key reads the deployable id;
        // the others are passed through unchanged at the end.
        List<Deployed> validExistingDeployeds = deployeds.stream().filter(input -> input.getDeployable() != null).collect(Collectors.toList());
        logger.debug("Valid existing deployeds: {}", validExistingDeployeds);

        List<Deployed> invalidExistingDeployeds = deployeds.stream().filter(input -> input.getDeployable() == null).collect(Collectors.toList());
        logger.debug("Invalid existing deployeds: {}", invalidExistingDeployeds);

        Dictionaries dictionaries = Dictionaries.of(environment).filterBy(version).withAdditionalEntries(userProvidedPlaceholder);
        GeneratedDeployeds generatedDeployeds = generateDeployedsOfType(deployment, deployables, members, null, dictionaries);

        logger.debug("Going to filter previously present deployeds");
        FilterSet filterSet = new FilterSet(validExistingDeployeds);
        generatedDeployeds.getDeployeds().forEach(filterSet::add);
        List<Deployed> allValidAsList = filterSet.getAllValidAsList();
        // Deployeds without a deployable are appended unless an equal one is already in the list.
        allValidAsList.addAll(invalidExistingDeployeds.stream().filter(d -> !allValidAsList.contains(d)).collect(Collectors.toList()));
        return allValidAsList;
    }


    /**
     * The default path uses tag-based generation.
     */
    private GeneratedDeployeds generateDeployedsOfType(Deployment deployment, Collection<? extends Deployable> deployables, Collection<? extends Container> containers, Type deployedType, Dictionaries dictionaries) {
        return generateDeployedsOfType(deployment, deployables, containers, deployedType, dictionaries, false);
    }

    /**
     * Generator: core when ignoreTags is set, tag-based otherwise; context: fixed type when
     * deployedType is given, calculated otherwise. Every deployable is tried on every container,
     * e.g. 2 deployables and 3 containers give 6 generateDeployed calls merged into one result,
     * and an empty collection on either side gives an empty result.
     */
    @SuppressWarnings("unchecked")
    private GeneratedDeployeds generateDeployedsOfType(Deployment deployment, Collection<? extends Deployable> deployables, Collection<? extends Container> containers, Type deployedType, Dictionaries dictionaries, boolean ignoreTags) {
        GeneratedDeployeds generatedDeployeds = new GeneratedDeployeds();
        DeployedGenerator deployedGenerator = ignoreTags ? deployedProcessorsFactory.createCoreDeployedGenerator() : deployedProcessorsFactory.createTagDeployedGenerator();
        DeploymentContext deploymentContext = deployedType != null ?
                deployedProcessorsFactory.createContextForSpecificType(deployment, dictionaries, deployedType)
                : deployedProcessorsFactory.createContextWithCalculatedType(deployment, dictionaries);
        for (Deployable deployable : deployables) {
            for (Container container : containers) {
                generatedDeployeds.merge(deployedGenerator.generateDeployed(deploymentContext, deployable, container));
            }
        }

        return generatedDeployeds;
    }

    public void scanMissingPlaceholders(DeployedApplication deployedApplication, Environment environment) {
        deployedApplicationFactory.scanMissingPlaceholders(deployedApplication, environment);
    }


    /**
     * Keeps, for each deployable and container pair, a map from deployed id to Value, and returns
     * only Values flagged valid. Seeded entries start invalid and add flags regenerated ones
     * valid, so an existing deployed whose pair is never regenerated is left out of the result.
     */
    private static class FilterSet {

        private Function<Deployed, Key> KEY_FUNC = input -> new Key(input.getDeployable().getId(), input.getContainer().getId());

        private Function<Value, String> VALUE_KEY_FUNC = input -> input.deployed.getId();

        private Map<Key, Map<String, Value>> map = new HashMap<>();

        /**
         * For non-provisionable deployables a later seed with the same pair replaces the earlier
         * one, while provisionable seeds with the same pair accumulate by deployed id.
         */
        public FilterSet(Collection<Deployed> initialDeployeds) {
            initialDeployeds.stream().forEach(d ->{
                if(isProvisionable(d.getDeployable())){
                    addProvisioned(d);
                }else{
                    addDeployed(d);
                }
            });
        }

        private void addDeployed(Deployed d) {
            putInitial(KEY_FUNC.apply(d), new Value(d));
        }

        private void addProvisioned(Deployed d){
            Key key = KEY_FUNC.apply(d);
            if(keyExists(key)){
                putInExisting(key, new Value(d));
            }else{
                putInitial(key, new Value(d));
            }
        }

        private void putInExisting(Key key, Value v) {
            map.get(key).put(VALUE_KEY_FUNC.apply(v),v);
        }

        private boolean keyExists(Key key) {
            return map.containsKey(key);
        }

        /**
         * Replaces the whole inner map for the key and returns the map it replaced, or null if the
         * pair was new.
         */
        private Map<String, Value> putInitial(Key key, Value v) {
            Map m = new HashMap();
            m.put(VALUE_KEY_FUNC.apply(v), v);
            return map.put(key, m);
        }

        private boolean isProvisionable(Deployable deployable){
            return deployable instanceof BaseProvisionable;
        }

        /**
         * Each CI passed in is cast to Deployed, and its Value is flagged valid before being
         * filed.
         */
        public void add(ConfigurationItem ci) {
            Deployed<?, ?> deployed = (Deployed<?, ?>) ci;
            Key k = KEY_FUNC.apply(deployed);
            Value v = new Value(deployed).valid();
            if(isProvisionable(deployed.getDeployable())){
                addProvisioned(deployed, k, v);
            }else{
                addDeployed(deployed, k, v);
            }
        }


        /**
         * If the pair already holds a Value with the same deployed id, the existing instance is
         * put back flagged valid and the new one is discarded; with a different id both stay, the
         * old one still invalid and so dropped from the result.
         */
        private void addProvisioned(Deployed<?, ?> deployed, Key k, Value v) {
            if (keyExists(k)) {
                Map<String, Value> previous = this.map.get(k);
                String valueKey = VALUE_KEY_FUNC.apply(v);
                Value previousValue = previous.put(valueKey, v);
                if(previousValue != null) {
                    logger.debug("Filtering out [{}] because it is already present.", deployed);
                    previous.put(valueKey, previousValue.valid());
                }
            } else {
                putInitial(k, v);
            }
        }



        /**
         * The new Value briefly replaces the pair's map; if the pair was already present, the
         * earlier map is restored with every Value flagged valid and the new deployed's validation
         * messages copied onto each earlier deployed. E.g. an existing deployed for one war on one
         * server plus a regenerated one for the same pair returns the existing one carrying the
         * new messages.
         */
        private void addDeployed(Deployed<?, ?> deployed, Key k, Value v) {
            Map<String, Value> previous = putInitial(k, v);
            if (previous != null) {
                logger.debug("Filtering out [{}] because it is already present.", deployed);
                // valid() flips the flag on the same Value objects, so the rebuilt map holds the
                // original Values, not copies.
                previous = previous.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().valid()));
                previous.forEach((key, value) -> {
                    value.deployed.get$validationMessages().addAll(deployed.get$validationMessages());
                });
                map.put(k, previous);
            }
        }

        /**
         * Order follows HashMap iteration, so it is not predictable.
         */
        public List<Deployed> getAllValidAsList() {
            return map.values()
                    .stream()
                    .map(m -> m.values())
                    .flatMap(v -> v.stream())
                    .filter(Value::isValid)
                    .map(value -> value.deployed)
                    .collect(Collectors.toList());
        }

    }

    /**
     * The valid flag starts false; valid() sets it in place and returns this, so it can be chained
     * on a new or an existing Value.
     */
    private static class Value {

        private Deployed deployed;

        private boolean valid;

        private Value(Deployed deployed) {
            this.deployed = deployed;
        }

        Value valid() {
            valid = true;
            return this;
        }

        private boolean isValid() {
            return valid;
        }
    }

    /**
     * Two keys are equal only when both ids match; both ids must be non-null because equals and
     * hashCode dereference them.
     */
    private static class Key {

        private String deployableId;
        private String containerId;

        private Key(String deployableId, String containerId) {
            this.deployableId = deployableId;
            this.containerId = containerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            return containerId.equals(key.containerId) && deployableId.equals(key.deployableId);
        }

        @Override
        public int hashCode() {
            int result = deployableId.hashCode();
            result = 31 * result + containerId.hashCode();
            return result;
        }

    }
}
