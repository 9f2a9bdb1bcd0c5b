package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * This {@link com.lanvelor.ad.repository.factory.CiDetailsDeserializer.CiDeserializationProcessor} implementation creates
 * {@link java.lang.reflect.Proxy dynamic proxies} for the properties of a configuration item that point to other
 * configuration items. The dynamic proxies can resolve the configuration items on demand, so the other configuration
 * must not be deserialized yet when the proxy is created.
 */
public class CiPropertyProxyCreator implements CiDetailsDeserializer.CiDeserializationProcessor {
    @Override
    public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
        for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            switch (propertyDescriptor.getType()) {
                case CI:
                    // Checked only when assertions are enabled. The referenced CI type must be
                    // Serializable for the proxy to be stored.
                    assert Serializable.class.isAssignableFrom(propertyDescriptor.getPropertyClass()) : propertyDescriptor;
                    // The proxy resolves the referenced CI from the view by property name on first
                    // use, so that CI need not be deserialized yet.
                    setField(target, propertyDescriptor.getPropertyField(), CiDetailsProxyFactory.newProxyInstance(revision, propertyDescriptor.getName(), view));
                    break;
                case SET_OF_CIS:
                    assert Serializable.class.isAssignableFrom(propertyDescriptor.getCollectionMemberClass()) : propertyDescriptor;
                    setField(target, propertyDescriptor.getPropertyField(), CiDetailsProxyFactory.newSetProxyInstance(revision, propertyDescriptor.getName(), view));
                    break;
                // Other property types are left to the other processors.
                default:
                    // ignore property
            }
        }
    }

    private static void setField(Object target, Field targetField, Object value) {
        // Needed so that private fields can be written.
        targetField.setAccessible(true);
        try {
            targetField.set(target, value);
        } catch (Exception exception) {
            // Failures surface as an unchecked AssertionError, so callers that catch
            // ConversionException will not see them.
            throw new AssertionError("Unable to set field " + targetField + " on " + target + " to value " + value);
        }
    }
}
