/*
 * The "factory" object scripts use to build configuration items from type names the
 * DescriptorRegistry knows. A type name such as "udm.Directory" is turned into a Type. Its
 * Descriptor creates an instance with the given id. The three-argument form then sets each named
 * property through the descriptor. Nothing is stored; items are only built in memory.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

/**
 * Builds configuration items in scripts, from the types the CLI knows.
 */
@CliObject(name = "factory")
@ClassHelp(description = "Factory for configuration items to be stored with 'repository'.")
public class ObjectFactory extends DocumentedObject {

    public ObjectFactory(ProxiesInstance proxies) {
    }

    /** The type of a name like "udm.Directory"; null for null. */
    public static Type toType(String typeName) {
        // Lets callers pass a missing name through as null without calling Type.valueOf on it.
        return typeName == null ? null : Type.valueOf(typeName);
    }

    @MethodHelp(description = "Create a configuration item (not yet stored)",
        parameters = {@ParameterHelp(name = "id", description = "The id, e.g. Infrastructure/host1"),
            @ParameterHelp(name = "type", description = "The type, e.g. overthere.LocalHost")},
        returns = "The new configuration item")
    public ConfigurationItem configurationItem(String id, String type) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(toType(type));
        // A type name the registry has no descriptor for is reported with the name as the script
        // gave it.
        if (descriptor == null) {
            throw new IllegalArgumentException("Configuration item type [" + type + "] not known.");
        }
        return descriptor.newInstance(id);
    }

    @MethodHelp(description = "Create a configuration item with property values (not yet stored)",
        parameters = {@ParameterHelp(name = "id", description = "The id, e.g. Infrastructure/host1"),
            @ParameterHelp(name = "type", description = "The type, e.g. overthere.LocalHost"),
            @ParameterHelp(name = "values", description = "Property name to value")},
        returns = "The new configuration item")
    public ConfigurationItem configurationItem(String id, String type, Map<String, Object> values) {
        ConfigurationItem ci = configurationItem(id, type);
        // Looks the descriptor up again from the created item's own type, for setting the
        // properties below.
        Descriptor descriptor = DescriptorRegistry.getDescriptor(ci.getType());
        // Each entry is checked just before it is set. If an unknown name comes after valid ones,
        // those were already set on the item, but the item is not returned because the exception
        // ends the call.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (descriptor.getPropertyDescriptor(value.getKey()) == null) {
                throw new IllegalArgumentException("Type " + type + " has no property " + value.getKey());
            }
            // The value is handed to the property descriptor as the script gave it, with no
            // conversion in this method.
            descriptor.getPropertyDescriptor(value.getKey()).set(ci, value.getValue());
        }
        return ci;
    }
}
