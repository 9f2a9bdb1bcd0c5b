/*
 * Defines a deployable artifact configuration item that carries one extra string property,
 * myProperty, reached through a plain getter and setter.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;

@ConfigurationItem()
public class ArtifactWithProps extends NamedDeployableArtifact {

    @ConfigurationItemProperty()
    private String myProperty;

    public String getMyProperty() {
        return this.myProperty;
    }

    public void setMyProperty(String newValue) {
        this.myProperty = newValue;
    }

}
