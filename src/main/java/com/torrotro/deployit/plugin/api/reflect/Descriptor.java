package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Describes a configuration item type: its properties, supertypes and how to create an instance. */
public interface Descriptor {
    Type getType();

    String getDescription();

    Metadata.ConfigurationItemRoot getRoot();

    boolean isVirtual();

    boolean isInspectable();

    String getIcon();

    /** The supertypes that are classes, nearest first. */
    List<Type> getSuperClasses();

    Set<Type> getInterfaces();

    boolean isAssignableTo(Type type);

    boolean isAssignableTo(Class<?> clazz);

    Collection<PropertyDescriptor> getPropertyDescriptors();

    /** The named property, or null if the type has none of that name. */
    PropertyDescriptor getPropertyDescriptor(String name);

    /** For a deployed type, the deployable type it is generated from; else null. */
    Type getDeployableType();

    /** For a deployed type, the container type it is deployed to; else null. */
    Type getContainerType();

    Collection<MethodDescriptor> getControlTasks();

    MethodDescriptor getControlTask(String name);

    <T extends ConfigurationItem> T newInstance(String id);

    /** An item without id yet. */
    default <T extends ConfigurationItem> T newInstance() {
        return newInstance(null);
    }

    /** The messages of every property rule and type rule that the item breaks. */
    List<ValidationMessage> validate(ConfigurationItem item);

    /** The name of the repository root the type's CIs live under, e.g. "Applications". */
    default String getRootName() {
        return getRoot().getRootNodeName();
    }
}
