// Stands in for the platform's test utilities (com.torrotro.platform.test.TestUtils): the members the test kit calls.
package com.torrotro.platform.test;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public final class TestUtils {

    private TestUtils() {
    }

    /** A new CI of the registered type with the id. */
    public static <T extends ConfigurationItem> T newInstance(Type type, String id) {
        return DescriptorRegistry.getDescriptor(type).newInstance(id);
    }
}
