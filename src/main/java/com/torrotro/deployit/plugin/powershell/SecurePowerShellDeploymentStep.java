package com.torrotro.deployit.plugin.powershell;

import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.RulePostConstruct;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.deployit.plugin.steps.CalculatedStep;
import com.torrotro.deployit.plugin.steps.ContextHelper;
import com.torrotro.deployit.plugin.steps.TargetContainerJavaHelper;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Deployment step that executes a PowerShell script on a remote host, passing the variables through
 * {@link SecurePowerShellVarsConverter}.
 * <p/>
 * The generated script template consists of:
 * <ol>
 * <li>The runtime scripts in <code>powershell/runtime</code>, loaded from the classpath</li>
 * <li>Optionally, the runtime scripts named by the container's <code>runtimePath</code> property</li>
 * <li>The library scripts of the container and of the deployed, if they define any</li>
 * <li>Definition of powershellVars as a PowerShell object</li>
 * <li>The actual user-defined PowerShell script.</li>
 * </ol>
 */
@StepMetadata(name = "secure-powershell")
public class SecurePowerShellDeploymentStep extends CalculatedStep implements PreviewStep, StageableStep,
    SatelliteAware {
    /**
     * Classpath directory whose scripts always open the generated script.
     */
    private static final String BASE_RUNTIME_PATH = "powershell/runtime";

    @StepParameter(name = "targetHost", description = "The target host to run the script on", calculated = true)
    private HostContainer container;

    Deployed<?, ?> deployed;

    @StepParameter(name = "script", description = "Path to the Powershell script to execute (relative to XL Deploy's classpath)")
    private String scriptPath;

    @StepParameter(name = "powershellContext", description = "The variables to pass to the Powershell step", required = false, calculated = true)
    private Map<String, Object> powershellVars;

    @StepParameter(name = "uploadArtifacts", description = "If true, the artifacts from the powershell context "
        + "will be uploaded to the target host and available to the script as $bindingName.file. Defaults to true.")
    private Boolean uploadArtifactData = true;

    /**
     * Empty by default, so no extra files are uploaded unless setClasspathResources is called.
     */
    private List<String> classpathResources = Lists.newArrayList();

    private static Logger logger = LoggerFactory.getLogger(PowerShellStep.class);

    @Override
    @RulePostConstruct
    public void doPostConstruct(StepPostConstructContext ctx) {
        super.doPostConstruct(ctx);

        // A target container set explicitly on the rule is kept; the default is looked up only
        // when none was given.
        if (container == null) {
            container = TargetContainerJavaHelper.defaultTargetContainer(ctx, HostContainer.class);
        }
        powershellVars = ContextHelper.defaultContext(ctx, powershellVars);
    }

    public SecurePowerShellDeploymentStep(HostContainer container, Deployed<?, ?> deployed, String scriptPath, Map<String, Object> powerShellVars,
        Integer order, String description) {
        super(checkNotNull(order, "order is null"), checkNotNull(description, "description is null"));
        this.container = checkNotNull(container, "container is null");
        // Only Windows hosts are accepted; any other operating system family fails construction
        // with an IllegalArgumentException.
        checkArgument(this.container.getHost().getOs() == OperatingSystemFamily.WINDOWS, "Powershell scripts can only be run on Windows hosts");
        this.deployed = deployed;
        this.scriptPath = checkNotNull(scriptPath, "scriptPath is null");
        this.powershellVars = checkNotNull(powerShellVars, "powershellVars is null");
    }

    public SecurePowerShellDeploymentStep(HostContainer container, Deployed<?, ?> deployed, String scriptPath, Map<String, Object> powerShellVars,
        String description) {
        // Steps built without an explicit order get the default order 50.
        this(container, deployed, scriptPath, powerShellVars, 50, description);
    }

    public SecurePowerShellDeploymentStep() {
        this.powershellVars = Collections.<String, Object>emptyMap();
    }

    @Override
    public void requestStaging(StagingContext ctx) {
        // When upload is switched off, nothing is staged and powershellVars keeps its current map.
        if (uploadArtifactData) {
            // Staged entries go into a copy because the loop iterates powershellVars itself, which
            // may also be the unmodifiable empty map set by the no-argument constructor.
            Map<String, Object> result = new HashMap<String, Object>(powershellVars);
            // loop over powershellVars, stage all artifacts
            for (Iterator<Map.Entry<String, Object>> iterator = powershellVars.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                if (entry.getValue() instanceof Artifact) {
                    StagedFile stagedFile = ctx.stageArtifact((Artifact) entry.getValue(), container.getHost());
                    // The artifact entry stays and a sibling entry is added under the same key
                    // plus "_stagedFile", so an artifact bound as "war" is also staged as
                    // "war_stagedFile".
                    result.put(entry.getKey() + "_stagedFile", stagedFile);
                }
            }
            powershellVars = result;
        }
    }

    @Override
    public Preview getPreview() {
        // Preview has no execution context, so the script is generated with passwords masked and
        // without uploading artifacts.
        return PowerShellStepUtils.previewPowerShellScript(getPowerShellScriptCallback(null, true, false));
    }

    /**
     * Executes the PowerShell script with given execution context using {@link PowerShellStepUtils}.
     *
     * @param ctx
     *            the deployment execution context
     * @return the step exit code
     * @throws Exception
     *             if anything went wrong
     */
    @Override
    protected StepExitCode doExecute(final ExecutionContext ctx) throws Exception {
        // The first callback runs with real values and uploads artifacts if enabled; the second
        // always masks passwords and never uploads, the same settings the preview uses.
        return PowerShellStepUtils.executePowerShellScript(container, ctx, getPowerShellScriptCallback(ctx,
            false, uploadArtifactData), getPowerShellScriptCallback(ctx, true, false));
    }

    /**
     * Creates the callback for executing or previewing a PowerShell script, different settings required for the
     * operation.
     *
     * @param ctx
     *            the execution context; may be null for preview
     * @param maskPasswords
     *            whether to mask passwords in script (for preview)
     * @param uploadArtifacts
     *            whether to upload artifacts to target host (for execution)
     * @return the script callback
     */
    private PowerShellStepUtils.PowerShellScriptCallback getPowerShellScriptCallback(final ExecutionContext ctx, final boolean maskPasswords, final boolean uploadArtifacts) {
        return new PowerShellStepUtils.PowerShellScriptCallback() {
            @Override
            public String getScriptPath() {
                return scriptPath;
            }

            @Override
            public String generateScript(OverthereConnection conn) {
                return doGenerateScript(conn, ctx, maskPasswords, uploadArtifacts);
            }

            @Override
            public void uploadAdditionalResources(HostContainer container, ExecutionContext executionContext, OverthereConnection conn) {
                // Classpath resources are uploaded on every call, whatever container and execution
                // context are passed in.
                doUploadClasspathResources(conn);
            }
        };
    }

    /**
     * Generates a PowerShell script with the runtime and the variables prepended to build on top of the
     * runtime scripts.
     *
     * @param ctx
     *            the execution context
     * @param maskPasswords
     *            set to true to mask passwords in scripts
     * @return a String containing the PowerShell script
     */
    String doGenerateScript(OverthereConnection connection, ExecutionContext ctx, boolean maskPasswords, boolean uploadArtifacts) {
        logger.debug("Starting generation of PowerShell script for step [{}]", getDescription());
        // The parts are appended in a fixed order: runtime, container runtime, container
        // libraries, deployed libraries, variables, then the user script, so the user script comes
        // after everything it may call.
        StringBuilder scriptBuilder = new StringBuilder();

        logger.debug("Appending runtime scripts");
        appendBaseRuntimeScript(scriptBuilder);

        logger.debug("Appending container runtime scripts");
        appendContainerRuntimeScripts(scriptBuilder);

        logger.debug("Appending container library scripts");
        appendContainerLibraryScripts(scriptBuilder);

        logger.debug("Appending deployed library scripts");
        appendDeployedLibraryScripts(scriptBuilder);

        logger.debug("Appending PowerShell vars");
        appendPowerShellVars(connection, scriptBuilder, ctx, maskPasswords, uploadArtifacts);

        logger.debug("Appending script");
        appendScript(scriptBuilder);

        logger.debug("Replacing all LF's that are NOT preceded by a CR with CRLF.");
        // Turns every bare LF into CRLF while leaving existing CRLF pairs alone, so "a\nb\r\nc"
        // becomes "a\r\nb\r\nc" and never gains a doubled CR.
        String script = scriptBuilder.toString().replaceAll("(?<!\r)\n", "\r\n");

        logger.debug("Finished generation of PowerShell script.");

        return script;
    }

    /**
     * Append the runtime script itself.
     */
    private void appendBaseRuntimeScript(StringBuilder b) {
        ScriptUtils.appendScriptDir(BASE_RUNTIME_PATH, b);
    }

    /**
     * Appends runtime scripts specific to the container to the given StringBuilder.
     * @param b the StringBuilder
     */
    private void appendContainerRuntimeScripts(StringBuilder b) {
        // Container runtime scripts are added only when the container defines a runtimePath
        // property, whose value must be a String.
        if (container.hasProperty("runtimePath")) {
            String runtimePath = (String) container.getProperty("runtimePath");
            ScriptUtils.appendScriptDir(runtimePath, b);
        }
    }

    private void appendContainerLibraryScripts(StringBuilder b) {
        // Library scripts are read only from a PowerShellContainer; other host containers add
        // nothing here.
        if (container instanceof PowerShellContainer) {
            ScriptUtils.appendScripts(((PowerShellContainer) container).getLibraryScripts(), b);
        }
    }

    private void appendDeployedLibraryScripts(StringBuilder b) {
        // Deployed library scripts are added only for BasePowerShellDeployed; a null deployed
        // skips this part.
        if (deployed instanceof BasePowerShellDeployed) {
            ScriptUtils.appendScripts(((BasePowerShellDeployed<?>) deployed).getLibraryScripts(), b);
        }
    }

    private void appendPowerShellVars(OverthereConnection connection, StringBuilder b, ExecutionContext ctx, boolean maskPasswords, boolean uploadArtifacts) {
        // This line becomes a comment inside the generated PowerShell script, marking where the
        // variable definitions begin.
        b.append("# PowerShellVars\n");
        b.append(SecurePowerShellVarsConverter.javaToPowerShell(connection, powershellVars, uploadArtifacts, ctx, maskPasswords));
    }

    private void appendScript(StringBuilder b) {
        b.append(ScriptUtils.loadScript(scriptPath));
    }

    private void doUploadClasspathResources(OverthereConnection conn) {
        for (String r : classpathResources) {
            // The temporary file takes the part after the last slash, so "scripts/lib/util.ps1"
            // uploads as "util.ps1"; a name without a slash is used whole.
            int indexOfLastSlash = r.lastIndexOf('/');
            String filename;
            if (indexOfLastSlash < 0) {
                filename = r;
            } else {
                filename = r.substring(indexOfLastSlash + 1);
            }
            OverthereFile target = conn.getTempFile(filename);
            logger.info("Uploading classpath resource [{}] to temporary file [{}].", r, target);
            try (OutputStream out = target.getOutputStream()) {
                URL resourceURL = Resources.getResource(r);
                Resources.copy(resourceURL, out);
            } catch (IOException ioException) {
                // An I/O failure aborts the loop, so any resources listed after the failing one
                // are not uploaded.
                throw new RuntimeException(ioException);
            }
        }
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        return doExecute(ctx);
    }

    public void setUploadArtifactData(boolean uploadArtifactData) {
        this.uploadArtifactData = uploadArtifactData;
    }

    public void setClasspathResources(List<String> classpathResources) {
        this.classpathResources = classpathResources;
    }

    @Override
    public Satellite getSatellite() {
        // The satellite is taken from the target container's host.
        return container.getHost().getSatellite();
    }
}
