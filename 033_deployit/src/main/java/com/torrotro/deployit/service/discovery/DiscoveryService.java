package com.torrotro.deployit.service.discovery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.translation.DiscoveryChangePlan;
import com.torrotro.deployit.translation.DiscoveryIdGenerator;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Use this service to discover configuration items (deployables, containers, etc.).
 */
@Component
public class DiscoveryService {

    @Autowired
    private PojoConverter pojoConverter;

    @Autowired
    private DiscoveryIdGenerator labelGenerator;

    /**
     * Discovers the configuration of the given middleware.
     *
     * @param middlewareEntity the parent middleware that should be used to find the associated configuration items.
     * @return the discovered configuration item entity.
     */
    public ConfigurationItemEntity fetchConfiguration(ConfigurationItemEntity middlewareEntity)  {
        // Only the root item is returned; anything the discoverable puts into the info map is
        // discarded.
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        try {
            Discoverable<?> discoverable = getDiscoverable(middlewareEntity, pojoConverterContext);

            DiscoveryChangePlan changePlan = new DiscoveryChangePlan();

            Map<String, Object> info = Maps.newHashMap();
            Object discoveredObject = discoverable.discover(info, changePlan);
            return pojoConverterContext.toEntity(discoveredObject);
        }
        finally {
            pojoConverterContext.destroy();
        }
    }

    /**
     * Discovers the configuration of the given middleware together with its child configuration items.
     *
     * @param middleware - the parent middleware that should be used to find the associated configuration items
     * @return discovered configuration items.
     */
    public List<ConfigurationItemEntity> fetchConfigurationWithChildren(ConfigurationItemEntity middleware) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        try {
            Map<String, Object> info = Maps.newHashMap();
            DiscoveryChangePlan changePlan = new DiscoveryChangePlan();

            Discoverable<Serializable> discoverable = getDiscoverable(middleware, pojoConverterContext);
            Serializable discoveredObject = discoverable.discover(info, changePlan);
            // Children are discovered after the root and into the same info map and plan.
            discoverable.discoverChildrenInfo(info, changePlan);

            List<Serializable> discoveredItems = Lists.newArrayList();
            // The root item always comes first in the result.
            discoveredItems.add(discoveredObject);

            List<String> discovertedItemKeyList = Lists.newArrayList(info.keySet());
            // Sorting the keys makes the result order the same from run to run for the same info
            // map.
            Collections.sort(discovertedItemKeyList);

            // sorting here allows to organize collections of CIs "in a row" (e.g. retrieve all datasources in a single collection
            // that was registered under the same name)
            for (String eachKey : discovertedItemKeyList) {
                Object possibleDiscoveredObjects = info.get(eachKey);
                // Values that are not collections are skipped. Within a collection, only instances
                // of classes annotated as configuration items are kept.
                if (possibleDiscoveredObjects instanceof Collection) {
                    for (Object eachPossibleDiscoveredObject : (Collection<?>) possibleDiscoveredObjects) {
                        if (eachPossibleDiscoveredObject.getClass().isAnnotationPresent(ConfigurationItem.class)) {
                            discoveredItems.add((Serializable) eachPossibleDiscoveredObject);
                        }
                    }
                }
            }

            // Ids are generated across the whole list at once and before conversion, so the
            // entities carry the generated ids.
            labelGenerator.generateCorrectIds(discoveredItems);

            List<ConfigurationItemEntity> discoveredEntities = pojoConverterContext.toEntity(discoveredItems);
            return discoveredEntities;
        } finally {
            pojoConverterContext.destroy();
        }
    }

    private Discoverable<Serializable> getDiscoverable(ConfigurationItemEntity middlewareEntity, PojoConverter.Context pojoConverterContext) {
        Serializable ci = (Serializable) pojoConverterContext.toPojo(middlewareEntity);
        Checks.checkArgument(ci instanceof Discoverable, "The configuration item [%s] is not discoverable.", middlewareEntity.getId());
        // Only the Discoverable interface is checked; the type parameter is assumed, not verified.
        return (Discoverable<Serializable>) ci;
    }
}
