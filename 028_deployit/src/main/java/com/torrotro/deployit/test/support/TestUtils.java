/*
 * Gives tests static, stateless helpers that read classpath resources and build UDM objects such
 * as configuration items, deployment packages, environments, deployed applications and source
 * artifacts. Every method except createDeployedApplication is deprecated and delegates to the
 * same-named method of com.torrotro.platform.test.TestUtils, while createDeployedApplication
 * delegates to DeltaSpecifications. A package and an environment built with the forwarded methods
 * can be passed together to createDeployedApplication.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.test.deployment.DeltaSpecifications;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Provides useful method for creating UDM objects.
 *
 * @deprecated Use from com.torrotro.platform.test
 */
@Deprecated
@SuppressWarnings("unused")
public class TestUtils {

    /**
     * Each deprecated method forwards its arguments unchanged to the same-named method in
     * com.torrotro.platform.test.TestUtils, so results, exceptions and null handling are that
     * class's.
     */
    @Deprecated
    public static String readResource(String resource) throws IOException {
        return com.torrotro.platform.test.TestUtils.readResource(resource);
    }

    /**
     * The String overloads name the type as text, while the Class overloads fix it at compile
     * time; only the variants that also take an id are bounded to ConfigurationItem.
     */
    @Deprecated
    public static <T> T newInstance(String type) {
        return com.torrotro.platform.test.TestUtils.newInstance(type);
    }

    @Deprecated
    public static <T> T newInstance(Class<T> clazz) {
        return com.torrotro.platform.test.TestUtils.newInstance(clazz);
    }

    @Deprecated
    public static <T extends ConfigurationItem> T newInstance(Class<T> clazz, String id) {
        return com.torrotro.platform.test.TestUtils.newInstance(clazz, id);
    }

    @Deprecated
    public static <T extends ConfigurationItem> T newInstance(String type, String id) {
        return com.torrotro.platform.test.TestUtils.newInstance(type, id);
    }

    /**
     * Because names is varargs, calling id() with no arguments hands the delegate an empty array,
     * not null.
     */
    @Deprecated
    public static String id(String... names) {
        return com.torrotro.platform.test.TestUtils.id(names);
    }

    @Deprecated
    public static DeploymentPackage createDeploymentPackage(Deployable... deployables) {
        return com.torrotro.platform.test.TestUtils.createDeploymentPackage(deployables);
    }

    /**
     * The overload without a version passes only the deployables, so any version it gets is chosen
     * by the delegate.
     */
    @Deprecated
    public static DeploymentPackage createDeploymentPackage(String version, Deployable... deployables) {
        return com.torrotro.platform.test.TestUtils.createDeploymentPackage(version, deployables);
    }

    @Deprecated
    public static Environment createEnvironment(Container... containers) {
        return com.torrotro.platform.test.TestUtils.createEnvironment(containers);
    }

    /**
     * Unlike its neighbours this method is not deprecated and goes to DeltaSpecifications, so
     * changes to the platform TestUtils do not reach it.
     */
    public static DeployedApplication createDeployedApplication(DeploymentPackage pkg, Environment env) {
        return DeltaSpecifications.createDeployedApplication(pkg, env);
    }

    @Deprecated
    public static <T extends SourceArtifact> T createArtifact(String name, String version, String classpathResource, String type, File workingFolder) throws IOException {
        return com.torrotro.platform.test.TestUtils.createArtifact(name, version, classpathResource, type, workingFolder);
    }

    /**
     * Declares URISyntaxException rather than IOException, so callers of this variant must catch
     * or declare that exception instead.
     */
    @Deprecated
    public static <T extends SourceArtifact> T createArtifactWithoutCopy(String name, String version, String classpathResource, String type, File workingFolder) throws URISyntaxException {
        return com.torrotro.platform.test.TestUtils.createArtifactWithoutCopy(name, version, classpathResource, type, workingFolder);
    }
}
