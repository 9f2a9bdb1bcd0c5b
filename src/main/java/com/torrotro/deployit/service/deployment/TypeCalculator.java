package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Finds the deployed types that link a deployable type to a container type. */
@Component
public class TypeCalculator {
    /** The one most specific deployed type, or null when none links them. */
    public Type findMostSpecificDeployedType(Type deployableType, Type containerType) {
        List<Type> types = findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(deployableType, containerType);
        Checks.checkArgument(types.size() < 2, "Found %s for %s and %s, expected only 1", types, deployableType, containerType);
        return types.isEmpty() ? null : types.get(0);
    }

    /** The non-virtual deployed types whose deployable and container types take these, less those another one refines. */
    public List<Type> findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(Type deployableType, Type containerType) {
        Descriptor deployable = deployableType.getDescriptor();
        Descriptor container = containerType.getDescriptor();
        List<Type> fitting = DescriptorRegistry.getSubtypes(Type.valueOf(Deployed.class)).stream().filter(t -> {
            Descriptor d = t.getDescriptor();
            return !d.isVirtual() && d.getDeployableType() != null && d.getContainerType() != null
                    && deployable.isAssignableTo(d.getDeployableType()) && container.isAssignableTo(d.getContainerType());
        }).collect(Collectors.toList());
        return fitting.stream().filter(t -> fitting.stream().noneMatch(other -> refines(other, t))).collect(Collectors.toList());
    }

    private static boolean refines(Type other, Type type) {
        Descriptor o = other.getDescriptor();
        Descriptor t = type.getDescriptor();
        boolean deployableNarrower = t.getDeployableType().isSuperTypeOf(o.getDeployableType());
        boolean containerNarrower = t.getContainerType().isSuperTypeOf(o.getContainerType());
        return type.isSuperTypeOf(other)
                || deployableNarrower && (containerNarrower || t.getContainerType().equals(o.getContainerType()))
                || containerNarrower && t.getDeployableType().equals(o.getDeployableType());
    }
}
