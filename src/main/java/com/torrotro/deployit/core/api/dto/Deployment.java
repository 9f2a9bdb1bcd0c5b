package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A deployment as the 3.x API sends it: the deployed application (its "version" and
 * "environment" values hold ids), its deployeds, and whether it upgrades an existing one.
 */
@XmlRootElement(name = "deployment")
public class Deployment extends AbstractDTO {
    private ConfigurationItemDto deployedApplication;
    private List<ConfigurationItemDto> deployeds = new ArrayList<>();
    private boolean upgrade;

    public ConfigurationItemDto getDeployedApplication() {
        return deployedApplication;
    }

    public void setDeployedApplication(ConfigurationItemDto deployedApplication) {
        this.deployedApplication = deployedApplication;
    }

    @XmlElement(name = "deployed")
    public List<ConfigurationItemDto> getDeployeds() {
        return deployeds;
    }

    public void setDeployeds(List<ConfigurationItemDto> deployeds) {
        this.deployeds = deployeds;
    }

    public void addAll(Collection<ConfigurationItemDto> newDeployeds) {
        deployeds.addAll(newDeployeds);
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    /** The id of the environment deployed to. */
    public String getEnvironment() {
        return (String) deployedApplication.getValues().get("environment");
    }

    /** The id of the version (deployment package) deployed. */
    public String getVersion() {
        return (String) deployedApplication.getValues().get("version");
    }
}
