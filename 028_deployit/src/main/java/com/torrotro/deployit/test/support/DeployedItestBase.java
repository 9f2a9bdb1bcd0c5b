/*
 * Runs each deployed-test XML change set against each target container of every enabled topology
 * as a parameterized JUnit test. getTargets builds one run for each (file, topology, container)
 * combination. Before each run, the topology's cloud host is brought up when one exists and the
 * change set is loaded into a temporary folder. The single test builds a list of TestAction steps
 * and dispatches each one to create, modify or destroy deployeds through delta specifications, or
 * to verify them by inspecting the target. A static tester and execution context are shared by all
 * runs of the class, and the inspection context is cleared after every action and every run.
 */
package com.torrotro.deployit.test.support;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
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
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.test.deployment.DeltaSpecifications;
import com.torrotro.deployit.test.deployment.DeployitTester;
import com.torrotro.deployit.test.support.DeployedItestChangeSet.TestAction;
import com.torrotro.overcast.host.CloudHost;
import com.torrotro.overcast.host.CloudHostFactory;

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
import java.util.Set;

import org.jdom2.JDOMException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static com.torrotro.platform.test.TestUtils.createDeploymentPackage;
import static com.torrotro.platform.test.TestUtils.createEnvironment;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

/**
 * The Parameterized runner passes each Object[] from getTargets to the constructor in order, and
 * the "{0}" name pattern labels each run with its first element, the description string.
 */
@RunWith(Parameterized.class)
public abstract class DeployedItestBase {
    /**
     * Fresh folder for each run; it is handed to the change-set loader in
     * prepareDeployedChangeSet.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Classpath resource directory that holds the change-set XML files and the optional
     * enabled-itests list.
     */
    public static final String DEPLOYED_ITEST_DIR = "deployed-test-scripts";
    private String description;
    protected File deployedChangeSetXmlFile;
    protected ItestTopology topology;
    protected Container container;
    /**
     * Static, so every parameterized instance shares one tester; it is created in setup and shut
     * down in tearDown.
     */
    protected static DeployitTester tester;
    protected DeployedItestChangeSet deployedChangeSet;
    /**
     * Shared execution context that holds inspection state; tests clear it between actions so one
     * inspection does not see the results of another.
     */
    protected static TestExecutionContext context;

    /**
     * The argument order must match the arrays built in getTargets: description, change-set file,
     * topology, container.
     */
    public DeployedItestBase(String description, File deployedChangeSetXmlFile, ItestTopology topology, Container container) {
        this.description = description;
        this.deployedChangeSetXmlFile = deployedChangeSetXmlFile;
        this.topology = topology;
        this.container = container;
    }

    /**
     * Builds the cross product of files, enabled topologies and their targets. For example, 2 XML
     * files and one enabled topology with 3 targets give 6 runs. A disabled topology adds nothing,
     * and no files or no enabled topologies give an empty list, so no tests run.
     */
    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> getTargets() throws Exception {
        List<Object[]> constructorArgsList = new ArrayList<Object[]>();

        Map<String, ItestTopology> topologies = ItestTopology.load();
        for (File deployedItestFile : getDeployedItestFiles()) {
            // The container's toString is appended per target, so runs of the same file on
            // different containers get different names.
            String desc = "Test " + deployedItestFile.getName() + " on ";
            for (ItestTopology topology : topologies.values()) {
                if (ItestTopology.isItestEnabled(topology.getId(), topology.isEnabledByDefault())) {
                    for (Container container : topology.getTargets()) {
                        constructorArgsList.add(new Object[]{ desc + container, deployedItestFile, topology, container });
                    }
                }
            }
        }

        return constructorArgsList;
    }

    /**
     * When the factory returns a cloud host for this topology id, the registry first arranges
     * shutdown at the end, then ensures the host is running, and finally records its host name as
     * the topology's IP. A null host means the topology needs no cloud host, and nothing is done.
     */
    @Before
    public void takeCareOfVagrantImages() {
        CloudHost cloudHost = CloudHostFactory.getCloudHost(topology.getId());
        if (cloudHost != null) {
            CloudHostRegistry registry = CloudHostRegistry.getInstance();
            registry.makeSureAllDownInTheEnd();
            registry.makeSureIsUp(cloudHost);
            topology.registerIp(cloudHost.getHostName());
        }
    }

    /**
     * Reloaded before every run so modifications made by one test's actions do not leak into the
     * next parameterized run.
     */
    @Before
    public void prepareDeployedChangeSet() throws JDOMException, IOException {
        deployedChangeSet = DeployedItestChangeSet.loadChangeSet(deployedChangeSetXmlFile, container, topology, folder);
    }

    /**
     * Clears any inspection state that the last action of the run left behind.
     */
    @After
    public void clearInspectionContext() {
        context.clearInspectionContext();
    }

    /**
     * Runs once per class, after the static initializer has booted the plugin system, so the
     * tester starts against loaded descriptors.
     */
    @BeforeClass
    public static void setup() {
        tester = new DeployitTester();
        context = new TestExecutionContext(DeployedItestBase.class, tester.repository());
    }
    
    /**
     * Destroys the shared context before shutting down the tester that created its repository.
     */
    @AfterClass
    public static void tearDown() {
        context.destroy();
        tester.shutdown();
    }

    /**
     * Returns the .xml files of the script directory, limited to names listed in enabled-itests
     * when that list is non-empty. The result is a lazy filtered view over the file array read at
     * call time.
     */
    protected static Iterable<File> getDeployedItestFiles() throws URISyntaxException, IOException {
        File deployedItestDir = getDeployedItestDir();
        final List<String> enabledItests = getEnabledItests();

        return Iterables.filter(Arrays.asList(deployedItestDir.listFiles()), new Predicate<File>() {
            @Override
            public boolean apply(File input) {
                String name = input.getName();
                // An empty enabled list means every .xml file runs; otherwise a name must match a
                // listed line exactly, including case and any surrounding whitespace.
                return name.endsWith(".xml") && (enabledItests.isEmpty() || enabledItests.contains(name));
            }
        });
    }

    /**
     * Resolves the directory through the context class loader. A missing resource fails with a
     * NullPointerException from checkNotNull. Converting the URI to a File only works when the
     * resource lies on the file system rather than inside a jar.
     */
    protected static File getDeployedItestDir() throws URISyntaxException {
        URL deployedItestDirUrl = Thread.currentThread().getContextClassLoader().getResource(DEPLOYED_ITEST_DIR);
        Preconditions.checkNotNull(deployedItestDirUrl);
        return new File(deployedItestDirUrl.toURI());
    }

    /**
     * Reads enabled-itests with the platform default charset and drops lines starting with "#".
     * Blank lines survive as empty strings, which match no file name. A missing file yields an
     * empty list, which enables all tests.
     */
    protected static List<String> getEnabledItests() throws URISyntaxException, IOException {
        File deployedItestDir = getDeployedItestDir();
        File enabledItestsFile = new File(deployedItestDir, "enabled-itests");
        List<String> enabledItests = newArrayList();

        if (enabledItestsFile.exists()) {
            List<String> tests = newArrayList(Iterables.filter(Files.readLines(enabledItestsFile, Charset.defaultCharset()), new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    return !input.startsWith("#");
                }
            }));
            enabledItests.addAll(tests);
        }

        return enabledItests;
    }

    /**
     * assumeTrue marks the run as skipped rather than failed when the change set creates nothing.
     * An explicit test list in the change set replaces the default plan completely.
     */
    @Test
    public void shouldCreateAndDestroyDeployed() throws Exception {
        // If there are no Deployeds to create, do not run the test
        assumeTrue(deployedChangeSet.hasDeployedsToCreate());
        if (deployedChangeSet.getTests().isEmpty()) {
            runSpecifiedTests(defaultTestsToRun());
        } else {
            runSpecifiedTests(deployedChangeSet.getTests());
        }
    }

    /**
     * Prints the numbered plan first, then executes it in the same order. Each action reads its
     * deployed lists from the current change set. A failing assertion aborts the remaining
     * actions, so a failed CREATE also skips the later DESTROY.
     */
    private void runSpecifiedTests(final List<TestAction> tests) {
        int count;
        System.out.println("\nTest plan to execute :");
        count = 1;
        for (final TestAction t : tests) {
            // Lower-cased only for display; the execution listing below prints the enum name
            // unchanged.
            System.out.println((count++) + ") " + t.toString().toLowerCase());
        }

        count = 1;
        System.out.println("\nExecuting test plan...");
        for (final TestAction t : tests) {
            System.out.println("\n" + (count++) + ") " + t + "\n");
            switch (t) {
            // Absence before creation and after destruction both check the same list of deployeds
            // to create.
            case VERIFYABSENCE:
            case VERIFYDESTROY:
                assertDeployedsDoNotExist(deployedChangeSet.getDeployedsToCreate());
                break;
            case CREATE:
                createDeployeds(deployedChangeSet.getDeployedsToCreate());
                break;
            case VERIFYCREATE:
                assertDeployedsWereCreatedCorrectly(deployedChangeSet.getDeployedsToVerifyCreate());
                break;
            case MODIFY:
                // A plan may contain MODIFY even when the change set defines no modifications, so
                // the action is skipped with a message instead of building an empty upgrade.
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
                // Destroys the originally created deployeds, not the modified versions, relying on
                // equality to identify them on the target.
                destroyDeployeds(deployedChangeSet.getDeployedsToCreate());
                break;
            default:
                break;
            }
            // Clearing after every action keeps, for example, the VERIFYCREATE inspection results
            // from satisfying a later VERIFYDESTROY.
            context.clearInspectionContext();
        }
        System.out.println("Executing test plan complete.");
    }

    /**
     * With deploy mode CREATE and no hooks overridden, the plan is VERIFYABSENCE, CREATE,
     * VERIFYCREATE, MODIFY, VERIFYMODIFY, DESTROY, VERIFYDESTROY. In any other mode it is CREATE,
     * VERIFYCREATE, MODIFY, VERIFYMODIFY, which leaves the deployeds in place.
     */
    private List<TestAction> defaultTestsToRun() {
        // Build the default test plan from the overridable should* switches
        List<TestAction> tests = newArrayList();
        if (shouldCheckDeployedsDoNotExistBeforeCreating()) {
            tests.add(TestAction.VERIFYABSENCE);
        }

        if (shouldCreateDeployed()) {
            tests.add(TestAction.CREATE);
        }

        if (shouldCheckDeployedsCreatedCorrectly()) {
            tests.add(TestAction.VERIFYCREATE);
        }

        if (shouldModifyDeployeds()) {
            tests.add(TestAction.MODIFY);

            // Verification of modifications is added only when MODIFY itself is in the plan.
            if (shouldCheckDeployedsModifiedCorrectly()) {
                tests.add(TestAction.VERIFYMODIFY);
            }
        }

        if (shouldDestroyDeployeds()) {
            tests.add(TestAction.DESTROY);
        }

        if (shouldCheckDeployedsDoNotExistAfterDelete()) {
            tests.add(TestAction.VERIFYDESTROY);
        }
        return tests;
    }

    /**
     * Wraps the deployeds in an initial deployment of an empty version 1.0 package to an
     * environment holding only this container. Every deployed is validated against its type
     * descriptor first. The first invalid one fails the test before any plan runs, because fail
     * throws.
     */
    protected void createDeployeds(List<Deployed> deployeds) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder()
                .initial(DeltaSpecifications.createDeployedApplication(createDeploymentPackage("1.0", new Deployable[0]),
                        createEnvironment(container)));
        for (Deployed d : deployeds) {
            List<ValidationMessage> validationErrors = DescriptorRegistry.getDescriptor(d.getType()).validate(d);
            if (validationErrors.isEmpty()) {
                builder.create(d);
            } else {
                fail("Deployed has validation errors: " + validationErrors);
            }
        }
        DeltaSpecification spec = builder.build();
        StepExitCode result = executePlan(spec);
        assertThat("Create deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    /**
     * Models the change as an upgrade between two empty packages, 1.0 to 2.0. Each modified
     * deployed is paired with the created deployed of the same name as its previous state, so
     * every modified name must also exist among the deployeds to create.
     */
    protected void modifyDeployeds(DeployedItestChangeSet deployedChangeSet) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder()
                .upgrade(DeltaSpecifications.createDeployedApplication(createDeploymentPackage("1.0", new Deployable[0]),
                        createEnvironment(container)),
                        DeltaSpecifications.createDeployedApplication(createDeploymentPackage("2.0", new Deployable[0]),
                        createEnvironment(container)));
        for (Deployed d : deployedChangeSet.getDeployedsToModify()) {
            List<ValidationMessage> validationErrors = DescriptorRegistry.getDescriptor(d.getType()).validate(d);
            if (validationErrors.isEmpty()) {
                builder.modify(deployedChangeSet.getDeployedToCreate(d.getName()), d);
            } else {
                fail("Deployed has validation errors: " + validationErrors);
            }
        }
        DeltaSpecification spec = builder.build();
        StepExitCode result = executePlan(spec);
        assertThat("Modify deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    /**
     * Undeploys the empty 1.0 application. Unlike create and modify, the deployeds are not
     * validated before being destroyed.
     */
    protected void destroyDeployeds(List<Deployed> deployeds) {
        DeltaSpecificationBuilder builder = new DeltaSpecificationBuilder()
                .undeploy(DeltaSpecifications.createDeployedApplication(createDeploymentPackage("1.0", new Deployable[0]),
                        createEnvironment(container)));
        for (Deployed d : deployeds) {
            builder.destroy(d);
        }
        DeltaSpecification spec = builder.build();
        StepExitCode result = executePlan(spec);
        assertThat("Destroy deployed step failed", result, is(StepExitCode.SUCCESS));
    }

    /**
     * The instance tester resolves the specification into ordered steps; the static executor then
     * runs them against the shared context and returns the overall exit code.
     */
    protected StepExitCode executePlan(DeltaSpecification spec) {
        List<Step> resolvedPlan = tester.resolvePlan(spec);
        return DeployitTester.executePlan(resolvedPlan, context);
    }

    /**
     * Any inspected deployed that equals one of the given deployeds counts as unexpected and fails
     * the test. fail throws an AssertionError, which the RuntimeException catch below does not
     * intercept.
     */
    protected void assertDeployedsDoNotExist(List<Deployed> deployeds) {
        try {
            List<Deployed> actualDeployeds = inspectDeployeds(deployeds);
            if (!actualDeployeds.isEmpty()) {
                fail(String.format("Unexpected deployeds [%s]", Joiner.on(",").join(actualDeployeds)));
            }
        } catch (RuntimeException e) {
            // A failing inspection step is taken to mean the deployeds are absent
            if (e.getMessage() == null || !(e.getMessage().contains("Step failed:") || e.getMessage().contains("CliScriptException"))) {
                throw e;
            }
        }
    }

    /**
     * Sizes are compared first, so a missing or extra deployed fails with both lists in the
     * message. The lookup below then finds each expected deployed by equals; its checkArgument can
     * only trip when the sizes match but the contents do not, as with duplicates.
     */
    protected void assertDeployedsWereCreatedCorrectly(List<Deployed> expectedDeployeds) {
        List<Deployed> actualDeployeds = inspectDeployeds(expectedDeployeds);

        if (actualDeployeds.size() != expectedDeployeds.size()) {
            fail(String.format("Expected deployeds [%s] to exist, but only found [%s]", Joiner.on(",").join(expectedDeployeds), Joiner.on(",").join(actualDeployeds)));
        }

        for (Deployed expected : expectedDeployeds) {
            int i = actualDeployeds.indexOf(expected);
            checkArgument(i != -1, "Cannot find [%s] in list of existing deployeds", expected);
            Deployed actual = actualDeployeds.get(i);
            assertDeployedWasCreatedCorrectly(expected, actual);
        }
    }

    /**
     * Compares every visible property of the expected CI with the actual one, recursing into
     * nested CIs. Hidden and password properties and the "deployable" reference are skipped, since
     * inspection does not reproduce them.
     */
    @SuppressWarnings("unchecked")
    protected void assertDeployedWasCreatedCorrectly(ConfigurationItem expectedDeployed, ConfigurationItem actualDeployed) {
        assertThat("Expected actualDeployed and expectedDeployed to be of the same type", actualDeployed.getType(), equalTo(expectedDeployed.getType()));
        Descriptor dd = DescriptorRegistry.getDescriptor(expectedDeployed.getType());
        for (PropertyDescriptor pd : dd.getPropertyDescriptors()) {
            if (pd.isHidden() || pd.isPassword() || "deployable".equals(pd.getName())) {
                continue;
            }
            switch (pd.getKind()) {
            case MAP_STRING_STRING:
                Map<String, String> expectedMap = (Map<String, String>) pd.get(expectedDeployed);
                Map<String, String> actualMap = (Map<String, String>) pd.get(actualDeployed);
                assertThat(String.format("Expected Map<String,String> property '%s' to be the same on CI '%s'", pd.getName(), expectedDeployed.getName()), actualMap, equalTo(expectedMap));
                break;
            case SET_OF_STRING:
                assertThat(String.format("Expected Set<String> property '%s' to be the same on CI '%s'", pd.getName(), expectedDeployed.getName()), pd.get(actualDeployed), equalTo(pd.get(expectedDeployed)));
                break;
            case LIST_OF_CI:
                // CI lists are compared by size and then element by element in order, recursing
                // into each pair; a reordered list therefore fails even when it holds the same
                // items.
                List<ConfigurationItem> expectedCis = Lists.newArrayList((List<ConfigurationItem>) pd.get(expectedDeployed));
                List<ConfigurationItem> actualCis = Lists.newArrayList((List<ConfigurationItem>) pd.get(actualDeployed));
                assertThat(String.format("Expected List<CI> property '%s' to be of the same size on CI '%s' expected: %s actual: %s", pd.getName(), expectedDeployed.getName(),
                        pd.get(expectedDeployed), pd.get(actualDeployed)), actualCis.size(), equalTo(expectedCis.size()));
                Iterator<ConfigurationItem> expectedIterator = expectedCis.iterator();
                Iterator<ConfigurationItem> actualIterator = actualCis.iterator();
                while (actualIterator.hasNext() && expectedIterator.hasNext()) {
                    ConfigurationItem a = actualIterator.next();
                    ConfigurationItem e = expectedIterator.next();
                    assertDeployedWasCreatedCorrectly(e, a);
                }
                break;
            case SET_OF_CI:
                // CI sets are copied into hash sets and matched by id suffix. For example, an
                // expected id "app/cfg" matches an actual "Infrastructure/host/app/cfg". The first
                // matching actual element is compared recursively, and an expected element with no
                // match fails.
                Set<ConfigurationItem> expectedCis1 = Sets.newHashSet((Set<ConfigurationItem>) pd.get(expectedDeployed));
                Set<ConfigurationItem> actualCis1 = Sets.newHashSet((Set<ConfigurationItem>) pd.get(actualDeployed));
                assertThat(String.format("Expected Set<CI> property '%s' on CI '%s' to be of the same size expected: %s actual: %s", pd.getName(), expectedDeployed.getName(),
                        pd.get(expectedDeployed), pd.get(actualDeployed)), actualCis1.size(), equalTo(expectedCis1.size()));
                nextExpected: for (ConfigurationItem e : expectedCis1) {
                    for (ConfigurationItem a : actualCis1) {
                        if (a.getId().endsWith(e.getId())) {
                            assertDeployedWasCreatedCorrectly(e, a);
                            continue nextExpected;
                        }
                    }
                    fail(String.format("Expected Set<CI> property '%s' on CI '%s' to have element '%s'", pd.getName(), expectedDeployed.getName(), e.getId()));
                }
                break;
            default:
                // Every other kind, including plain strings, numbers and single CI references, is
                // compared with equals.
                Object inspectedValue = pd.get(actualDeployed);
                Object expectedValue = pd.get(expectedDeployed);
                assertThat(String.format("Property '%s' on CI '%s' expected '%s' but was '%s'", pd.getName(), expectedDeployed.getName(), expectedValue, inspectedValue), inspectedValue, equalTo(expectedValue));
                break;
            }
        }
    }

    /**
     * A modified deployed is checked with the same full property comparison as a created one,
     * against the expected modified values.
     */
    protected void assertDeployedsWereModifiedCorrectly(List<Deployed> expectedDeployeds) {
        assertDeployedsWereCreatedCorrectly(expectedDeployeds);
    }

    /**
     * Collects the types to discover from the change set's extra types plus each deployed's type,
     * duplicates included. A subclass that supplies an inspection CI gets a single inspection
     * task. Otherwise each deployed is inspected separately on a clone, and only discovered CIs
     * that are Deployed and equal to a requested deployed are returned.
     */
    protected List<Deployed> inspectDeployeds(final List<Deployed> deployeds) {
        List<Type> typesToDiscover = newArrayList();
        typesToDiscover.addAll(deployedChangeSet.getAdditionalTypesToDiscover());
        typesToDiscover.addAll(transform(deployeds, new Function<Deployed, Type>() {
            @Override
            public Type apply(Deployed input) {
                return input.getType();
            }
        }));

        List<ConfigurationItem> discovered = newArrayList();

        ConfigurationItem ciToPerformInspectionOn = getCiToPerformInspectionOn(typesToDiscover);
        if (ciToPerformInspectionOn != null) {

            discovered = tester.runInspectionTask(ciToPerformInspectionOn, context);
        } else {
            // Old style discovery: inspect each deployed separately
            if (!deployedChangeSet.getAdditionalTypesToDiscover().isEmpty()) {
                // Extra types can only be found through a single inspection root, so per-deployed
                // inspection rejects them.
                throw new UnsupportedOperationException("The discovery of additional types is not supported using old style discovery.");
            }
            for (Deployed<?, ?> deployed : deployedChangeSet.cloneForInspection(deployeds)) {
                // Cleared before each deployed so that one inspection's state does not mix into
                // the next deployed's results.
                context.clearInspectionContext();
                List<ConfigurationItem> c = tester.runInspectionTask(deployed, context);
                discovered.addAll(c);
            }
        }

        Iterable<ConfigurationItem> existingDeployeds = Iterables.filter(discovered, new Predicate<ConfigurationItem>() {
            @Override
            public boolean apply(ConfigurationItem input) {
                return (input instanceof Deployed && deployeds.contains(input));
            }
        });
        return Lists.newArrayList(existingDeployeds);
    }

    /**
     * The absence checks and the destroy step are enabled only when the change set's deploy mode
     * is CREATE; the other hooks default to true and can be overridden by subclasses.
     */
    protected boolean shouldCheckDeployedsDoNotExistBeforeCreating() {
        return (deployedChangeSet.getDeployMode() == TestAction.CREATE);
    }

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
        return (deployedChangeSet.getDeployMode() == TestAction.CREATE);
    }

    protected boolean shouldCheckDeployedsDoNotExistAfterDelete() {
        return (deployedChangeSet.getDeployMode() == TestAction.CREATE);
    }

    /**
     * Returning null selects per-deployed inspection; a subclass may return a CI, chosen from the
     * given types, so the whole target is inspected in one task.
     */
    protected ConfigurationItem getCiToPerformInspectionOn(List<Type> typesToDiscover) {
        return null;
    }

    static {
        // Runs once when the class is initialized, before getTargets or setup execute, so
        // descriptors are registered before parameters are built and deployeds are validated.
        LocalBooter.bootWithoutGlobalContext();
    }

    /**
     * Uses getClass(), so log output is named after the concrete subclass under test.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
}
