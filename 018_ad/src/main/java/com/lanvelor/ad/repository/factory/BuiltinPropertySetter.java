/*
 * Copies the label and description from the revision's handle, and the permission scheme from the
 * revision, onto the target's fields that the descriptor locates. Each setter runs only when its
 * descriptor field exists. Any failure while setting is rethrown as a ConversionException that
 * names the property and the CI type.
 */
package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

/**
 * This {@link com.lanvelor.ad.repository.factory.CiDetailsDeserializer.CiDeserializationProcessor} implementation handles
 * the properties that are contained in the {@link com.lanvelor.ad.repository.metadata.ConfigurationItemHandle}
 * (e.g. the CI's label) as well as the built-in properties (e.g. the CI's permission scheme).
 */
public class BuiltinPropertySetter implements CiDetailsDeserializer.CiDeserializationProcessor {
    @Override
    public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
        // Order matters only on failure: an exception from an earlier setter propagates out, so
        // the later properties stay unset on the target.
        setLabelProperty(revision, target, descriptor);
        setDescriptionProperty(revision, target, descriptor);
        setPermissionSchemeProperty(revision, target, descriptor);
    }

    private void setLabelProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
        // A null field means the CI type declares no label property, so nothing is set and no
        // error is raised.
        if (descriptor.getLabelPropertyField() != null) {
            try {
                ConfigurationItemHandle handle = revision.getHandle();
                String labelToSet = handle.getLabel();
                // A null label from the handle is written as is; a field that cannot take the
                // value fails here and is caught below.
                descriptor.getLabelPropertyField().set(target, labelToSet);
            } catch (Exception exc) {
                // Catching Exception also wraps runtime failures such as a null handle, and keeps
                // the original as the cause.
                throw new ConversionException("Cannot set label property " + descriptor.getLabelPropertyName() + " in configuration item of type " + descriptor.getType(), exc);
            }
        }
    }

    private void setDescriptionProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
        if (descriptor.getDescriptionPropertyField() != null) {
            try {
                ConfigurationItemHandle handle = revision.getHandle();
                // Same pattern as the label: the handle supplies the value and the descriptor
                // supplies the field.
                String descriptionToSet = handle.getDescription();
                descriptor.getDescriptionPropertyField().set(target, descriptionToSet);
            } catch (Exception exc) {
                throw new ConversionException("Cannot set description property " + descriptor.getDescriptionPropertyName() + " in configuration item of type " + descriptor.getType(), exc);
            }
        }
    }

    private void setPermissionSchemeProperty(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor) throws ConversionException {
        if (descriptor.getPermissionSchemePropertyField() != null) {
            try {
                // Unlike label and description, the permission scheme comes from the revision
                // itself, not from its handle.
                PermissionScheme permissionSchemeToSet = revision.getPermissionScheme();
                descriptor.getPermissionSchemePropertyField().set(target, permissionSchemeToSet);
            } catch (Exception exc) {
                throw new ConversionException("Cannot set permission scheme property " + descriptor.getPermissionSchemePropertyName() + " in configuration item of type " + descriptor.getType(), exc);
            }
        }
    }
}
