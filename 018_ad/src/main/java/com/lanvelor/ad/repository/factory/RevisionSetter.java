package com.lanvelor.ad.repository.factory;

import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

import java.io.Serializable;

/**
 * This {@link com.lanvelor.ad.repository.factory.CiDetailsDeserializer.CiDeserializationProcessor} sets the current
 * configuration item as the details object of the revision, if the configuration item is serializable.
 */
public class RevisionSetter implements CiDetailsDeserializer.CiDeserializationProcessor {
    @Override
    public void process(ConfigurationItemRevision revision, Object target, ConfigurationItemDescriptor descriptor, String serializedDetails, RepositoryView view) throws ConversionException {
        // Non-serializable targets are skipped without error, leaving the revision's details
        // object as it was before this processor ran.
        if (target instanceof Serializable) {
            revision.setDetailsObject(target);
        }
    }
}
