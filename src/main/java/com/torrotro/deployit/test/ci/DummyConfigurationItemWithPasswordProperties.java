/*
 * Extends DummyConfigurationItem with three optional collection properties marked as passwords: a
 * set of strings, a list of strings and a string-to-string map. Together with the inherited
 * passwordProperty, one item thus carries the password marking on a single string and on each
 * collection shape. The getters and setters store and return the caller's collection reference as
 * is, with no copying.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Metadata(root = ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyConfigurationItemWithPasswordProperties extends DummyConfigurationItem {

    @Property(required = false, password = true)
    private Set<String> stringPasswordSetProperty;

    @Property(required = false, password = true)
    private List<String> stringPasswordListProperty;

    @Property(required = false, password = true)
    private Map<String,String> stringPasswordMapProperty;

    public Set<String> getStringPasswordSetProperty() {
        return stringPasswordSetProperty;
    }

    public void setStringPasswordSetProperty(Set<String> stringPasswordSetProperty) {
        this.stringPasswordSetProperty = stringPasswordSetProperty;
    }

    public List<String> getStringPasswordListProperty() {
        return stringPasswordListProperty;
    }

    public void setStringPasswordListProperty(List<String> stringPasswordListProperty) {
        this.stringPasswordListProperty = stringPasswordListProperty;
    }

    public Map<String, String> getStringPasswordMapProperty() {
        return stringPasswordMapProperty;
    }

    public void setStringPasswordMapProperty(Map<String, String> stringPasswordMapProperty) {
        this.stringPasswordMapProperty = stringPasswordMapProperty;
    }
}
