/*
 * Declares an infrastructure configuration item with one list-of-strings property, read and
 * written through plain accessors.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class ListOfStringCi extends BaseConfigurationItem {

    @Property
    private List<String> orchestrator;

    public List<String> getOrchestrator() {
        return orchestrator;
    }

    /**
     * Stores the given list reference as is; the field has no initializer, so it stays null until
     * set.
     */
    public void setOrchestrator(List<String> orchestrator) {
        this.orchestrator = orchestrator;
    }
}
