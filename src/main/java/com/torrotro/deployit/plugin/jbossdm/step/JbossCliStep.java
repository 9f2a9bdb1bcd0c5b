/*
 * Rule-defined "jboss-cli" step that builds a CliDeploymentStep in doPostConstruct from the
 * script, order, Python context, description and target container, then delegates preview and
 * execution to it. Artifacts in the Python context get a companion "<key>_stagedFile" entry.
 * During staging it holds a StagedFile on the container's host, and at execution any artifact
 * still lacking one gets a JustInTimeFile. Both paths are skipped when
 * uploadArtifactsInPythonContext is false.
 */
package com.torrotro.deployit.plugin.jbossdm.step;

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
import com.torrotro.deployit.deployment.stager.JustInTimeFile;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.jbossdm.container.CliManagedContainer;
import com.torrotro.deployit.plugin.steps.CalculatedStep;
import com.torrotro.deployit.plugin.steps.ContextHelper;
import com.torrotro.deployit.plugin.steps.TargetContainerJavaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single step that understands how to run Python scripts
 * against the JBoss admin console.
 */
@StepMetadata(name = "jboss-cli")
public class JbossCliStep extends CalculatedStep implements PreviewStep, StageableStep {

    protected static final Logger logger = LoggerFactory.getLogger(JbossCliStep.class);

    /**
     * Appended to the staged-file key to store a Boolean.TRUE flag; for a context key "deployed"
     * the flag key is "deployed_stagedFile_AUTO_UPLOAD".
     */
    public static final String AUTO_UPLOAD = "_AUTO_UPLOAD";

    @StepParameter(description = "Path to the python script to be executed.")
    private String script;

    @StepParameter(description = "Dictionary that represent context available to the python script", required = false, calculated = true)
    private Map<String, Object> pythonContext = new HashMap<String, Object>();

    @StepParameter(description = "CLI managed container (domain, standalone server, profile or managed group) where to execute the cli script", calculated = true)
    private CliManagedContainer container;

    @StepParameter(description = "List of python library scripts that should be automatically loaded when using a JBoss CLI script. Usage of additional script libraries is discouraged, please use proper Python modules.", required = false, calculated = true)
    private List<String> additionalLibraries = new ArrayList<String>();
    
    @StepParameter(description = "If true, artifacts from the python context will be uploaded to the target host and available to the script as <bindingName>.file (of type OverthereFile). Defaults to true. If set to false it will prevent staging.")
    private Boolean uploadArtifactsInPythonContext = true;

    /**
     * Null until doPostConstruct runs, and getPreview and execute both depend on it.
     */
    private BaseStep cliStep;

    @Override
    @RulePostConstruct
    public void doPostConstruct(StepPostConstructContext ctx) {
        // The order matters: the context is filled with defaults and the container resolved before
        // the delegate is built from them.
        super.doPostConstruct(ctx);

        pythonContext = ContextHelper.defaultContext(ctx, pythonContext);
        this.container = calculateTargetContainer(ctx);
        cliStep = new CliDeploymentStep(script, getOrder(), pythonContext, this.getDescription(), container);
        cliStep.setAdditionalLibraries(additionalLibraries);
    }

    /**
     * A container given as a step parameter wins; otherwise the default target container of type
     * CliManagedContainer is taken from the rule context.
     */
    private CliManagedContainer calculateTargetContainer(StepPostConstructContext ctx) {
        CliManagedContainer targetcontainer = container;
        if (null == targetcontainer) {
            targetcontainer = TargetContainerJavaHelper.defaultTargetContainer(ctx, CliManagedContainer.class);
        }
        return targetcontainer;
    }

    @Override
    public Preview getPreview() {
        return cliStep.getPreview();
    }

    @Override
    public void requestStaging(StagingContext ctx) {
        if(!uploadArtifactsInPythonContext) return;

        // New entries are gathered separately and added after the loop, because putting into
        // pythonContext while iterating its entrySet would fail with a
        // ConcurrentModificationException.
        Map<String, Object> stagedEntries = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : pythonContext.entrySet()) {
            Object entryVal = entry.getValue();

            if (entryVal instanceof Artifact) {
                Artifact artifact = (Artifact) entryVal;
                // Each artifact is staged to the host of the resolved container, so
                // doPostConstruct must have set container first.
                StagedFile stagedFile = ctx.stageArtifact(artifact, container.getHost());
                stagedEntries.put(entry.getKey() + "_stagedFile", stagedFile);
            }
        }
        pythonContext.putAll(stagedEntries);
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        StepExitCode exitCode = StepExitCode.FAIL;
        if(uploadArtifactsInPythonContext)
            uploadArtifacts();

        exitCode = cliStep.execute(ctx);

        return exitCode;
    }

    private void uploadArtifacts() {
        // Iterates a sorted copy of the keys, which lets markArtifactForUpload add entries to
        // pythonContext during the loop and fixes the order alphabetically.
        TreeSet<String> sortedKeys = new TreeSet<String>(pythonContext.keySet());
        for (String varName : sortedKeys) {
            Object varValue = pythonContext.get(varName);
            if (varValue instanceof Artifact) {
                markArtifactForUpload(varName, (Artifact) varValue);
            }
        }
    }

    private void markArtifactForUpload(String varName, Artifact artifact) { //NOSONAR
        logger.debug("Converting variable [{}]", varName);
        if (!uploadArtifactsInPythonContext) {
            logger.debug("Property 'file' of [{}] will NOT be automatically uploaded and adjusted to point to a remote overthere file.", varName);
            return;
        }

        // We already staged the artifact for this container if this name exists
        String stagedFileVarName = varName + "_stagedFile";
        // The flag is set before the existence check, so it marks both staged and just-in-time
        // files.
        pythonContext.put(stagedFileVarName + AUTO_UPLOAD, Boolean.TRUE);

        // An entry added by requestStaging is kept, and no second upload is set up.
        if (pythonContext.containsKey(stagedFileVarName)) {
            return;
        }

        // Wraps the artifact so that its file is provided at execution time, under the same
        // "_stagedFile" key the staging path uses.
        JustInTimeFile file = new JustInTimeFile(artifact);
        pythonContext.put(stagedFileVarName, file);
    }
}
