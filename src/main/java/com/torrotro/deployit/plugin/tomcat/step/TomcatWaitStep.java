package com.torrotro.deployit.plugin.tomcat.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;

/**
 * This step just waits a bit to ensure that Tomcat has completed its previous action.
 */
public class TomcatWaitStep implements Step {
    public String getDescription() {
        return "Wait 3000ms for Tomcat server to complete the step";
    }

    public boolean execute(StepExecutionContext ctx) {
        ctx.logOutput("Waiting 3000ms for Tomcat server to complete the step");
        try {
            // The fixed 3000 ms must match the text in getDescription and logOutput. On interrupt,
            // the flag is restored and the step still returns true, so an early wake never fails
            // it.
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
