/*
 * Builds chains of deployed generators for initial deployment, tag matching and upgrade, and
 * creates DeploymentContext objects for them to run in. Each chain nests generators by wrapping,
 * with BasicDeployedGenerator innermost, and passes the registered per-type generator classes to a
 * PerDeployableTypeGenerator layer. The contexts share one bean supplier and differ in how they
 * pick a deployed type for each deployable and container, and in whether they return earlier
 * deployeds for a deployable.
 */
package com.torrotro.deployit.service.deployment;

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
 * This class exposes interface to correctly build the generator chain
 */
@Component
public class DeployedProcessorsFactory {

    /**
     * Serves only the three beans given to the constructor, looked up by their exact runtime
     * class.
     */
    private final DeploymentContext.BeanSupplier beanSupplier;
    private final TypeCalculator calculator;
    private final Map<Type, Class<? extends DeployedGenerator>> deployableSpecificGenerators = new HashMap<>();

    @Autowired
    public DeployedProcessorsFactory(DeployedArtifactPlaceholdersResolver deployedArtifactPlaceholdersResolver,
                                     DeployedPropertySetter deployedPropertySetter, TypeCalculator calculator) {
        // Keys come from getClass(), so asking for an interface, a superclass or a declared type
        // that differs from the runtime class finds no entry.
        final Map<Class<?>, Object> beans = new HashMap<>();
        beans.put(deployedArtifactPlaceholdersResolver.getClass(), deployedArtifactPlaceholdersResolver);
        beans.put(deployedPropertySetter.getClass(), deployedPropertySetter);
        beans.put(calculator.getClass(), calculator);

        this.beanSupplier = new DeploymentContext.BeanSupplier() {
            @Override
            public <T> T getBean(Class<T> beanClass) {
                // When the class has no entry, Class.cast receives null and returns null, so the
                // caller gets null rather than an exception.
                return beanClass.cast(beans.get(beanClass));
            }
        };
        this.calculator = calculator;
    }

    /**
     * Map.put replaces any generator class registered earlier for the same deployable type.
     */
    public void registerDeployedGenerator(Type deployableType, Class<? extends DeployedGenerator> deployedGenerator) {
        deployableSpecificGenerators.put(deployableType, deployedGenerator);
    }

    public DeployedGenerator createTagDeployedGenerator() {
        return new TagMatchingDeployedGenerator(createCoreDeployedGenerator());
    }

    /**
     * Core generator for initial deployment of application
     */
    public DeployedGenerator createCoreDeployedGenerator() {
        // The outermost wrapper is listed first:
        // ProvisioningPlaceholderPropertyResolverDeployedGenerator wraps the per-type layer, which
        // wraps the placeholder, property-resolver, type-filter and cardinal generators, down to
        // BasicDeployedGenerator.
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(perTypeDeployedGenerator(
                new PlaceholderPropertyDeployedGenerator(
                        new PropertyResolverDeployedGenerator(
                                new TypeFilterDeployedGenerator(
                                        new CardinalDeployedGenerator(
                                                new BasicDeployedGenerator()))))));
    }

    public DeployedGenerator createUpgradeDeployedGenerator() {
        // Compared with the core chain, this one adds UpdateSameDeployableChainGenerator below the
        // per-type layer and has no TypeFilterDeployedGenerator.
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(perTypeDeployedGenerator(
                new UpdateSameDeployableChainGenerator(
                        new PlaceholderPropertyDeployedGenerator(
                                new PropertyResolverDeployedGenerator(
                                            new CardinalDeployedGenerator(
                                                new BasicDeployedGenerator()))))));
    }

    private PerDeployableTypeGenerator perTypeDeployedGenerator(DeployedGenerator generator) {
        return new PerDeployableTypeGenerator(deployableSpecificGenerators, generator);
    }

    /**
     * Creates context that uses the given deployed type for every deployable.
     */
    public DeploymentContext createContextForSpecificType(final DeployedApplication deployedApplication,
                                                          final Dictionaries dictionaries,
                                                          final Type deployedType) {
        // The type function ignores both deployable and container, and every deployable gets an
        // empty list of earlier deployeds.
        return new DeploymentContext(deployedApplication, dictionaries, beanSupplier,
                (deployable, container) -> deployedType,
                deployable -> Collections.emptyList());
    }

    /**
     * Creates context for deployeds generation
     */
    public DeploymentContext createContextWithCalculatedType(final DeployedApplication deployedApplication,
                                                             final Dictionaries dictionaries) {
        // The deployed type is found from the deployable's type together with the container's
        // type, and no earlier deployeds are supplied.
        return new DeploymentContext(deployedApplication, dictionaries, beanSupplier,
                (deployable, container) -> calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                deployable -> Collections.emptyList());
    }

    /**
     * Creates context for deployeds upgrade
     */
    public DeploymentContext createContextForUpgrade(final DeployedApplication deployedApplication,
                                                     final Dictionaries dictionaries,
                                                     Set<Deployed> previousDeployeds) {
        // Deployeds with no deployable are dropped, and the rest are grouped by deployable name,
        // so a deployable named "web" gets the list of every earlier deployed whose deployable was
        // named "web".
        final Map<String, List<Deployed>> deployedsPerDeployableId = previousDeployeds.stream()
                .filter(x -> x.getDeployable() != null)
                .collect(Collectors.groupingBy(deployed -> deployed.getDeployable().getName()));
        // Map.get returns null, not an empty list, for a deployable whose name matches no earlier
        // deployed.
        return new DeploymentContext(deployedApplication, dictionaries, beanSupplier,
                (deployable, container) -> calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                deployable -> deployedsPerDeployableId.get(deployable.getName()));
    }
}
