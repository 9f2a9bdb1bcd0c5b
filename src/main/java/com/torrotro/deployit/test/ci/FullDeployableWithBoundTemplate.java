/*
 * Extends FullDeployable with an optional set of Template references and its own intProperty
 * field, which hides the parent's private field of the same name.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.Template;

import java.util.Set;

public class FullDeployableWithBoundTemplate extends FullDeployable {

    @Property
    private int intProperty;

    @Property(required = false)
    private Set<Template> boundTemplates;

    /**
     * These overrides read and write this class's field, so the parent's intProperty field is
     * never touched through them.
     */
    @Override
    public int getIntProperty() {
        return intProperty;
    }

    @Override
    public void setIntProperty(int intProperty) {
        this.intProperty = intProperty;
    }
}
