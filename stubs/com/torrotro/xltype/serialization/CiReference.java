package com.torrotro.xltype.serialization;

// Stands in for the type library's CiReference: a reference property of a CI, read by id, set once the ids are resolved.

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CiReference {
    private final ConfigurationItem ci;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, String id) {
        this(ci, property, Collections.singletonList(id));
    }

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, List<String> ids) {
        this.ci = ci;
        this.property = property;
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    /** Sets the property to the resolved CIs: the one CI, a set or a list as the property's kind asks. */
    public void set(List<ConfigurationItem> cis) {
        if (property.getKind() == PropertyKind.CI) {
            property.set(ci, cis.isEmpty() ? null : cis.get(0));
        } else {
            property.set(ci, property.getKind() == PropertyKind.SET_OF_CI ? new HashSet<>(cis) : new ArrayList<>(cis));
        }
    }
}
