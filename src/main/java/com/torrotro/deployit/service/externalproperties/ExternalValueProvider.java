package com.torrotro.deployit.service.externalproperties;

import com.torrotro.deployit.plugin.api.udm.ExternalProperty;

/**
 * Three questions per property: supports says whether this provider handles it,
 * isProviderAvailable whether its service can answer, and resolve returns the value or throws the
 * checked IllegalExternalPropertyReferenceException for a bad reference.
 */
public interface ExternalValueProvider {

    /**
     * Check if the provider is available.
     *
     * @param externalProperty the external property to resolve.
     * @return returns true if the service is available, false otherwise
     */
    boolean isProviderAvailable(ExternalProperty externalProperty);

    /**
     * Check if the provider supports the given external property.
     *
     * @param externalProperty the external property to resolve.
     * @return returns true if the property is supported, false otherwise
     */
    boolean supports(ExternalProperty externalProperty);

    /**
     * Resolve external property.
     *
     * @param externalProperty   the property to resolve
     * @param isSingleReference Is this property the single reference for this property bean.
     * @return the resolved property
     * @throws IllegalExternalPropertyReferenceException in case that the external property reference is invalid
     */
    Object resolve(ExternalProperty externalProperty, boolean isSingleReference) throws IllegalExternalPropertyReferenceException;
}
