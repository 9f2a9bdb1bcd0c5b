package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.List;
import java.util.function.Function;

/** Describes one property of a configuration item type and reads and writes it on items. */
public interface PropertyDescriptor {
    String getName();

    /** "prefix.Type.name" of the declaring type. */
    String getFqn();

    Descriptor getDeclaringDescriptor();

    PropertyKind getKind();

    String getLabel();

    String getDescription();

    String getCategory();

    Property.Size getSize();

    boolean isRequired();

    boolean isHidden();

    boolean isPassword();

    boolean isAsContainment();

    boolean isTransient();

    /** Marked @InspectionProperty: filled in by inspecting the item. */
    boolean isInspectionProperty();

    /** An inspection property that must be set before the item can be inspected. */
    boolean isRequiredForInspection();

    /** A property of the deployed base types (e.g. deployable, container), not copied from a deployable. */
    boolean isDeployedSpecific();

    /** A property that cannot change once the item is stored. */
    boolean isReadonly();

    /** The default as written in the definition, or null. */
    String getDefaultValue();

    /** For CI properties and sets and lists of CIs: the referenced type; else null. */
    Type getReferencedType();

    /** For ENUM properties: the names of the constants; else null. */
    List<String> getEnumValues();

    Object get(ConfigurationItem item);

    /** Sets the value, converting strings to the property's kind; null sets the default. */
    void set(ConfigurationItem item, Object value);

    /** Other names the property is read under, e.g. in manifests. */
    List<String> getAliases();

    /** True when the property has equal values on both items; referenced CIs compare by id. */
    boolean areEqual(ConfigurationItem item, ConfigurationItem other);

    /** As {@link #areEqual(ConfigurationItem, ConfigurationItem)}, with referenced CIs compared by the given identity. */
    boolean areEqual(ConfigurationItem item, ConfigurationItem other, Function<ConfigurationItem, String> identity);
}
