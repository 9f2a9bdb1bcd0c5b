/*
 * Declares an infrastructure configuration item with one single-string orchestrator property, the
 * same name ListOfStringCi uses for its list property.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class StringCi extends BaseConfigurationItem {

    @Property
    private String orchestrator;

    public String getOrchestrator() {
        return orchestrator;
    }

    /**
     * Plain assignment, so null is accepted and leaves the property unset.
     */
    public void setOrchestrator(String orchestrator) {
        this.orchestrator = orchestrator;
    }
}
