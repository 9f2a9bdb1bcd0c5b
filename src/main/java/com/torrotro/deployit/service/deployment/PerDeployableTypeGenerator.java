/*
 * Chooses a generator for one deployable by its type and then runs it. The deployable's own type
 * is looked up first, then its super classes in the order the descriptor returns them; the first
 * type found in the map gives a generator class. That class is built by reflection with the next
 * generator of the chain as its only constructor argument, so the chosen generator can delegate
 * onwards. A new instance is built on every call. With no match, the call goes straight to the
 * next generator.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerDeployableTypeGenerator extends AbstractChainGenerator {
    private final static Logger log = LoggerFactory.getLogger(PerDeployableTypeGenerator.class);
    private final Map<Type, Class<? extends DeployedGenerator>> generatorsPerDeployableType;

    public PerDeployableTypeGenerator(Map<Type, Class<? extends DeployedGenerator>> generatorsPerDeployableType, DeployedGenerator processor) {
        super(processor);
        this.generatorsPerDeployableType = generatorsPerDeployableType;
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        DeployedGenerator deployedGenerator = findMatchingProcessor(deployable)
                .map(this::initializeProcessor)
                .orElseGet(() -> nextGenerator);

        return deployedGenerator.generateDeployed(deploymentContext, deployable, container);
    }

    private Optional<Class<? extends DeployedGenerator>> findMatchingProcessor(Deployable deployable) {
        final Stream<Type> superTypes = deployable.getType().getDescriptor().getSuperClasses().stream();
        final Stream<Type> thisType = Stream.of(deployable.getType());
        // The own type is put ahead of the super classes, so a mapping for the exact type wins
        // over one for any ancestor; only the first mapped type is used.
        return Stream.concat(thisType, superTypes)
                .filter(generatorsPerDeployableType::containsKey)
                .findFirst()
                .map(generatorsPerDeployableType::get);
    }

    private DeployedGenerator initializeProcessor(Class<? extends DeployedGenerator> clazz) {
        try {
            log.debug("Creating per-deployable-type deployed generator {}", clazz);
            // The mapped class needs a public constructor taking exactly one DeployedGenerator;
            // without it, or if construction fails, the checked exception is rethrown unchecked
            // below.
            Constructor<? extends DeployedGenerator> constructor = clazz.getConstructor(DeployedGenerator.class);
            return constructor.newInstance(nextGenerator);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
