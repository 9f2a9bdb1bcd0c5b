/*
 * Plans the deployment steps for an application artifact placed on a server or cluster container.
 * On create it validates the settings, schedules uploads in nostage mode and adds a deploy step.
 * On modify it either runs the modify script or destroys the previous deployed and deploys the
 * current one. On destroy it adds undeploy and file-deletion steps. Separate handlers add start
 * and stop steps, with their orders shifted for SIDE_BY_SIDE. In multi-target mode, steps go to
 * the multi-target contributor instead of the plan. The pythonVars map is written by the modify
 * and copy handlers and completed by getPythonVars.
 */
package com.torrotro.deployit.plugin.wls.deployed;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.validation.Placeholders;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.wls.DeploymentMode;
import com.torrotro.deployit.plugin.wls.DeploymentStrategy;
import com.torrotro.deployit.plugin.wls.container.Cluster;
import com.torrotro.deployit.plugin.wls.container.Server;
import com.torrotro.deployit.plugin.wls.container.StageMode;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;
import com.torrotro.deployit.plugin.wls.contributor.ArtifactDeploymentContributor;
import com.torrotro.deployit.plugin.wls.contributor.MultiTargetArtifactDeploymentContributor;
import com.torrotro.deployit.plugin.wls.step.DeleteArtifactStep;
import com.torrotro.deployit.plugin.wls.step.UploadArtifactStep;
import com.torrotro.overthere.OverthereFile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all deployeds meant to contain Applications the following attributes:
 * - stage mode: stage, nostage
 * - redeployment strategy: classic, stop/start, side by side
 * - targets containing the artifact
 *
 */
@Metadata(virtual = true, description="Base class for all deployeds meant to contain Applications")
@Placeholders
public class ExtensibleDeployedArtifact<D extends DeployableArtifact> extends BaseWlsDeployed<D, WlsContainer> implements DerivedArtifact<DeployableArtifact> {
    protected static final Logger logger = LoggerFactory.getLogger(ExtensibleDeployedArtifact.class);
    public static final Type DEPLOYED_SHARED_LIB_WAR = Type.valueOf("wls", "SharedLibraryWarModule");
    /**
     * Key for the flag that getPythonVars publishes: modifyArtifact sets it to true for
     * SIDE_BY_SIDE, and otherwise getPythonVars fills in false.
     */
    public static final String VAR_USE_RETIRE_TIMEOUT = "useRetireTimeout";
    /**
     * Key under which getPythonVars publishes the container's name.
     */
    public static final String VAR_TARGETS = "targets";
    /**
     * Sentinel for "no retire timeout"; validateDeployedFields rejects any other value unless the
     * strategy is SIDE_BY_SIDE.
     */
    public static final int NO_RETIREMENT_TIMEOUT = -1;

    @Property(defaultValue = "Stage", required = false, label = "Staging mode", description = "Indicates whether the artifact will be deployed as staged or nostage mode")
    private StageMode stageMode;

    @Property(required = false, label = "Staging directory", description = "Absolute directory path where the artifact will be uploaded and used by the servers for nostage deployment mode")
    private String stagingDirectory;

    @Property(required = true, defaultValue = "CLASSIC", label = "Redeployment strategy", description = "Indicates what redeployment strategy to use for upgrading the application. Possible values: CLASSIC, STOP_START, SIDE_BY_SIDE")
    private DeploymentStrategy redeploymentStrategy;

    @Property(required = false, description = "Indicates wither this artifact is to be deployed as a versioned application", category = "Versioning")
    private boolean versioned = false;

    /**
     * The default of -1 equals NO_RETIREMENT_TIMEOUT, so non-side-by-side deployeds pass
     * validation unless this is changed.
     */
    @Property(required = false, defaultValue = "-1", label = "Retire timeout", description = "Timeout interval (in secs) before the previous application version is undeployed for side by side redeployment strategy", category = "Versioning")
    private int retireTimeout;

    @Property(required = false, category = "Versioning")
    private String versionIdentifier;

    @Property(required = false, defaultValue = "true", category = "Versioning", label = "Automatic versioning", description = "If set, the 'versionIdentifier' property is managed by the plugin. Any value explicitly set for 'versionIdentifier' is ignored")
    private boolean automaticVersioning;

    @Property(hidden = true, defaultValue = "id, name, type, deployable, properties, container, createScript, createVerb, createOrder, modifyScript, modifyVerb, modifyOrder, destroyScript, destroyVerb, destroyOrder, deleteArtifactOrder,  startScript, startVerb, startOrder, stopScript, stopVerb, stopOrder, deploymentStrategy, placeholders, file, redeploymentStrategy," +
            " securityPermissions, inheritPermissions, exposeDeployedApplication," +
            " stopRetiredApplicationOrder, undeployRetiredApplicationOrder, deleteRetiredArtifactOrder," +
            " isRunningRetryWaitInterval, wlstPath, libraryScripts, discoverOrder, deploymentOrder, isStartOrStopOperationRequired, automaticVersioning, createOptions, modifyOptions, destroyOptions, noopOptions")
    private String standardPropertiesNotToExpose;

    @Property(category = "Placeholders", description = "A Map containing all the placeholders mapped to their values. Special values are &lt;ignore&gt; or &lt;empty&gt;", required = false)
    private Map<String, String> placeholders = Maps.newHashMap();

    @Property(hidden = true, required = false, description = "Python script invoked to deploy this Java EE artifact")
    private String createScript;

    @Property(hidden = true, defaultValue = "Deploy")
    private String createVerb;

    /**
     * Default step orders used by this class: stop 10, undeploy 30, delete file 31, modify 60,
     * upload 68 (fixed in handleCopyArtifact), deploy 70, start 90. For a SIDE_BY_SIDE modify, the
     * retired version gets stop 95, undeploy 98 and delete 99 instead of 10, 30 and 31.
     */
    @Property(hidden = true, defaultValue = "70")
    private int createOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to upgrade this Java EE artifact")
    private String modifyScript;

    @Property(hidden = true, defaultValue = "Upgrade")
    private String modifyVerb;

    @Property(hidden = true, defaultValue = "60")
    private int modifyOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to undeploy this Java EE artifact")
    private String destroyScript;

    @Property(hidden = true, defaultValue = "Undeploy")
    private String destroyVerb;

    @Property(hidden = true, defaultValue = "30")
    private int destroyOrder;

    @Property(hidden = true, defaultValue = "31")
    private int deleteArtifactOrder;

    @Property(hidden = true, defaultValue = "98")
    private int undeployRetiredApplicationOrder;

    @Property(hidden = true, defaultValue = "95")
    private int stopRetiredApplicationOrder;

    @Property(hidden = true, defaultValue = "99")
    private int deleteRetiredArtifactOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to start this Java EE artifact")
    private String startScript;

    @Property(hidden = true, defaultValue = "Start")
    private String startVerb;

    @Property(hidden = true, defaultValue = "90")
    private int startOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to stop this Java EE artifact")
    private String stopScript;

    @Property(hidden = true, defaultValue = "Stop")
    private String stopVerb;

    @Property(hidden = true, defaultValue = "10")
    private int stopOrder;

    /**
     * Raw flag; the private method of the same name also returns false whenever the strategy is
     * STOP_START.
     */
    @Property(hidden = true, defaultValue = "true", required = false)
    private boolean isStartOrStopOperationRequired;

    /**
     * File set through the DerivedArtifact contract; stays null until setFile is called.
     */
    private OverthereFile derivedFile;

    /**
     * Per-instance map that survives across planning calls, so entries such as
     * remoteDestinationFilename or the retire-timeout flag stay in it once written.
     */
    private Map<String, Object> pythonVars = Maps.newHashMap();

    /**
     * Validation runs first, so an invalid setting throws before any upload or deploy step enters
     * the plan; in nostage mode the uploads at order 68 are queued before the deploy step at
     * createOrder.
     */
    @Create
    public void deployArtifact(DeploymentPlanningContext result, Delta delta) {
        validateDeployedFields();
        handleCopyArtifact(result);
        addStepWithCheckpoint(result, delta, Operation.CREATE, createOrder, createScript, createVerb, createOptions);
    }

    @Modify
    public void modifyArtifact(DeploymentPlanningContext result, Delta delta) {
        // A non-empty modify script yields one upgrade step; otherwise the modify is planned as a
        // full destroy of the old deployed plus a deploy of the new one.
        if (!Strings.isNullOrEmpty(modifyScript)) {
            addStepWithCheckpoint(result, delta, Operation.MODIFY, modifyOrder, modifyScript, modifyVerb, modifyOptions);
        } else {
            ExtensibleDeployedArtifact<DeployableArtifact> previous = (ExtensibleDeployedArtifact<DeployableArtifact>) delta.getPrevious();
            ExtensibleDeployedArtifact<DeployableArtifact> current = (ExtensibleDeployedArtifact<DeployableArtifact>) delta.getDeployed();
            // Both halves share the same MODIFY delta, so destroyArtifact can see the new
            // deployed's strategy and switch to the retired-version orders.
            validateModifiedDeployed(previous, current);
            previous.destroyArtifact(result, delta);
            current.deployArtifact(result, delta);
        }

        // Only the SIDE_BY_SIDE path marks the retire timeout as used and passes the timeout on as
        // the contributor's wait interval; other strategies leave the flag for getPythonVars to
        // default to false.
        if (getRedeploymentStrategy() == DeploymentStrategy.SIDE_BY_SIDE) {
            pythonVars.put(VAR_USE_RETIRE_TIMEOUT, true);

            ArtifactDeploymentContributor.setWaitStepInterval(result, getRetireTimeout());
        }
    }

    @Destroy
    public void destroyArtifact(DeploymentPlanningContext result, Delta delta) {

        int undeployOrder = destroyOrder;
        int deleteOrder = deleteArtifactOrder;

        // The strategy is read from the new deployed in the delta, not from this old one. For
        // example, a CLASSIC-to-SIDE_BY_SIDE modify undeploys at 98 and deletes at 99 rather than
        // at 30 and 31.
        if (delta.getOperation() == Operation.MODIFY
                && ((ExtensibleDeployedArtifact) delta.getDeployed()).getRedeploymentStrategy() == DeploymentStrategy.SIDE_BY_SIDE) {
            undeployOrder = undeployRetiredApplicationOrder;
            deleteOrder = deleteRetiredArtifactOrder;
        }


        // The "uploadArtifactData" option is stripped from the destroy options for the undeploy
        // step.
        addStepWithCheckpoint(result, delta, Operation.DESTROY, undeployOrder, destroyScript, destroyVerb, withoutUpload(destroyOptions));
        handleDeleteArtifact(result, deleteOrder);
    }

    /**
     * Truth table: flag false gives false; flag true with STOP_START gives false; flag true with
     * CLASSIC or SIDE_BY_SIDE gives true.
     */
    private boolean isStartOrStopOperationRequired() {
        if (isStartOrStopOperationRequired && getRedeploymentStrategy() == DeploymentStrategy.STOP_START) {
            return false;
        }

        return isStartOrStopOperationRequired;
    }

    /**
     * Runs for both create and modify. It picks createOptions or modifyOptions by the delta's
     * operation and drops the upload option from whichever it picks.
     */
    @Create
    @Modify
    public void startApplication(DeploymentPlanningContext result, Delta delta) {
        if (isStartOrStopOperationRequired()) {
            Set<String> options = withoutUpload(delta.getOperation() == Operation.CREATE ? createOptions : modifyOptions);
            addStep(result, delta, startOrder, startScript, startVerb, options);
        }
    }

    /**
     * Adds the stop step on the previous deployed, so that deployed's own script settings and
     * description are used. Under SIDE_BY_SIDE the order becomes 95 instead of 10, after the new
     * version's start at 90.
     */
    @Modify
    public void stopApplicationForModifedArtifact(DeploymentPlanningContext result, Delta delta) {
        if (! isStartOrStopOperationRequired()) {
            return;
        }

        ExtensibleDeployedArtifact previous = (ExtensibleDeployedArtifact) delta.getPrevious();
        if (getRedeploymentStrategy() == DeploymentStrategy.SIDE_BY_SIDE) {
            previous.addStep(result, delta, stopRetiredApplicationOrder, stopScript, stopVerb, withoutUpload(modifyOptions));
        } else {
            previous.addStep(result, delta, stopOrder, stopScript, stopVerb, withoutUpload(modifyOptions));
        }
    }

    @Destroy
    public void stopApplication(DeploymentPlanningContext result, Delta delta) {
        if (isStartOrStopOperationRequired()) {
            addStep(result, delta, stopOrder, stopScript, stopVerb, withoutUpload(destroyOptions));
        }
    }

    /**
     * In multi-target mode the step is not added to the plan. It is stored with the multi-target
     * contributor along with its order, script, verb and options, and the method reports true.
     */
    @Override
    protected boolean addStep(DeploymentPlanningContext ctx, Delta delta, Operation operation,
                            int order, String scriptPath, String verb, Set<String> options) {
        if (isMultiTargetDeployment()) {
            logger.debug("postpone step {} {} : {} for multi-target postprocessing", verb,
                    getDeployable().getFile().getName(), order);

            MultiTargetArtifactDeploymentContributor.storeDeploymentStep(ctx, this, order, scriptPath, verb, options, delta);
            return true;
        } else {

            return super.addStep(ctx, delta, operation, order, scriptPath, verb, options);
        }
    }

    /**
     * True only when the domain's deployment mode is MULTI_TARGET and the container is a Server or
     * a Cluster; any other container type yields false even in that mode.
     */
    protected boolean isMultiTargetDeployment() {
        Container container = getContainer();
        boolean containerIsServer = container instanceof Server;
        boolean containerIsCluster = container instanceof Cluster;
        boolean validMultiTargetContainer = containerIsServer || containerIsCluster;
        boolean deploymentModeIsMultiTarget = getContainer().getDomain().getDeploymentMode() == DeploymentMode.MULTI_TARGET;
        return (deploymentModeIsMultiTarget && validMultiTargetContainer);
    }

    /**
     * Guava's Sets.filter returns a live filtered view, not a copy. For example,
     * {"uploadArtifactData", "x"} is seen as {"x"}, and later changes to the underlying set show
     * through.
     */
    protected Set<String> withoutUpload(Set<String> options) {
        return Sets.filter(options, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !"uploadArtifactData".equals(input);
            }
        });
    }

    @Override
    protected String getDescription(String verb) {
        // For artifact deployables the text names the file and container, e.g. verb "Deploy", file
        // app.ear and container srv1 give "Deploy app.ear on srv1".
        if (Artifact.class.isAssignableFrom(getDeployable().getClass())) {
            return String.format("%s %s on %s", verb, getDeployable().getFile().getName(), getContainer().getName());
        } else {
            return super.getDescription(verb);
        }
    }

    @Override
    public Map<String, Object> getPythonVars(Deployed<?, ?> previous, DeployedApplication deployedApplication, Set<String> options) {
        // Base values are merged into the shared map, overwriting entries with the same keys.
        // Entries written earlier, such as remoteDestinationFilename, are kept.
        pythonVars.putAll(super.getPythonVars(previous, deployedApplication, options));

        pythonVars.put(VAR_TARGETS, getContainer().getName());

        // Keeps a true set by modifyArtifact; fills in false otherwise.
        if (!pythonVars.containsKey(VAR_USE_RETIRE_TIMEOUT)) {
            pythonVars.put(VAR_USE_RETIRE_TIMEOUT, false);
        }
        // Returns the shared map itself, so the caller sees and can alter this instance's state.
        return pythonVars;
    }

    /**
     * First checks this instance's own fields. Then, in nostage mode, it rejects reusing the
     * staging directory: "/stage" for both previous and current throws, while a null previous
     * directory passes.
     */
    private void validateModifiedDeployed(ExtensibleDeployedArtifact<DeployableArtifact> previous, ExtensibleDeployedArtifact<DeployableArtifact> current) {
        validateDeployedFields();
        if (isNoStageMode()) {
            String previousStagingDir = previous.getStagingDirectory();
            String currentStagingDir = current.getStagingDirectory();
            if (previousStagingDir != null && previousStagingDir.equals(currentStagingDir)) {
                throw new RuntimeException("Can't deploy a new version to " + currentStagingDir + ". This is same as the previous deployment nostage directory!");
            }
        }
    }

    /**
     * Rules: nostage needs a non-empty staging directory and a non-null host collection on the
     * container; SIDE_BY_SIDE needs versioned to be true. A retire timeout other than -1 is
     * allowed only with SIDE_BY_SIDE, so CLASSIC with 30 throws.
     */
    private void validateDeployedFields() {
        if (isNoStageMode()) {
            if (Strings.isNullOrEmpty(getStagingDirectory())) {
                throw new RuntimeException("Staging directory shouldn't be blank");
            }
            if (getContainer().getHosts() == null) {
                throw new RuntimeException("NoStage deployment: the target " + getContainer() + " contains no hosts, check your repository");
            }
        }

        if (getRedeploymentStrategy() == DeploymentStrategy.SIDE_BY_SIDE && !isVersioned()) {
            throw new RuntimeException("SIDE_BY_SIDE deployment strategy is only applicable for versioned deployment");
        }

        if (getRedeploymentStrategy() != DeploymentStrategy.SIDE_BY_SIDE && getRetireTimeout() != NO_RETIREMENT_TIMEOUT) {
            throw new RuntimeException("Retirement timeout is only applicable for SIDE_BY_SIDE deployment strategy.");
        }
    }

    /**
     * Collects the container's hosts plus the domain host in a HashSet, so a domain host that is
     * also a container host gets one upload. Each host receives the file at the path built with
     * its own separator. The domain host's path is then published as remoteDestinationFilename for
     * the scripts.
     */
    protected void handleCopyArtifact(DeploymentPlanningContext result) {
        if (isNoStageMode()) {
            Set<Host> hosts = new HashSet<Host>(getContainer().getHosts());
            Host domainHost = getContainer().getDomain().getHost();
            hosts.add(domainHost); // the domain host has to have the artifact too for deploy purposes
            String remoteDestinationFilename = getRemoteDestinationFilename(domainHost);
            for (Host h : hosts) {
                ArtifactDeploymentContributor.addUploadArtifactStep(result,
                        new UploadArtifactStep(68, h, getDeployable(), getRemoteDestinationFilename(h)));
            }
            pythonVars.put("remoteDestinationFilename", remoteDestinationFilename);
        }
    }

    /**
     * Mirrors handleCopyArtifact for the same host set and paths, but uses the order passed in, 31
     * or 99 with the defaults, so deletion follows the matching undeploy.
     */
    protected void handleDeleteArtifact(DeploymentPlanningContext result, int order) {
        if (isNoStageMode()) {
            Set<Host> hosts = new HashSet<Host>(getContainer().getHosts());
            Host domainHost = getContainer().getDomain().getHost();
            hosts.add(domainHost);
            for (Host h : hosts) {
                ArtifactDeploymentContributor.addDeleteArtifactStep(result,
                        new DeleteArtifactStep(order, h, getRemoteDestinationFilename(h)));
            }
        }
    }

    /**
     * Example: staging directory "/opt/stage", a host whose OS separator is "/" and file app.ear
     * give "/opt/stage/app.ear".
     */
    private String getRemoteDestinationFilename(Host host) {
        return getStagingDirectory() + host.getOs().getFileSeparator() + getDeployable().getFile().getName();
    }

    /**
     * True only for StageMode.NoStage; every nostage-only branch in this class depends on it.
     */
    private boolean isNoStageMode() {
        return getStageMode().equals(StageMode.NoStage);
    }

    public StageMode getStageMode() {
        return stageMode;
    }

    public void setStageMode(StageMode stageMode) {
        this.stageMode = stageMode;
    }

    public String getStagingDirectory() {
        return stagingDirectory;
    }

    public void setStagingDirectory(String stagingDirectory) {
        this.stagingDirectory = stagingDirectory;
    }

    public String getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(String versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setVersioned(boolean versioned) {
        this.versioned = versioned;
    }

    public boolean isAutomaticVersioning() {
        return automaticVersioning;
    }

    public void setAutomaticVersioning(boolean automaticVersioning) {
        this.automaticVersioning = automaticVersioning;
    }

    public DeploymentStrategy getRedeploymentStrategy() {
        return redeploymentStrategy;
    }

    public void setRedeploymentStrategy(DeploymentStrategy deploymentStrategy) {
        this.redeploymentStrategy = deploymentStrategy;
    }

    public int getRetireTimeout() {
        return retireTimeout;
    }

    public void setRetireTimeout(int retireTimeout) {
        this.retireTimeout = retireTimeout;
    }

    /**
     * Returns the derived file, not the deployable's own file.
     */
    @Override
    public OverthereFile getFile() {
        return derivedFile;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.derivedFile = file;
    }

    @Override
    public DeployableArtifact getSourceArtifact() {
        return getDeployable();
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    public String getCreateVerb() {
        return createVerb;
    }

    public String getModifyVerb() {
        return modifyVerb;
    }

    public String getDestroyVerb() {
        return destroyVerb;
    }

    public String getStartVerb() {
        return startVerb;
    }

    public String getStopVerb() {
        return stopVerb;
    }
}
