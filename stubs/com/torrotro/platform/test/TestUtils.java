// Stands in for the platform's test utilities (com.torrotro.platform.test.TestUtils): the members the test kit calls.
package com.torrotro.platform.test;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Environment;

import java.util.Arrays;
import java.util.LinkedHashSet;

public final class TestUtils {

    private TestUtils() {
    }

    /** A new CI of the registered type with the id. */
    public static <T extends ConfigurationItem> T newInstance(Type type, String id) {
        return DescriptorRegistry.getDescriptor(type).newInstance(id);
    }

    /** A new CI of the named type, without an id yet. */
    public static <T extends ConfigurationItem> T newInstance(String type) {
        return newInstance(Type.valueOf(type), null);
    }

    /** The id of the path of names: "Applications", "app" gives "Applications/app". */
    public static String id(String... names) {
        return String.join("/", names);
    }

    /** Version {@code version} of the application "Applications/app", holding the deployables. */
    public static DeploymentPackage createDeploymentPackage(String version, Deployable... deployables) {
        Application app = newInstance(Type.valueOf("udm.Application"), id("Applications", "app"));
        DeploymentPackage pkg = newInstance(Type.valueOf("udm.DeploymentPackage"), id(app.getId(), version));
        pkg.setApplication(app);
        for (Deployable d : deployables) {
            pkg.addDeployable(d);
        }
        return pkg;
    }

    /** The environment "Environments/env" of the containers. */
    public static Environment createEnvironment(Container... containers) {
        Environment env = newInstance(Type.valueOf("udm.Environment"), id("Environments", "env"));
        env.setMembers(new LinkedHashSet<>(Arrays.asList(containers)));
        return env;
    }
}
