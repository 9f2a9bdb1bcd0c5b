/*
 * Builds the objects an integration test needs (deployeds, deployment packages and deployed
 * applications), then checks that an initial deploy, an upgrade or an undeploy runs to success.
 * Each assert method fills a DeltaSpecificationBuilder with one create, modify or destroy per
 * deployed and passes the result to assertPlan. assertPlan asks the shared DeployitTester to
 * resolve the steps, runs them in a fresh TestExecutionContext and fails the test unless the exit
 * code is SUCCESS. The static factories derive ids from the application name: the package id sits
 * under the application id, each deployable id is prefixed with the application id, and the
 * deployed application id sits under the environment id.
 */
package com.torrotro.deployit.itest;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.test.deployment.DeltaSpecifications;
import com.torrotro.deployit.test.deployment.DeployitTester;
import com.torrotro.deployit.test.support.TestExecutionContext;
import com.torrotro.platform.test.TestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;

/**
 * Helper test class to deploy app and test upgrades more simply.
 */
public class ItestWizard {

    /**
     * The tester generates deployeds, resolves plans and supplies the repository that assertPlan's
     * execution context reads from.
     */
    protected DeployitTester tester;

    public ItestWizard(DeployitTester tester) {
        this.tester = tester;
    }

    /**
     * generateDeployed gives the deployed an id of the form container id plus the deployable's
     * last id segment. That id is then replaced with the deployable's own id, and each map entry
     * is set as a string property. For example, {"port": "8080"} ends in setProperty("port",
     * "8080").
     */
    public Deployed<?, ?> deployed(Deployable deployable, Container container, String type, Map<String,String> properties) {
        Deployed<?, ?> deployed = tester.generateDeployed(deployable, container, Type.valueOf(type));
        deployed.setId(deployable.getId());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            deployed.setProperty(entry.getKey(), entry.getValue());
        }
        return deployed;
    }

    public Deployed<?, ?> deployed(Deployable deployable, Container container, String type) {
        // With the empty map, the deployed keeps the values generateDeployed copied from the
        // deployable.
        return deployed(deployable, container, type, Collections.<String,String>emptyMap());
    }

    /**
     * Lists.transform gives a lazy view of each deployed's deployable, and toArray copies it into
     * an array. newDeploymentPackage then rewrites the ids of those same deployable objects, so
     * the deployeds see the new ids too. Each call creates a new environment, and this overload
     * also attaches the deployeds to the application.
     */
    public static DeployedApplication newDeployedApplication(String name, String version, Deployed<?, ?>... deployeds) {
        List<Deployable> deployables = Lists.transform(Arrays.asList(deployeds), new Function<Deployed<?, ?>, Deployable>() {
            @Override
            public Deployable apply(Deployed<?, ?> d) {
                return d.getDeployable();
            }
        });
        DeploymentPackage pkg = newDeploymentPackage(name, version, deployables.toArray(new Deployable[]{}));
        Environment env = TestUtils.createEnvironment();
        DeployedApplication deployedApp = (DeployedApplication) TestUtils.newInstance("udm.DeployedApplication");
        deployedApp.setVersion(pkg);
        deployedApp.setEnvironment(env);
        deployedApp.setId(TestUtils.id(env.getId(), name));
        deployedApp.addDeployeds(deployeds);
        return deployedApp;
    }

    /**
     * Same wiring as the Deployed overload, but no deployeds are added, so the application only
     * carries the package and environment.
     */
    public static DeployedApplication newDeployedApplication(String name, String version, Deployable... deployables) {
        DeploymentPackage pkg = newDeploymentPackage(name, version, deployables);
        Environment env = TestUtils.createEnvironment();
        DeployedApplication deployedApp = (DeployedApplication) TestUtils.newInstance("udm.DeployedApplication");
        deployedApp.setVersion(pkg);
        deployedApp.setEnvironment(env);
        deployedApp.setId(TestUtils.id(env.getId(), name));
        return deployedApp;
    }

    /**
     * Each deployable is changed in place: its id becomes TestUtils.id of the application id and
     * its current id. Passing the same deployable in a second call starts from the already
     * rewritten id.
     */
    public static DeploymentPackage newDeploymentPackage(String name, String version, Deployable... deployables) {
        Application app = (Application) TestUtils.newInstance("udm.Application");
        app.setId(TestUtils.id("Application", name));
        DeploymentPackage pkg = (DeploymentPackage) TestUtils.newInstance("udm.DeploymentPackage");
        pkg.setId(TestUtils.id(app.getId(), version));
        pkg.setApplication(app);
        for (Deployable d : deployables) {
            d.setId(TestUtils.id(app.getId(), d.getId()));
            pkg.addDeployable(d);
        }
        return pkg;
    }

    /**
     * The initial specification targets the application's own version and environment and lists
     * one create for each of its deployeds.
     */
    public void assertInitial(DeployedApplication app) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder().initial(DeltaSpecifications.createDeployedApplication(app.getVersion(), app.getEnvironment()));
        for (Deployed<?, ?> d : app.getDeployeds()) {
            builder.create(d);
        }
        assertPlan(builder.build());
    }

    /**
     * The upgrade covers only the single prevDeployed to deployed modification, whatever else the
     * application holds.
     */
    public void assertUpgrade(Version newVersion, DeployedApplication app, Deployed<?, ?> prevDeployed, Deployed<?, ?> deployed) {
        DeltaSpecification spec = new DeltaSpecificationBuilder()
                .upgrade(app, DeltaSpecifications.createDeployedApplication(newVersion, app.getEnvironment()))
                .modify(prevDeployed, deployed)
                .build();
        assertPlan(spec);
    }

    /**
     * Deployeds are paired by their position in each application's getDeployeds order. For
     * example, old [a, b] and new [a', b'] give modify(a, a') and modify(b, b'), so both lists
     * must be in matching order.
     */
    public void assertUpgrade(DeployedApplication oldVersion, DeployedApplication newVersion) {
        List<Deployed> deployeds1 = Lists.newArrayList(oldVersion.getDeployeds());
        Version newVersion1 = newVersion.getVersion();

        List<Deployed> deployeds2 = Lists.newArrayList(newVersion.getDeployeds());
        Deployable[] deployables = newVersion1.getDeployables().toArray(new Deployable[0]);
        final DeployedApplication newDeployedApplication = newVersion;

        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder().upgrade(oldVersion, DeltaSpecifications.createDeployedApplication(newVersion1, newDeployedApplication.getEnvironment()));
        // This check runs before the loop, so a count mismatch fails the test instead of causing
        // an IndexOutOfBoundsException in deployeds2.get(i).
        Assert.assertThat("This method can assert only upgrades when amound of deployeds is not changed", deployeds1.size(), CoreMatchers.is(deployeds2.size()));
        for (int i = 0; i < deployeds1.size(); i++) {
            builder.modify(deployeds1.get(i), deployeds2.get(i));
        }
        assertPlan(builder.build());
    }

    /**
     * Each deployed of the application gets a destroy in the undeploy specification.
     */
    public void assertUndeploy(DeployedApplication app) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder().undeploy(app);
        for (Deployed<?, ?> deployed: app.getDeployeds()) {
            builder.destroy(deployed);
        }
        assertPlan(builder.build());
    }

    /**
     * The context is built over the tester's repository and destroyed in finally, so it is
     * released even when the assertion fails.
     */
    protected void assertPlan(DeltaSpecification spec) {
        List<Step> steps = tester.resolvePlan(spec);

        TestExecutionContext ctx = new TestExecutionContext(ItestWizard.class, tester.repository());
        try {
            Assert.assertThat(DeployitTester.executePlan(steps, ctx), CoreMatchers.is(StepExitCode.SUCCESS));
        } finally {
            ctx.destroy();
        }
    }
}
