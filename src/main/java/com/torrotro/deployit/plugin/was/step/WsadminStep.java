/*
 * Defines a wsadmin step that runs a Python script against a WAS cell by building a
 * PythonDeploymentStep once its parameters are known, then handing execution and preview to it.
 * The inner step is created only in doPostConstruct, so execute and getPreview depend on that
 * having run first. The cell is either given as a parameter or taken from the default target
 * container, and getSatellite reads that same field.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.RulePostConstruct;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.python.PythonManagedContainer;
import com.torrotro.deployit.plugin.steps.CalculatedStep;
import com.torrotro.deployit.plugin.steps.ContextHelper;
import com.torrotro.deployit.plugin.steps.TargetContainerJavaHelper;
import com.torrotro.deployit.plugin.was.container.Cell;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.util.HashMap;
import java.util.Map;

@StepMetadata(name = "wsadmin")
public class WsadminStep extends CalculatedStep implements PreviewStep, SatelliteAware {

    @StepParameter(description = "WAS cell where the Python script will be executed.", calculated = true)
    private Cell targetCell;

    @StepParameter(description = "Path to the Python script to execute.")
    private String script;

    @StepParameter(required = false, description = "Dictionary that represents the context available to the Python script.", calculated = true)
    private Map<String, Object> pythonContext = new HashMap<>();

    @StepParameter(description = "If true, the artifacts from the Python context will be uploaded to the target host and will be available to the script" +
        " as bindingName.file. Defaults to true.")
    private Boolean uploadArtifactsInPythonContext = true;

    /**
     * Created in doPostConstruct from this step's parameters and null until then.
     */
    private PythonDeploymentStep pythonStep;

    @Override
    @RulePostConstruct
    public void doPostConstruct(StepPostConstructContext ctx) {
        super.doPostConstruct(ctx);
        // The cell is resolved here and may still be null when no Cell manages the default target
        // container; the script context is built by ContextHelper.defaultContext together with
        // pythonContext.
        pythonStep = new PythonDeploymentStep(getOrder(), calculateTargetCell(ctx), script, ContextHelper.defaultContext(ctx, pythonContext), getDescription());
        // Carries the upload flag over, which is true unless the parameter sets it otherwise.
        pythonStep.setUploadArtifactData(uploadArtifactsInPythonContext);
    }

    /**
     * Returns the explicit cell when one was set; otherwise looks for a Cell as the managing
     * container of the default PythonManagedContainer and stores it in targetCell, so later calls,
     * including getSatellite, see the same cell.
     */
    private Cell calculateTargetCell(StepPostConstructContext ctx) {
        if (this.targetCell == null) {
            PythonManagedContainer targetContainer = TargetContainerJavaHelper.defaultTargetContainer(ctx, PythonManagedContainer.class);
            // A missing container or a manager of another type leaves targetCell null.
            if (targetContainer != null && targetContainer.getManagingContainer() instanceof Cell) {
                this.targetCell = (Cell) targetContainer.getManagingContainer();
            }
        }
        return this.targetCell;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        return pythonStep.execute(ctx);
    }

    @Override
    public Preview getPreview() {
        return pythonStep.getPreview();
    }

    @Override
    public Satellite getSatellite() {
        // Uses the host of the cell resolved in doPostConstruct.
        return targetCell.getHost().getSatellite();
    }
}
