package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

/**
 * This {@link com.lanvelor.ad.repository.factory.CiDetailsDeserializer.CiDeserializationProcessor} implementation sets
 * the primitive properties (i.e. value objects, String, primitive and wrapper types) of a configuration item.
 */
public class PrimitiveCiPropertySetter implements CiDetailsDeserializer.CiDeserializationProcessor {
    @Override
    public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
        // Parsing of the serialized details is delegated entirely. The descriptor's property list
        // decides which fields of the target are populated.
        PropertyListConverter.populateObject(target, serializedDetails, descriptor.getPropertyDescriptors());
    }
}
