/*
 * Builds chains of deployed generators and the deployment contexts they run in. Each chain nests
 * decorators around BasicDeployedGenerator: cardinality, property resolution and placeholder
 * steps, then a per-deployable-type dispatcher, with an outer provisioning placeholder resolver on
 * top. The tag variant adds tag matching around the core chain. All contexts share one bean
 * supplier built from the injected collaborators. They differ in how they pick a deployed type for
 * a deployable and container, and in which previous deployeds they report for each deployable.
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

@Component
public class DeployedProcessorsFactory {
    private final DeploymentContext.BeanSupplier beanSupplier;
    private final TypeCalculator calculator;
    /**
     * The same map instance is passed to every per-type generator this factory creates, and
     * nothing in this class adds entries to it.
     */
    private final Map<Type, Class<? extends DeployedGenerator>> deployableSpecificGenerators = new HashMap<>();

    @Autowired
    public DeployedProcessorsFactory(DeployedArtifactPlaceholdersResolver deployedArtifactPlaceholdersResolver,
                                     DeployedPropertySetter deployedPropertySetter, TypeCalculator calculator) {
        // Beans are keyed by their runtime class, so getBean finds a bean only when asked for that
        // exact class. A request for a superclass or an interface gets null, because casting null
        // returns null.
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

    public DeployedGenerator createTagDeployedGenerator() {
        return new TagMatchingDeployedGenerator(createCoreDeployedGenerator());
    }

    /**
     * The initial chain includes TypeFilterDeployedGenerator between property resolution and the
     * cardinality step.
     */
    public DeployedGenerator createCoreDeployedGenerator() {
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(
                perTypeDeployedGenerator(
                        new PlaceholderPropertyDeployedGenerator(
                                new PropertyResolverDeployedGenerator(
                                        new TypeFilterDeployedGenerator(
                                                new CardinalDeployedGenerator(
                                                        new BasicDeployedGenerator()))))));
    }

    /**
     * The upgrade chain puts UpdateSameDeployableChainGenerator beneath the placeholder step and
     * has no type filter step.
     */
    public DeployedGenerator createUpgradeDeployedGenerator() {
        return new ProvisioningPlaceholderPropertyResolverDeployedGenerator(
                perTypeDeployedGenerator(
                        new UpdateSameDeployableChainGenerator(
                                new PlaceholderPropertyDeployedGenerator(
                                        new PropertyResolverDeployedGenerator(
                                                new CardinalDeployedGenerator(
                                                        new BasicDeployedGenerator()))))));
    }

    private PerDeployableTypeGenerator perTypeDeployedGenerator(DeployedGenerator generator) {
        return new PerDeployableTypeGenerator(deployableSpecificGenerators, generator);
    }

    public DeploymentContext createContextForSpecificType(Deployment deployment, Dictionaries dictionaries,
                                                          Type deployedType) {
        // Every deployable and container pair gets the fixed deployedType, and no previous
        // deployeds are reported.
        return new DeploymentContext((DeployedApplication) deployment.getDeployedApplication(), dictionaries, beanSupplier,
                (deployable, container) -> deployedType,
                (deployable) -> Collections.<Deployed>emptyList());
    }

    /**
     * The deployed type is the most specific one the calculator finds for the deployable's type
     * and the container's type.
     */
    public DeploymentContext createContextWithCalculatedType(Deployment deployment, Dictionaries dictionaries) {
        return new DeploymentContext((DeployedApplication) deployment.getDeployedApplication(), dictionaries, beanSupplier,
                (deployable, container) -> calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                (deployable) -> Collections.<Deployed>emptyList());
    }

    public DeploymentContext createContextForUpgrade(DeployedApplication deployedApplication, Dictionaries dictionaries,
                                                     Set<Deployed> previousDeployeds) {
        // Previous deployeds are grouped by their deployable's name, and those without a
        // deployable are skipped. For example, two deployeds of deployable app on different
        // containers land in one list under app. A deployable with no previous deployed gets null
        // from the lookup, not an empty list.
        final Map<String, List<Deployed>> deployedsPerDeployableId = previousDeployeds.stream()
                .filter(x -> x.getDeployable() != null)
                .collect(Collectors.groupingBy(deployed -> deployed.getDeployable().getName()));
        return new DeploymentContext(deployedApplication, dictionaries, beanSupplier,
                (deployable, container) ->
                        calculator.findMostSpecificDeployedType(deployable.getType(), container.getType()),
                (deployable) -> deployedsPerDeployableId.get(deployable.getName()));
    }
}
