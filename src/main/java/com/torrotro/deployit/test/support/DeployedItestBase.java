/*
 * Runs deployed-item integration tests as parameterized JUnit cases: one case for each XML change
 * set in the deployed-test-scripts resource directory, crossed with each container of each enabled
 * topology. Before each case a cloud host, if the topology has one, is brought up through the
 * shared CloudHostRegistry and the case's change set is loaded. The test then runs a plan of
 * actions, either the one listed in the change set or a default one. Create, modify and destroy
 * actions build a DeltaSpecification, resolve it into steps with the static tester and execute
 * those steps against the static context. Verify actions inspect the target and compare what they
 * discover with the expected deployeds, property by property.
 */
package com.torrotro.deployit.test.support;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.test.deployment.DeltaSpecifications;
import com.torrotro.deployit.test.deployment.DeployitTester;
import com.torrotro.overcast.host.CloudHost;
import com.torrotro.overcast.host.CloudHostFactory;
import com.torrotro.platform.test.TestUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jdom2.JDOMException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.io.Files.readLines;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assume.assumeTrue;

@RunWith(Parameterized.class)
public abstract class DeployedItestBase {
    /**
     * Gives each test case a fresh folder, which is deleted after the case; it is handed to the
     * change set loader.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolved through the context class loader; this directory holds the XML change sets and an
     * optional enabled-itests file.
     */
    public static final String DEPLOYED_ITEST_DIR = "deployed-test-scripts";

    private String description;
    protected File deployedChangeSetXmlFile;
    protected ItestTopology topology;
    protected Container container;

    /**
     * Shared by every case of a class run: created in setup and shut down in tearDown, so it must
     * not be used outside that window.
     */
    protected static DeployitTester tester;

    protected DeployedItestChangeSet deployedChangeSet;

    /**
     * Shared execution context; its inspection state is cleared after every action and after every
     * case so that discovered items do not carry over into the next one.
     */
    protected static TestExecutionContext context;

    static {
        // Runs once when the class is initialized, which happens before the static getTargets body
        // executes, so the descriptor-dependent code below has a booted registry.
        LocalBooter.bootWithoutGlobalContext();
    }

    /**
     * The argument order must match the Object[] rows built in getTargets: description, change set
     * file, topology, container.
     */
    public DeployedItestBase(String description, File deployedChangeSetXmlFile, ItestTopology topology, Container container) {
        this.description = description;
        this.deployedChangeSetXmlFile = deployedChangeSetXmlFile;
        this.topology = topology;
        this.container = container;
    }

    /**
     * The name pattern {0} uses each row's description as the test name; each row becomes one
     * instance of the test class.
     */
    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> getTargets() throws Exception {
        // Builds the cross product of files, enabled topologies and their targets; for example, 2
        // XML files and one enabled topology with 3 targets give 6 rows, one of them named "Test
        // a.xml on " followed by the container's string form.
        List<Object[]> constructorArgsList = new ArrayList<>();
        Map<String, ItestTopology> topologies = ItestTopology.load();

        for (File deployedItestFile : getDeployedItestFiles()) {
            final String desc = "Test " + deployedItestFile.getName() + " on ";
            for (ItestTopology topology : topologies.values()) {
                // Topologies that fail this check contribute no rows at all, so their containers
                // are never tested.
                if(ItestTopology.isItestEnabled(topology.getId(), topology.isEnabledByDefault())) {
                    for (Container container : topology.getTargets()) {
                        constructorArgsList.add(new Object[]{desc + container, deployedItestFile, topology, container});
                    }
                }
            }
        }
        return constructorArgsList;
    }

    @Before
    public void takeCareOfVagrantImages() {
        // A null result means the topology has no cloud host, and the case runs without booting
        // anything.
        CloudHost cloudHost = CloudHostFactory.getCloudHost(topology.getId());
        if (cloudHost != null) {
            CloudHostRegistry registry = CloudHostRegistry.getInstance();
            // Adds a JVM shutdown hook that calls makeSureAllAreDown, so every host in the
            // registry is torn down when the JVM exits.
            registry.makeSureAllDownInTheEnd();
            // Returns at once if the host is already up; throws if the registry marks the host
            // broken or still starting, which fails this case before the test body runs.
            registry.makeSureIsUp(cloudHost);

            // Called only after the host is up, with the host's name.
            topology.registerIp(cloudHost.getHostName());
        }
    }

    @Before
    public void prepareDeployedChangeSet() throws JDOMException, IOException {
        // Parses the change set for this row's file, container and topology; every action in the
        // test reads its deployeds from the result.
        deployedChangeSet = DeployedItestChangeSet.loadChangeSet(deployedChangeSetXmlFile, container, topology, folder);
    }

    @After
    public void clearInspectionContext() {
        // Clears the inspection state after each case, whatever the outcome, so the next parameter
        // row starts clean.
        context.clearInspectionContext();
    }

    @BeforeClass
    public static void setup() {
        tester = new DeployitTester();
        context = new TestExecutionContext(DeployedItestBase.class, tester.repository());
    }

    @AfterClass
    public static void tearDown() {
        // Destroys the context before shutting down the tester that supplied its repository.
        context.destroy();
        tester.shutdown();
    }


    protected static Iterable<File> getDeployedItestFiles() throws URISyntaxException, IOException {
        File deployedItestDir = getDeployedItestDir();

        final List<String> enabledItests = getEnabledItests();

        // The filter is lazy: the predicate runs only when getTargets iterates the result.
        return Iterables.filter(Arrays.asList(deployedItestDir.listFiles()), new Predicate<File>() {
            @Override
            public boolean apply(File input) {
                final String name = input.getName();
                // An empty enabled list means every .xml file runs; otherwise only exact file-name
                // matches run, so an entry of "a.xml" keeps a.xml and drops b.xml.
                return name.endsWith(".xml") && ( enabledItests.isEmpty() ||  enabledItests.contains(name));
            }
        });
    }

    protected static File getDeployedItestDir() throws URISyntaxException {
        URL deployedItestDirUrl = Thread.currentThread().getContextClassLoader().getResource(DEPLOYED_ITEST_DIR);
        // Fails with a NullPointerException when the resource directory is not on the classpath.
        Objects.requireNonNull(deployedItestDirUrl);
        // Converting the URL into a File only works when the resource lies on the file system,
        // because new File(URI) rejects non-file URIs such as jar entries.
        return new File(deployedItestDirUrl.toURI());
    }

    protected static List<String> getEnabledItests() throws URISyntaxException, IOException {
        File deployedItestDir = getDeployedItestDir();
        File enabledItestsFile = new File(deployedItestDir, "enabled-itests");
        List<String> enabledItests = newArrayList();
        // Without the file, the returned list is empty and every test file is enabled.
        if(enabledItestsFile.exists()) {
            List<String> tests = newArrayList(filter(readLines(enabledItestsFile, Charset.defaultCharset()), new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    // Lines starting with "#" are dropped; all other lines are kept verbatim,
                    // including whitespace, and are compared against file names. A file holding
                    // only "#" lines therefore leaves the list empty and enables everything.
                    return !input.startsWith("#");
                }
            }));


            enabledItests.addAll(tests);
        }
        return enabledItests;
    }

    @Test
    public void shouldCreateAndDestroyDeployed() throws Exception {
        // A change set with nothing to create makes the case skipped rather than failed.
        assumeTrue(deployedChangeSet.hasDeployedsToCreate());

        // An explicit test plan in the change set replaces the default plan completely.
        if (deployedChangeSet.getTests().isEmpty()) {
            runSpecifiedTests(defaultTestsToRun());
        } else {
            runSpecifiedTests(deployedChangeSet.getTests());
        }
    }

    private void runSpecifiedTests(List<DeployedItestChangeSet.TestAction> tests) {
        // First prints the whole plan in lower case, then executes it, so the log shows the
        // intended order even if an early action fails.
        System.out.println("\nTest plan to execute :");
        int count = 1;
        for (DeployedItestChangeSet.TestAction t: tests) {
            System.out.println(count++ + ") " + t.toString().toLowerCase());
        }

        count = 1;
        System.out.println("\nExecuting test plan...");
        for (DeployedItestChangeSet.TestAction t: tests) {
            System.out.println("\n" + count++ + ") " + t + "\n");

            // VERIFYABSENCE and VERIFYDESTROY run the same absence check; an action with no case
            // here does nothing apart from the context clearing below.
            switch (t) {
                case VERIFYABSENCE:
                case VERIFYDESTROY: // check when verifying Destroy action
                    // Both absence checks use the create list, because that list describes what a
                    // create would have produced.
                    assertDeployedsDoNotExist(deployedChangeSet.getDeployedsToCreate());
                    break;
                case CREATE:
                    createDeployeds(deployedChangeSet.getDeployedsToCreate());
                    break;
                case VERIFYCREATE:
                    assertDeployedsWereCreatedCorrectly(deployedChangeSet.getDeployedsToVerifyCreate());
                    break;
                case MODIFY:
                    // A change set without modifications just logs the fact; a MODIFY action
                    // listed in an explicit plan does not fail the case.
                    if (deployedChangeSet.hasDeployedsToModify()) {
                        modifyDeployeds(deployedChangeSet);
                    } else {
                        System.out.println("No modifications defined.");
                    }
                    break;
                case VERIFYMODIFY:
                    if (deployedChangeSet.hasDeployedsToModify()) {
                        assertDeployedsWereModifiedCorrectly(deployedChangeSet.getDeployedsToVerifyModify());
                    } else {
                        System.out.println("No modifications to verify.");
                    }
                    break;
                case DESTROY:
                    // Destroys the create list, as deployeds were modified in place under the same
                    // names.
                    destroyDeployeds(deployedChangeSet.getDeployedsToCreate());
                    break;
            }
            // Clears after each action so a verify step does not see items inspected by the
            // previous step.
            context.clearInspectionContext();
        }

        System.out.println("Executing test plan complete.");
    }

    /*
     * Generate a list of tests based on the default checks. To be used when the user has not explicitly defined a test plan.
     */
    private List<DeployedItestChangeSet.TestAction> defaultTestsToRun() {
        // With the default hooks and deploy mode CREATE, this gives VERIFYABSENCE, CREATE,
        // VERIFYCREATE, MODIFY, VERIFYMODIFY, DESTROY, VERIFYDESTROY; any other mode gives CREATE,
        // VERIFYCREATE, MODIFY, VERIFYMODIFY and leaves the deployeds in place.
        List<DeployedItestChangeSet.TestAction> tests = newArrayList();
        if (shouldCheckDeployedsDoNotExistBeforeCreating()) {
            tests.add(DeployedItestChangeSet.TestAction.VERIFYABSENCE);
        }

        if (shouldCreateDeployed()) {
            tests.add(DeployedItestChangeSet.TestAction.CREATE);
        }

        if (shouldCheckDeployedsCreatedCorrectly()) {
            tests.add(DeployedItestChangeSet.TestAction.VERIFYCREATE);
        }

        if (shouldModifyDeployeds()) {
            tests.add(DeployedItestChangeSet.TestAction.MODIFY);
            // VERIFYMODIFY can only be added together with MODIFY.
            if (shouldCheckDeployedsModifiedCorrectly()) {
                tests.add(DeployedItestChangeSet.TestAction.VERIFYMODIFY);
            }
        }

        if (shouldDestroyDeployeds()) {
            tests.add(DeployedItestChangeSet.TestAction.DESTROY);
        }

        if(shouldCheckDeployedsDoNotExistAfterDelete()) {
            tests.add(DeployedItestChangeSet.TestAction.VERIFYDESTROY);
        }

        return tests;
    }

    protected void createDeployeds(List<Deployed> deployeds) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder();

        // The initial topology. We will jump between the same states to be able to test only the operation we're
        // interested in.
        builder.initial(DeltaSpecifications.createDeployedApplication(
                TestUtils.createDeploymentPackage("1.0"),
                TestUtils.createEnvironment(container)
        ));

        for (Deployed d : deployeds) {
            // Every deployed is validated against its type descriptor; the first one with errors
            // fails the case before any plan is built or run.
            List<ValidationMessage> validationErrors = DescriptorRegistry.getDescriptor(d.getType()).validate(d);
            if (validationErrors.isEmpty()) {
                builder.create(d);
            } else {
                Assert.fail("Deployed has validation errors: " + validationErrors);
            }
        }

        DeltaSpecification spec = builder.build();
        // The case fails unless the whole resolved plan exits with SUCCESS.
        StepExitCode result = executePlan(spec);
        assertThat("Create deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    protected void modifyDeployeds(DeployedItestChangeSet deployedChangeSet) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder();

        // Describes an upgrade from package 1.0 to 2.0 on identically built environments, so only
        // the listed modifications produce steps.
        builder.upgrade(
                DeltaSpecifications.createDeployedApplication(
                        TestUtils.createDeploymentPackage("1.0"),
                        TestUtils.createEnvironment(container)
                ),
                DeltaSpecifications.createDeployedApplication(
                        TestUtils.createDeploymentPackage("2.0"),
                        TestUtils.createEnvironment(container)
                )
        );

        for (Deployed d : deployedChangeSet.getDeployedsToModify()) {
            List<ValidationMessage> validationErrors = DescriptorRegistry.getDescriptor(d.getType()).validate(d);
            if (validationErrors.isEmpty()) {
                // Pairs the new version with the created deployed that has the same name, giving
                // the planner a before-and-after pair.
                builder.modify(
                        deployedChangeSet.getDeployedToCreate(d.getName()),
                        d
                );
            } else {
                Assert.fail("Deployed has validation errors: " + validationErrors);
            }
        }

        DeltaSpecification spec = builder.build();
        StepExitCode result = executePlan(spec);
        assertThat("Modify deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    protected void destroyDeployeds(List<Deployed> deployeds) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder();

        // Undeploys the version 1.0 application; unlike create and modify, destroy does not
        // validate the deployeds.
        builder.undeploy(DeltaSpecifications.createDeployedApplication(
                TestUtils.createDeploymentPackage("1.0"),
                TestUtils.createEnvironment(container)
        ));

        for (Deployed d : deployeds) {
            builder.destroy(d);
        }

        DeltaSpecification spec = builder.build();
        StepExitCode result = executePlan(spec);
        assertThat("Destroy deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    protected StepExitCode executePlan(DeltaSpecification spec) {
        // Resolves steps with the shared tester, then runs them against the shared context; the
        // exit code is the only result the callers check.
        List<Step> resolvedPlan = tester.resolvePlan(spec);
        return DeployitTester.executePlan(resolvedPlan, context);
    }

    protected void assertDeployedsDoNotExist(List<Deployed> deployeds) {
        // Absence counts as proven either when the inspection finds none of the deployeds or when
        // the inspection itself fails.
        try {
            List<Deployed> actualDeployeds = inspectDeployeds(deployeds);
            if (!actualDeployeds.isEmpty()) {
                // Assert.fail throws an AssertionError, which is not a RuntimeException, so this
                // failure passes through the catch below.
                Assert.fail(String.format("Unexpected deployeds [%s]", Joiner.on(",").join(actualDeployeds)));
            }
        } catch (RuntimeException e) {
            // A failed inspection step is recognized by its message; any other error is rethrown.
            String message = e.getMessage();
            // Only a message containing "Step failed:" or "CliScriptException" is treated as a
            // failed inspection; a null or any other message is rethrown and fails the case.
            if (message == null || (!message.contains("Step failed:") && !message.contains("CliScriptException"))) {
                throw e;
            }
            // Otherwise, approve the "negative test", IE the deployeds do not exist
        }
    }

    protected void assertDeployedsWereCreatedCorrectly(List<Deployed> expectedDeployeds) {
        List<Deployed> actualDeployeds = inspectDeployeds(expectedDeployeds);
        // Checks the count first so that missing deployeds are reported together before any
        // property comparison.
        if (actualDeployeds.size() != expectedDeployeds.size()) {
            Assert.fail(String.format("Expected deployeds [%s] to exist, but only found [%s]", Joiner.on(",").join(expectedDeployeds), Joiner.on(",").join(actualDeployeds)));
        }

        for (Deployed expected : expectedDeployeds) {
            // indexOf uses the deployed's equals to find the discovered counterpart; its
            // properties are then compared in detail.
            int i = actualDeployeds.indexOf(expected);
            checkArgument(i != -1, "Cannot find [%s] in list of existing deployeds", expected);
            Deployed actual = actualDeployeds.get(i);

            assertDeployedWasCreatedCorrectly(expected, actual);
        }
    }

    protected void assertDeployedWasCreatedCorrectly(ConfigurationItem expectedDeployed, ConfigurationItem actualDeployed) {
        // Types are compared first, since the property descriptors below come from the expected
        // type only.
        assertThat("Expected actualDeployed and expectedDeployed to be of the same type", actualDeployed.getType(), equalTo(expectedDeployed.getType()));
        Descriptor dd = DescriptorRegistry.getDescriptor(expectedDeployed.getType());

        for (PropertyDescriptor pd : dd.getPropertyDescriptors()) {
            // Hidden, password and deployable properties are skipped and never compared.
            if (pd.isHidden() || pd.isPassword() || "deployable".equals(pd.getName())) {
                continue;
            }

            switch (pd.getKind()) {
                case MAP_STRING_STRING:
                    // Map equality ignores entry order, so only the keys and values have to match.
                    Map<String, String> expectedMap = (Map<String, String>) pd.get(expectedDeployed);
                    Map<String, String> actualMap = (Map<String, String>) pd.get(actualDeployed);
                    assertThat(String.format("Expected Map<String,String> property '%s' to be the same on CI '%s'", pd.getName(), expectedDeployed.getName()), actualMap, equalTo(expectedMap));
                    break;
                case SET_OF_STRING:
                    assertThat(String.format("Expected Set<String> property '%s' to be the same on CI '%s'", pd.getName(), expectedDeployed.getName()), pd.get(actualDeployed), equalTo(pd.get(expectedDeployed)));
                    break;
                case LIST_OF_CI:
                    // Lists are copied, checked for equal size, then compared position by
                    // position, recursing into each pair of CIs.
                    List<ConfigurationItem> expectedCis = Lists.newArrayList((List) pd.get(expectedDeployed));
                    List<ConfigurationItem> actualCis = Lists.newArrayList((List) pd.get(actualDeployed));
                    assertThat(String.format("Expected List<CI> property '%s' to be of the same size on CI '%s' expected: %s actual: %s", pd.getName(), expectedDeployed.getName(), pd.get(expectedDeployed), pd.get(actualDeployed)), actualCis.size(), equalTo(expectedCis.size()));
                    Iterator<ConfigurationItem> expectedIterator = expectedCis.iterator();
                    Iterator<ConfigurationItem> actualIterator = actualCis.iterator();
                    while (actualIterator.hasNext() && expectedIterator.hasNext()) {
                        ConfigurationItem actualCi = actualIterator.next();
                        ConfigurationItem expectedCi = expectedIterator.next();
                        assertDeployedWasCreatedCorrectly(expectedCi, actualCi);
                    }
                    break;
                case SET_OF_CI:
                    // Set elements are matched by id suffix rather than by equality: an expected
                    // id "b/c" matches an actual id "a/b/c", and the first actual CI that matches
                    // is compared recursively.
                    Set<ConfigurationItem> expectedCiSet = Sets.newHashSet((Set) pd.get(expectedDeployed));
                    Set<ConfigurationItem> actualCiSet = Sets.newHashSet((Set) pd.get(actualDeployed));
                    assertThat(String.format("Expected Set<CI> property '%s' on CI '%s' to be of the same size expected: %s actual: %s",
                            pd.getName(),
                            expectedDeployed.getName(),
                            pd.get(expectedDeployed),
                            pd.get(actualDeployed)),
                            actualCiSet.size(),
                            equalTo(expectedCiSet.size()));
                    expectedElementLoop:
                            for (ConfigurationItem expectedCi : expectedCiSet) {
                                for (ConfigurationItem actualCi : actualCiSet) {
                                    if (actualCi.getId().endsWith(expectedCi.getId())) {
                                        assertDeployedWasCreatedCorrectly(expectedCi, actualCi);
                                        continue expectedElementLoop;
                                    }
                                }

                                // Reached only when no actual CI id ends with the expected id.
                                Assert.fail(String.format("Expected Set<CI> property '%s' on CI '%s' to have element '%s'", pd.getName(), expectedDeployed.getName(), expectedCi.getId()));
                            }

                    break;
                default:
                    Object inspectedValue = pd.get(actualDeployed);
                    Object expectedValue = pd.get(expectedDeployed);

                    // Every other kind of property is compared with equals on the values read
                    // through the descriptor.
                    assertThat(String.format("Property '%s' on CI '%s' expected '%s' but was '%s'", pd.getName(), expectedDeployed.getName(), expectedValue, inspectedValue), inspectedValue, equalTo(expectedValue));
            }
        }
    }

    protected void assertDeployedsWereModifiedCorrectly(List<Deployed> expectedDeployeds) {
        // Modification is verified with the same property-by-property comparison, applied to the
        // verify-modify list.
        assertDeployedsWereCreatedCorrectly(expectedDeployeds);
    }


    /**
     * Discovers the deployed types, either through one inspection of the CI returned by getCiToPerformInspectionOn or
     * by inspecting each deployed separately, and returns the discovered deployeds that are among the given ones.
     */
    protected List<Deployed> inspectDeployeds(List<Deployed> deployeds) {
        // The types to discover are the change set's additional types followed by each deployed's
        // type; duplicates are kept.
        List<Type> typesToDiscover = Lists.newArrayList();
        typesToDiscover.addAll(deployedChangeSet.getAdditionalTypesToDiscover());
        typesToDiscover.addAll(Lists.transform(deployeds, new Function<Deployed, Type>() {
            @Override
            public Type apply(Deployed input) {
                return input.getType();
            }
        }));

        List<ConfigurationItem> discovered = Lists.<ConfigurationItem>newArrayList();
        // Subclasses choose the inspection style here; the default returns null, which selects one
        // inspection for each deployed.
        ConfigurationItem ciToPerformInspectionOn = getCiToPerformInspectionOn(typesToDiscover);
        if (ciToPerformInspectionOn != null) {
            // A single inspection on the chosen CI supplies all discovered items.
            discovered = tester.runInspectionTask(ciToPerformInspectionOn, context);
        } else {
            if (!deployedChangeSet.getAdditionalTypesToDiscover().isEmpty()) {
                // Per-deployed inspection cannot discover extra types, so asking for them fails
                // the inspection.
                throw new UnsupportedOperationException("The discovery of additional types is not supported using old style discovery.");
            }

            for (Deployed<?,?> deployed : deployedChangeSet.cloneForInspection(deployeds)) {
                // Cleared before each inspection so that each deployed's results are collected on
                // their own.
                context.clearInspectionContext();
                List<ConfigurationItem> c = tester.runInspectionTask(deployed, context);
                discovered.addAll(c);
            }
        }

        Iterable<ConfigurationItem> existingDeployeds = Iterables.filter(discovered, new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem input) {
                // Keeps only discovered items that are Deployed and equal to one of the requested
                // deployeds; anything else the inspection found is dropped.
                return input instanceof Deployed && deployeds.contains(input);
            }
        });


        // Materializes the lazy filter; the raw cast holds because every element kept has passed
        // the instanceof Deployed check.
        return (List) Lists.newArrayList(existingDeployeds);
    }

    protected boolean shouldCheckDeployedsDoNotExistBeforeCreating() {
        // Checking absence only makes sense when this run creates the deployeds itself.
        return deployedChangeSet.getDeployMode() == DeployedItestChangeSet.TestAction.CREATE;
    }

    /**
     * Overridable hooks; they default to true, and defaultTestsToRun reads them only when a change
     * set gives no explicit plan.
     */
    protected boolean shouldCreateDeployed() {
        return true;
    }

    protected boolean shouldCheckDeployedsCreatedCorrectly() {
        return true;
    }

    protected boolean shouldCheckDeployedsModifiedCorrectly() {
        return true;
    }

    protected boolean shouldModifyDeployeds() {
        return true;
    }

    protected boolean shouldDestroyDeployeds() {
        return deployedChangeSet.getDeployMode() == DeployedItestChangeSet.TestAction.CREATE;
    }

    protected boolean shouldCheckDeployedsDoNotExistAfterDelete() {
        // Destroy and the check after it are tied to CREATE mode, so deployeds that this run did
        // not create are never removed.
        return deployedChangeSet.getDeployMode() == DeployedItestChangeSet.TestAction.CREATE; // only perform this test when we've actually deployed anything
    }

    /**
     * Returning a CI makes inspectDeployeds run one inspection on it, which is also the only style
     * that supports additional types.
     */
    protected ConfigurationItem getCiToPerformInspectionOn (List<Type> typesToDiscover) {
        return null;
    }

    /**
     * Created for the runtime class, so log output carries the concrete subclass's name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
}
