/*
 * Extends DummyConfigurationItem with a single java.util.Date property, read and written through a
 * plain getter and setter.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Date;

public class DummyConfigurationItemWithDate extends DummyConfigurationItem {

    @Property
    private Date dateProperty;

    public Date getDateProperty() {
        return dateProperty;
    }

    public void setDateProperty(Date dateProperty) {
        this.dateProperty = dateProperty;
    }
}
