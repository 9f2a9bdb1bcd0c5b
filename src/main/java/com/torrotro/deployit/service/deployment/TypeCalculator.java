package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Type utility methods.
 */
@Component
public class TypeCalculator {
    /**
     * Find most specific deployed type to create for the deployable and container type.
     *
     * @param deployableType the deployable type
     * @param containerType  the container type
     * @return the most specific deployed type or null
     */
    public Type findMostSpecificDeployedType(Type deployableType, Type containerType) {
        // No candidates gives null and a single one is returned as is; only several go through
        // filterMostSpecific.
        List<Type> specifics = findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType);

        if (specifics.isEmpty()) {
            return null;
        }
        if (specifics.size() == 1) {
            return specifics.get(0);
        }

        specifics = filterMostSpecific(specifics);

        if (specifics.size() == 1) {
            return specifics.get(0);
        }

        // Also reached when filtering leaves none or several, for example two unrelated candidates
        // for the same pair.
        throw new IllegalArgumentException(String.format("Found %s for %s and %s, expected only 1", specifics, deployableType, containerType));
    }

    /**
     * Drops every candidate that another candidate refines. A candidate is refined when it is a
     * supertype of the other, or when its deployable or container type is a supertype of the
     * other's while the remaining type is equal or also a supertype.
     */
    List<Type> filterMostSpecific(List<Type> specifics) {
        List<Type> filtered = Lists.newArrayList(specifics);
        // Loops over the original list while removing from the copy. A removed type still prunes
        // others, and the outer loop is never disturbed.
        for (Type spec : specifics) {
            Descriptor d = DescriptorRegistry.getDescriptor(spec);
            for (Iterator<Type> iterator = filtered.iterator(); iterator.hasNext(); ) {
                Type type = iterator.next();
                Descriptor descr = DescriptorRegistry.getDescriptor(type);
                boolean deployableEqual = descr.getDeployableType().equals(d.getDeployableType());
                boolean containerEqual = descr.getContainerType().equals(d.getContainerType());
                boolean containerSuper = descr.getContainerType().isSuperTypeOf(d.getContainerType());
                boolean deployableSuper = descr.getDeployableType().isSuperTypeOf(d.getDeployableType());
                boolean typeSuper = type.isSuperTypeOf(spec);
                if ((containerSuper && deployableEqual)
                        || (deployableSuper && containerEqual)
                        || (deployableSuper && containerSuper)
                        || typeSuper) {
                    iterator.remove();
                }
            }
        }
        return filtered;
    }

    public List<Type> findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        return filterMostSpecific(findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType));
    }

    /**
     * Find a list of deployed types for the deployable and container type,
     * i.e. all non-virtual subtypes of Deployed whose deployable and container types
     * the given deployable and container types are assignable to.
     *
     * @param deployableType the deployable type
     * @param containerType  the container type
     * @return the list of possible deployed types or an empty list
     */
    public List<Type> findDeployedTypesForDeployableAndContainerTypes(final Type deployableType, final Type containerType) {
        // The filtered result is copied into a new list, so callers get a fixed list rather than a
        // live view over the registry subtypes.
        Collection<Type> allSubTypes = DescriptorRegistry.getSubtypes(Type.valueOf(Deployed.class));
        final Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployableType);
        final Descriptor containerDesc = DescriptorRegistry.getDescriptor(containerType);
        return Lists.newArrayList(Collections2.filter(allSubTypes, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                Descriptor descriptor = DescriptorRegistry.getDescriptor(input);
                return !descriptor.isVirtual()
                        && deployableDesc.isAssignableTo(descriptor.getDeployableType())
                        && containerDesc.isAssignableTo(descriptor.getContainerType());
            }
        }));
    }
}
