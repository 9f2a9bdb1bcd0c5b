/*
 * Defines the step named "helm", a Jython step that supports preview and reports its satellite by
 * reading the "satellite" entry from its Jython context.
 */
package com.torrotro.deployit.plugin.helm.step;

import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.steps.JythonStep;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

@StepMetadata(name = "helm")
public class HelmStep extends JythonStep implements PreviewStep, SatelliteAware {

    @Override
    public Satellite getSatellite() {
        // An entry of any other type throws ClassCastException here.
        return (Satellite) jythonContext().get("satellite");
    }
}
