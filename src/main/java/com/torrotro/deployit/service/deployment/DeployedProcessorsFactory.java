/*
 * Assembles the deployed-generation machinery: it builds chains of nested DeployedGenerator
 * decorators and the DeploymentContext objects they run against. The constructor puts three
 * collaborator beans in a map keyed by their runtime classes, and every context shares one
 * supplier that reads that map. Per-deployable-type generators registered through
 * registerDeployedGenerator go into a registry map that each new chain receives through
 * PerDeployableTypeGenerator. Each context receives two functions: one picks the deployed type for
 * a deployable/container pair, the other returns earlier deployeds for a deployable. The three
 * context factories differ only in those two functions.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Instantiates preconfigured deployed generators.
 *
 */

@Component
public class DeployedProcessorsFactory {
    private final DeploymentContext.BeanSupplier beanSupplier;
    private final TypeCalculator calculator;
    /**
     * Registry of generator classes keyed by deployable type; a second registration for the same
     * type replaces the first.
     */
    private final Map<Type, Class<? extends DeployedGenerator>> deployableSpecificGenerators = new HashMap<>();

    @Autowired
    public DeployedProcessorsFactory(DeployedArtifactPlaceholdersResolver deployedArtifactPlaceholdersResolver,
                                     DeployedPropertySetter deployedPropertySetter, TypeCalculator calculator) {
        // Beans are keyed by getClass(), so a lookup only matches the exact runtime class; asking
        // with an interface or superclass finds no entry, and cast(null) then returns null.
        final Map<Class<?>, Object> beans = new HashMap<>();
        beans.put(deployedArtifactPlaceholdersResolver.getClass(), deployedArtifactPlaceholdersResolver);
        beans.put(deployedPropertySetter.getClass(), deployedPropertySetter);
        beans.put(calculator.getClass(), calculator);
        this.beanSupplier = new DeploymentContext.BeanSupplier() {
            @Override
            public <T> T getBean(Class<T> beanClass) {
                return beanClass.cast(beans.get(beanClass));
            }
        };
        this.calculator = calculator;

    }

    public void registerDeployedGenerator(Type deployableType, Class<? extends DeployedGenerator> deployedGenerator) {
        deployableSpecificGenerators.put(deployableType, deployedGenerator);
    }

    /**
     * Puts tag matching in front of the full core chain, so tag filtering runs outside every other
     * step.
     */
    public DeployedGenerator createTagDeployedGenerator() {
        return new TagMatchingDeployedGenerator(createCoreDeployedGenerator());
    }

    /**
     * Outermost first: provisioning placeholders, per-type dispatch, placeholder properties,
     * property resolving, type filtering, cardinality, and the basic generator at the bottom.
     */
    public DeployedGenerator createCoreDeployedGenerator() {
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(
                perTypeDeployedGenerator(
                        new PlaceholderPropertyDeployedGenerator(
                                new PropertyResolverDeployedGenerator(
                                        new TypeFilterDeployedGenerator(
                                                new CardinalDeployedGenerator(
                                                        new BasicDeployedGenerator()))
                                )
                        )
                )
        );
    }

    /**
     * Same layering as the core chain, but UpdateSameDeployableChainGenerator sits under the
     * per-type dispatch and there is no TypeFilterDeployedGenerator step.
     */
    public DeployedGenerator createUpgradeDeployedGenerator() {
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(
                perTypeDeployedGenerator(
                        new UpdateSameDeployableChainGenerator(
                                new PlaceholderPropertyDeployedGenerator(
                                        new PropertyResolverDeployedGenerator(
                                                new CardinalDeployedGenerator(
                                                        new BasicDeployedGenerator())))
                        )
                )
        );
    }

    private PerDeployableTypeGenerator perTypeDeployedGenerator(DeployedGenerator generator) {
        return new PerDeployableTypeGenerator(deployableSpecificGenerators, generator);
    }

    /**
     * Every deployable/container pair resolves to the given deployedType, and no previous
     * deployeds are reported for any deployable. The deployment must hold a DeployedApplication,
     * or the cast fails.
     */
    public DeploymentContext createContextForSpecificType(Deployment deployment, Dictionaries dictionaries, Type deployedType) {
        return new DeploymentContext((DeployedApplication) deployment.getDeployedApplication(),
                dictionaries,
                beanSupplier,
                (deployable, container) -> deployedType,
                deployable -> Collections.emptyList());
    }

    /**
     * The deployed type is computed per pair from the deployable and container types; previous
     * deployeds are always an empty list.
     */
    public DeploymentContext createContextWithCalculatedType(Deployment deployment, Dictionaries dictionaries) {
        return new DeploymentContext((DeployedApplication) deployment.getDeployedApplication(),
                dictionaries,
                beanSupplier,
                (deployable, container) -> calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                deployable -> Collections.emptyList());
    }

    public DeploymentContext createContextForUpgrade(DeployedApplication deployedApplication, Dictionaries dictionaries, Set<Deployed> previousDeployeds) {
        // Deployeds without a deployable are dropped first so getName() is not called on null.
        // Deployeds that share a deployable name end up in one list.
        Map<String, List<Deployed>> deployedsPerDeployableId = previousDeployeds.stream().filter(x -> x.getDeployable() != null).collect(Collectors.groupingBy(deployed -> deployed.getDeployable().getName()));
        return new DeploymentContext(deployedApplication,
                dictionaries,
                beanSupplier,
                (deployable, container) -> calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                deployable -> deployedsPerDeployableId.get(deployable.getName()));
    }

}
