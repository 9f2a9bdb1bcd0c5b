/*
 * Prints to stdout a description of one configuration item type: its description, its control
 * tasks and its properties. The type name is looked up in the DescriptorRegistry. An unknown or
 * null name prints a not-found line instead. Each property line is marked to show whether it is
 * required for discovery, required, or optional, with a legend for those marks at the end.
 */
package com.torrotro.deployit.cli.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Prints a CI type with its control tasks and properties, from the types the CLI knows.
 */
public class DescriptorHelper {

    public static void describe(String typeName) {
        // A null name is caught here, so Type.valueOf never sees null and the not-found message
        // prints "null".
        Descriptor descriptor = typeName == null ? null : DescriptorRegistry.getDescriptor(Type.valueOf(typeName));
        System.out.println();
        if (descriptor == null) {
            System.out.printf("No ConfigurationItem named \"%s\" found.\n\n", typeName);
            return;
        }
        System.out.printf("ConfigurationItem %s:\n", descriptor.getType());
        System.out.printf("Description: %s\n", descriptor.getDescription());
        System.out.println("Control tasks:");
        for (MethodDescriptor task : descriptor.getControlTasks()) {
            System.out.printf("\t. %s: %s\n", task.getName(), task.getDescription());
        }
        System.out.println("Properties:");
        for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
            // Required for discovery takes precedence over required. A property with both flags
            // prints "!", one only required prints "*", and all others print "-".
            String modifier = property.isRequiredForInspection() ? "!" : property.isRequired() ? "*" : "-";
            PropertyKind kind = property.getKind();
            // When a property references another type, the kind is followed by that type in angle
            // brackets. Otherwise only the kind's name is printed.
            String type = property.getReferencedType() != null ? kind + "<" + property.getReferencedType() + ">" : kind.name();
            System.out.printf("\t%s %s(%s): %s\n", modifier, property.getName(), type, property.getDescription());
            // Only enum properties get this extra line listing their allowed values.
            if (kind == PropertyKind.ENUM) {
                System.out.printf("\t\tValues: %s\n", property.getEnumValues());
            }
        }
        System.out.println();
        System.out.println("Properties marked with a '!' are required for discovery.");
        System.out.println("Properties marked with a '*' are required.");
        System.out.println();
    }
}
