/*
 * Bundles what a deployment calculation needs: the deployed application, its dictionaries, and
 * four pluggable lookups for beans, deployed types, existing deployeds and new deployed ids.
 * Callers read each collaborator through a getter. The only logic kept here is a per-instance
 * cache of dictionaries narrowed to one container, plus a default helper on the existing-deployed
 * lookup that picks the deployed already on a given container. The shorter constructor fills in id
 * generation with IdGenerator.generateId.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DeploymentContext {
    private final DeployedApplication deployedApplication;
    private final Dictionaries dictionaries;
    private final BeanSupplier beanSupplier;
    private final DeployedTypeSupplier typeSupplier;
    private final ExistingDeployedSupplier existingDeployedSupplier;
    private final DeployedIdGenerator deployedIdGenerator;

    /**
     * Keyed by container id, filled lazily by dictionaryFilteredByContainer and never cleared, so
     * an entry lives as long as this context; two containers that share an id also share one
     * entry.
     */
    private final Map<String,ConsolidatedDictionary> containerDictionaryCache = new HashMap<>();

    public DeploymentContext(
            DeployedApplication deployedApplication,
            Dictionaries dictionaries,
            BeanSupplier beanSupplier,
            DeployedTypeSupplier typeSupplier,
            ExistingDeployedSupplier existingDeployedSupplier) {
        // The method reference adapts IdGenerator.generateId to the (container, deployable)
        // signature of DeployedIdGenerator.
        this(deployedApplication, dictionaries, beanSupplier, typeSupplier, existingDeployedSupplier, IdGenerator::generateId);
    }
    public DeploymentContext(
            DeployedApplication deployedApplication,
            Dictionaries dictionaries,
            BeanSupplier beanSupplier,
            DeployedTypeSupplier typeSupplier,
            ExistingDeployedSupplier existingDeployedSupplier,
            DeployedIdGenerator deployedIdGenerator
    ) {

        this.deployedApplication = deployedApplication;
        this.dictionaries = dictionaries;
        this.beanSupplier = beanSupplier;
        this.typeSupplier = typeSupplier;
        this.existingDeployedSupplier = existingDeployedSupplier;
        this.deployedIdGenerator = deployedIdGenerator;
    }

    public DeployedTypeSupplier getTypeSupplier() {
        return typeSupplier;
    }

    public Dictionaries getDictionaries() {
        return dictionaries;
    }

    /**
     * Filters and consolidates the dictionaries only on the first request for a container id;
     * later calls with the same id return that cached object, even if the dictionaries have
     * changed since.
     */
    public ConsolidatedDictionary dictionaryFilteredByContainer(Container container) {
        return containerDictionaryCache.computeIfAbsent(
                container.getId(),
                k -> dictionaries.filterBy(container).consolidate()
        );
    }

    public ExistingDeployedSupplier getExistingDeployedSupplier() {
        return existingDeployedSupplier;
    }

    public BeanSupplier getBeanSupplier() {
        return beanSupplier;
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    public DeployedIdGenerator getDeployedIdGenerator() {
        return deployedIdGenerator;
    }

    public interface ExistingDeployedSupplier {
        List<Deployed> getExistingDeployed(Deployable deployable);
        /**
         * @param deployable the deployable we're looking for
         * @param container  the container we want it to be deployed to
         * @return the deployed of the given deployable on the given container. empty if it does not exist yet
         */
        default Optional<Deployed> getExistingDeployedWithContainer(Deployable deployable, Container container) {
            // A null list from the lookup counts as no deployeds; otherwise the first one whose
            // container equals the given one is returned, so with two matches the list order
            // decides which one wins.
            List<Deployed> existingDeployeds = getExistingDeployed(deployable);
            return existingDeployeds == null ? Optional.empty() : existingDeployeds.stream().filter(d -> d.getContainer().equals(container)).findFirst();
        }
    }

    public interface BeanSupplier {
        <T> T getBean(Class<T> clazz);
    }

    public interface DeployedTypeSupplier {
        Type getType(Deployable deployable, Container container);
    }

    public interface DeployedIdGenerator {
        String generatedId(Container container, Deployable deployable);
    }
}
