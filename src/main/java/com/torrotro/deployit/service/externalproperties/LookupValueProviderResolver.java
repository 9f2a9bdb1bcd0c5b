package com.torrotro.deployit.service.externalproperties;

import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueProvider;
import com.torrotro.deployit.repository.RepositoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Values of {@link LookupValueKey}s: the lookup of the key by the provider CI of the repository that the key names. */
@Component
public class LookupValueProviderResolver implements ExternalValueProvider {
    private final RepositoryService repositoryService;

    @Autowired
    public LookupValueProviderResolver(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean supports(ExternalProperty externalProperty) {
        return externalProperty instanceof LookupValueKey;
    }

    @Override
    public boolean isProviderAvailable(ExternalProperty externalProperty) {
        return provider((LookupValueKey) externalProperty).isHealthy();
    }

    /** The provider's value of the key; the values of secret stores are looked up as secrets. */
    @Override
    public Object resolve(ExternalProperty externalProperty, boolean isSingleReference) throws IllegalExternalPropertyReferenceException {
        LookupValueKey key = (LookupValueKey) externalProperty;
        String value = provider(key).lookup(key.getKey(), true);
        if (value == null) {
            throw new IllegalExternalPropertyReferenceException("[" + key.getProviderId() + "] has no value for key [" + key.getKey() + "]");
        }
        return value;
    }

    private LookupValueProvider provider(LookupValueKey key) {
        return repositoryService.read(key.getProviderId());
    }
}
