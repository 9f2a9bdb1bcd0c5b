/*
 * Looks up the server's JavaVirtualMachine sub-object by type in the cell configuration and copies
 * its JVM settings onto the server: arguments, classpath, boot classpath, the JIT flag and the two
 * heap sizes. The step fails with an error log only when the lookup itself returns null. Absent
 * entries become null, false or 0 rather than errors.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

/**
 * Retrieves the JavaVirtualMachine attributes of a WebSphere server
 */

public class RetrieveWasServerJavaVirtualMachinePropertiesStep extends WasStepBase {

    private WasServer server;

    public RetrieveWasServerJavaVirtualMachinePropertiesStep(WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve JavaVirtualMachine properties of server " + server);
    }


    /**
     * Execute the step.
     *
     * @return true if execution completed successfully, false otherwise
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, String> javaVirtualMachineProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "JavaVirtualMachine");

        if (javaVirtualMachineProperties == null) {
            ctx.logError("Server " + server + " with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        }

        server.setJvmArguments(javaVirtualMachineProperties.get("genericJvmArguments"));
        server.setClasspath(javaVirtualMachineProperties.get("classpath"));
        server.setBootClasspath(javaVirtualMachineProperties.get("bootClasspath"));
        // equalsIgnoreCase on the literal means that a missing entry, like any value other than
        // "true" in any case, sets the flag to false.
        server.setDisableJit("true".equalsIgnoreCase(javaVirtualMachineProperties.get("disableJIT")));
        String initHeapSize = javaVirtualMachineProperties.get("initialHeapSize");
        // An absent initial heap size is stored as 0.
        if (initHeapSize == null) {
            server.setInitHeapSize(0);
        } else {
            // The value must be a plain decimal integer: "256" stores 256, while a value such as
            // "256m" makes Integer.parseInt throw NumberFormatException out of execute.
            server.setInitHeapSize(Integer.parseInt(initHeapSize));
        }
        String maxHeapSize = javaVirtualMachineProperties.get("maximumHeapSize");
        // The maximum heap size follows the same rule: absent stores 0, and any other value is
        // parsed with Integer.parseInt.
        if (maxHeapSize == null) {
            server.setMaxHeapSize(0);
        } else {
            server.setMaxHeapSize(Integer.parseInt(maxHeapSize));
        }

        return true;
    }

}
