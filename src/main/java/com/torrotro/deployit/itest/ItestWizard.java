/*
 * Builds test deployment model objects (deployeds, deployment packages, deployed applications) and
 * checks that initial, upgrade and undeploy plans for them run successfully through a
 * DeployitTester. The static factories create linked objects: each deployable is renamed under its
 * application, and each deployed application gets a fresh environment. Each assert method
 * describes the change with a DeltaSpecificationBuilder and then calls assertPlan. assertPlan
 * resolves the plan into steps, runs them in a throwaway execution context, and requires a SUCCESS
 * exit code.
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
import com.torrotro.deployit.test.deployment.DeployitTester;
import com.torrotro.deployit.test.support.TestExecutionContext;
import com.torrotro.platform.test.TestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import static com.torrotro.deployit.test.deployment.DeltaSpecifications.createDeployedApplication;
import static com.torrotro.platform.test.TestUtils.id;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

public class ItestWizard {
    protected DeployitTester tester;

    public ItestWizard(DeployitTester tester) {
        super();
        this.tester = tester;
    }

    /**
     * The deployed takes the deployable's id, not one built from the container. Properties are set
     * one entry at a time, in the map's iteration order.
     */
    public Deployed<?, ?> deployed(Deployable deployable, Container container, String type, Map<String, String> properties) {
        Deployed<?, ?> deployed = tester.generateDeployed(deployable, container, Type.valueOf(type));
        deployed.setId(deployable.getId());

        for (Entry<String, String> entry : properties.entrySet()) {
            deployed.setProperty(entry.getKey(), entry.getValue());
        }

        return deployed;
    }

    /**
     * Same as the four-argument form with no property overrides.
     */
    public Deployed<?, ?> deployed(Deployable deployable, Container container, String type) {
        return deployed(deployable, container, type, Collections.<String, String>emptyMap());
    }

    /**
     * Builds a package from the deployables behind the given deployeds and places it in a newly
     * created environment. The id is the environment id combined with the name, and the deployeds
     * are then attached.
     */
    public static DeployedApplication newDeployedApplication(String name, String version, Deployed<?, ?>... deployeds) {
        // Lists.transform gives a lazy view; the toArray call below reads getDeployable from each
        // deployed exactly once.
        List<Deployable> deployables = Lists.transform(Arrays.asList(deployeds), new Function<Deployed<?, ?>, Deployable>() {
            @Override
            public Deployable apply(Deployed<?, ?> d) {
                return d.getDeployable();
            }
        });

        // newDeploymentPackage renames these deployables in place, so after this call the
        // deployeds refer to deployables whose ids include the application id.
        DeploymentPackage pkg = newDeploymentPackage(name, version, deployables.toArray(new Deployable[]{}));
        Environment env = TestUtils.createEnvironment();
        DeployedApplication deployedApp = TestUtils.newInstance("udm.DeployedApplication");
        deployedApp.setVersion(pkg);
        deployedApp.setEnvironment(env);
        deployedApp.setId(id(env.getId(), name));

        deployedApp.addDeployeds(deployeds);
        return deployedApp;
    }

    /**
     * Like the overload above, but it attaches no deployeds, so the application has a version and
     * an environment only.
     */
    public static DeployedApplication newDeployedApplication(String name, String version, Deployable... deployables) {
        DeploymentPackage pkg = newDeploymentPackage(name, version, deployables);
        Environment env = TestUtils.createEnvironment();
        DeployedApplication deployedApp = TestUtils.newInstance("udm.DeployedApplication");
        deployedApp.setVersion(pkg);
        deployedApp.setEnvironment(env);
        deployedApp.setId(id(env.getId(), name));
        return deployedApp;
    }

    /**
     * The application id is built from "Application" and the name, and the package id is built
     * under it from the version. Each deployable's current id is nested under the application id,
     * so passing the same deployable twice nests it twice.
     */
    public static DeploymentPackage newDeploymentPackage(String name, String version, Deployable... deployables) {
        Application app = TestUtils.newInstance("udm.Application");
        app.setId(id("Application", name));

        DeploymentPackage pkg = TestUtils.newInstance("udm.DeploymentPackage");
        pkg.setId(id(app.getId(), version));
        pkg.setApplication(app);

        for (Deployable d : deployables) {
            d.setId(id(app.getId(), d.getId()));
            pkg.addDeployable(d);
        }
        return pkg;
    }

    /**
     * Describes a first-time deployment of the app's version into its environment, with a create
     * for every deployed it holds.
     */
    public void assertInitial(DeployedApplication app) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder().initial(createDeployedApplication(app.getVersion(), app.getEnvironment()));
        for (Deployed<?, ?> d : app.getDeployeds()) {
            builder.create(d);
        }
        assertPlan(builder.build());
    }

    /**
     * Describes an upgrade of app to newVersion in the same environment, where the single change
     * is prevDeployed being modified into deployed.
     */
    public void assertUpgrade(Version newVersion, DeployedApplication app, Deployed<?, ?> prevDeployed, Deployed<?, ?> deployed) {
        DeltaSpecification spec = new DeltaSpecificationBuilder().upgrade(app, createDeployedApplication(newVersion, app.getEnvironment())).modify(prevDeployed, deployed).build();

        assertPlan(spec);
    }


    /**
     * Pairs old and new deployeds by position, so both applications must list matching deployeds
     * in the same order.
     */
    public void assertUpgrade(DeployedApplication oldVersion, DeployedApplication newVersion) {
        // Copying into lists gives indexed access for the pairing loop below.
        List<Deployed> oldDeployeds = Lists.newArrayList(oldVersion.getDeployeds());
        com.torrotro.deployit.plugin.api.udm.Version version =
                newVersion.getVersion();
        List<Deployed> newDeployeds = Lists.newArrayList(newVersion.getDeployeds());

        Deployable[] deployables = version.getDeployables().toArray(new Deployable[0]);
        // The previous side of the upgrade is the old deployed application, and the new side
        // shares its environment.
        DeployedApplication newDeployedApplication = oldVersion;

        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder()
                .upgrade(newDeployedApplication,
                        createDeployedApplication(version, newDeployedApplication.getEnvironment()));

        // Runs before the loop, so a size mismatch fails the test instead of causing an index
        // error in newDeployeds.get(i).
        assertThat("This method can assert only upgrades when amound of deployeds is not changed", oldDeployeds.size(), is(newDeployeds.size()));

        for (int i = 0; i < oldDeployeds.size(); i++) {
            builder.modify(oldDeployeds.get(i), newDeployeds.get(i));
        }
        assertPlan(builder.build());
    }

    /**
     * Describes removing the application, with a destroy for every deployed it holds.
     */
    public void assertUndeploy(DeployedApplication app) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder().undeploy(app);
        for (Deployed<?, ?> deployed : app.getDeployeds()) {
            builder.destroy(deployed);
        }
        assertPlan(builder.build());
    }

    /**
     * The context is destroyed in the finally block, so it is released even when the exit-code
     * assertion fails.
     */
    protected void assertPlan(DeltaSpecification spec) {
        List<Step> steps = tester.resolvePlan(spec);
        TestExecutionContext ctx = new TestExecutionContext(ItestWizard.class, tester.repository());
        try {
            assertThat(DeployitTester.executePlan(steps, ctx), is(StepExitCode.SUCCESS));
        }
        finally {
            ctx.destroy();
        }
    }

}
