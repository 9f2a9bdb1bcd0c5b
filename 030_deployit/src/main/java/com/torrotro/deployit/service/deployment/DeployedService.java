/*
 * Builds Deployed items that pair deployables with containers and returns them in a multimap where
 * TRUE holds usable results and FALSE holds ones that could not be carried over. Each public
 * method first builds a ConsolidatedDictionary from an environment's dictionaries and hands it to
 * DeployedGenerator with every deployed it asks for. For new deployments, generateDeployedsOfType
 * walks every deployable and container pair. It either checks an explicit type through
 * TypeCalculator or lets the generator choose the most specific type. Upgrades instead match each
 * existing deployed to a deployable of the same type and name in the new version.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedService {

    /**
     * Creates the Deployed objects; this service only decides which deployable, container, type
     * and dictionary to pass it.
     */
    private DeployedGenerator deployedGenerator;
    /**
     * Consulted only when an explicit type is given, to check that type is among the deployed
     * types allowed for a deployable and container pair.
     */
    private TypeCalculator typeCalculator;

    @Autowired
    public DeployedService(DeployedGenerator deployedGenerator, TypeCalculator typeCalculator) {
        this.deployedGenerator = deployedGenerator;
        this.typeCalculator = typeCalculator;
    }

    /**
     * Crosses every deployable of the version with every member container of the environment;
     * pairs for which the generator returns null are dropped, and the FALSE key is always left
     * empty.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateAllDeployeds(Version version, Environment env) {
        Set<Container> members = env.getMembers();

        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(env.getDictionaries());

        List<Deployed> deployeds = generateDeployedsOfType(version.getDeployables(), members, null, dictionary);
        // Fails only when no pair at all produced a deployed, for example when no deployable fits
        // any member's container type; a partial match is returned without error.
        if (deployeds.isEmpty()) {
            throw new IllegalArgumentException("Could not generate any deployeds for " + version.getId() +
                    " and " + env.getId());
        }

        return createValidDeployedMap(deployeds, Lists.<Deployed>newArrayList());
    }

    /**
     * Unlike generateAllDeployeds, an empty result is returned as an empty map rather than raising
     * an error.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateSelectedDeployeds(
            List<ConfigurationItem> deployables, Environment env) {
        Set<Container> members = env.getMembers();

        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(env.getDictionaries());

        // Lists.transform gives a lazy view, so the Deployable check and cast run while
        // generateDeployedsOfType iterates, and the first non-deployable item aborts generation
        // with its id in the message.
        List<Deployed> deployeds = generateDeployedsOfType(Lists.transform(deployables, new Function<ConfigurationItem, Deployable>() {
            @Override
            public Deployable apply(ConfigurationItem input) {
                Checks.checkArgument(input instanceof Deployable, "The entity %s is not a deployable", input.getId());
                return (Deployable) input;
            }
        }), members, null, dictionary);
        return createValidDeployedMap(deployeds, Lists.<Deployed>newArrayList());
    }

    public ListMultimap<Boolean, ConfigurationItem> createSelectedDeployed(
            Deployable deployable, Container container, String typeName, Environment environment) {
        logger.debug("Creating deployed for [{}] and [{}]", deployable, container);

        Type type =  null;
        // A null, empty or blank typeName leaves type null, so generation falls back to the manual
        // most-specific path below.
        if (!Strings.nullToEmpty(typeName).trim().isEmpty()) {
            type = Type.valueOf(typeName);
            logger.debug("Using explicit type: {}", type);
        }
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(environment.getDictionaries());
        // The manual flag only matters when type is null, where it selects
        // createMostSpecificDeployed; with an explicit type that is not allowed for this pair the
        // result is an empty list and the map has no entries.
        List<Deployed> deployeds = generateDeployedsOfType(
                Lists.newArrayList(deployable), Lists.newArrayList(container), type, dictionary, true);

        return createValidDeployedMap(deployeds, Lists.<Deployed>newArrayList());
    }

    public ListMultimap<Boolean, ConfigurationItem> generateUpgradedDeployeds(Version version, final DeployedApplication currentDeployedApplication) {
        Environment environment = currentDeployedApplication.getEnvironment();
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(environment.getDictionaries());

        List<Deployed> valid = Lists.newArrayList();
        List<Deployed> invalid = Lists.newArrayList();
        // For each current deployed, counts deployables in the new version with the same type and
        // name: zero keeps the old deployable and files the result under FALSE, one uses the new
        // deployable under TRUE, more than one throws because the match is ambiguous.
        Set<Deployed> stuff = currentDeployedApplication.getDeployeds();
        for (final Deployed deployed : stuff) {
            final Deployable oldDeployable = deployed.getDeployable();
            Collection<Deployable> similarDeployables = Collections2.filter(version.getDeployables(), new Predicate<Deployable>() {
                @Override
                public boolean apply(Deployable deployable) {
                    return isSimilar(deployable, oldDeployable);
                }
            });
            if (similarDeployables.size() == 0) {
                invalid.add(deployedGenerator.generateUpgradedDeployed(oldDeployable, deployed, dictionary));
            } else if (similarDeployables.size() == 1) {
                valid.add(deployedGenerator.generateUpgradedDeployed(similarDeployables.iterator().next(), deployed, dictionary));
            } else {
                throw new IllegalArgumentException(String.format(
                        "More than 1 applicable deployable found in new package for %s, will not fly.", deployed));
            }
        }
        return createValidDeployedMap(valid, invalid);
    }

    /**
     * putAll with an empty list adds nothing, so a key with no items returns an empty list from
     * get.
     */
    private ListMultimap<Boolean, ConfigurationItem> createValidDeployedMap(List<Deployed> valid, List<Deployed> invalid) {
        ListMultimap<Boolean, ConfigurationItem> map = ArrayListMultimap.create();
        map.putAll(Boolean.TRUE, valid);
        map.putAll(Boolean.FALSE, invalid);
        return map;
    }

    /**
     * Deployables match across versions by type and name alone; ids and other properties are
     * ignored.
     */
    private boolean isSimilar(Deployable deployable, Deployable other) {
        return deployable.getType().equals(other.getType()) && deployable.getName().equals(other.getName());
    }

    private List<Deployed> generateDeployedsOfType(
            Collection<Deployable> deployables, Collection<Container> containers,
            Type type, ConsolidatedDictionary dictionary) {
        return generateDeployedsOfType(deployables, containers, type, dictionary, false);
    }

    private List<Deployed> generateDeployedsOfType(
            Collection<Deployable> deployables, Collection<Container> containers,
            Type type, ConsolidatedDictionary dictionary, boolean manual) {
        List<Deployed> deployeds = Lists.newArrayList();
        for (Deployable deployable : deployables) {
            for (Container container : containers) {
                // The allowed types are recomputed for every pair; a pair whose allowed types do
                // not contain the requested type is skipped without error.
                if (type != null) {
                    List<Type> types = typeCalculator.findDeployedTypesForDeployableAndContainerTypes(deployable.getType(), container.getType());
                    if (types.contains(type)) {
                        deployeds.add(deployedGenerator.generateDeployed(deployable, container, type, dictionary));
                    }
                } else {
                    Deployed deployed = null;
                    if (manual) {
                        logger.debug("Creating manual deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.createMostSpecificDeployed(deployable, container, dictionary);
                    } else {
                        logger.debug("Creating automatic deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.generateMostSpecificDeployed(deployable, container, dictionary);
                    }
                    // A null from the generator means no deployed could be made for this pair, so
                    // the pair contributes nothing.
                    if (deployed != null) {
                        deployeds.add(deployed);
                    }
                }
            }
        }
        return deployeds;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployedService.class);
}
