/*
 * Edits a WebLogic server's classpath by taking out one set of entries and adding another, then
 * saves the change, activates it and restarts the server. execute first reloads the server's
 * current configuration and splits its classpath on the active host's path separator. It removes
 * the entries to unapply, appends the missing entries to apply, and stops early if nothing
 * changed. Otherwise it runs the modify, activate, stop and start steps in sequence.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerConfigurationModification;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a classpath modification to a WLS server configuration.
 */
public class ApplyWlsServerConfigurationModificationStep extends WlsStepBase {

    /**
     * This is updated in place by the retrieve step and by setClasspath during execute.
     */
    private WlsServer server;
    private WlsServerConfigurationModification modificationToApply;
    private WlsServerConfigurationModification modificationToUnapply;

    /**
     * At least one of the two modifications must be non-null, otherwise the constructor throws
     * IllegalArgumentException. The description names whichever entries will be added, removed or
     * both.
     */
    public ApplyWlsServerConfigurationModificationStep(WlsServer server, WlsServerConfigurationModification modificationToApply, WlsServerConfigurationModification modificationToUnapply) {
        super(server.getDomain());
        this.server = server;
        this.modificationToApply = modificationToApply;
        this.modificationToUnapply = modificationToUnapply;

        StringBuilder desc = new StringBuilder();
        if (modificationToApply != null) {
            if (modificationToUnapply != null)
                desc.append("Remove \"" + modificationToUnapply.getClasspathAddition() + "\" and add \"" + modificationToApply.getClasspathAddition() + "\" to classpath of " + server);
            else
                desc.append("Add \"" + modificationToApply.getClasspathAddition() + "\" to classpath of " + server);
        } else {
            if (modificationToUnapply != null)
                desc.append("Remove \"" + modificationToUnapply.getClasspathAddition() + "\" fron classpath of " + server);
            else
                throw new IllegalArgumentException("Either modificationToApply or modificationToUnapply should be non-null");
        }
        setDescription(desc.toString());
    }

    /**
     * Any sub-step that fails makes the method return false at once, and the steps that already
     * ran are not undone.
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        // retrieve configuration
        boolean couldRetrieveServerConfiguration = new RetrieveWlsServerStep(server).execute(ctx);
        if (!couldRetrieveServerConfiguration) {
            ctx.logError("Cannot retrieve configuration of server " + server);
            return false;
        }

        ctx.logOutput("********");

        // A null classpath is treated as empty, so splitting it yields no components.
        String originalClasspath = server.getClasspath();
        if (originalClasspath == null) originalClasspath = "";
        logger.debug("Original classpath: {}", originalClasspath);

        // The separator comes from the operating system of the domain's active host, because that
        // is where the classpath is interpreted.
        String pathSeparator = server.getDomain().getActiveHost().getOperatingSystemFamily().getPathSeparator();

        // StringUtils.split drops empty tokens, so "a.jar::b.jar" becomes [a.jar, b.jar], and the
        // rejoined classpath loses the empty entry.
        List<String> classpathComponents = Lists.newArrayList(StringUtils.split(originalClasspath, pathSeparator));
        logger.debug("Original classpath components: {}", classpathComponents);

        boolean classpathWasModified = false;

        // remove old classpath components if needed
        if (modificationToUnapply != null) {
            List<String> classpathComponentsToRemove = Lists.newArrayList(StringUtils.split(modificationToUnapply.getClasspathAddition(), pathSeparator));
            logger.debug("Classpath components to remove: {}", classpathComponentsToRemove);

            // List.remove(Object) removes only the first occurrence, so a component that appears
            // twice in the classpath leaves one copy behind.
            for (String c : classpathComponentsToRemove)
                if (classpathComponents.contains(c)) {
                    classpathComponents.remove(c);
                    classpathWasModified = true;
                }
        }

        // add new classpath components if needed
        if (modificationToApply != null) {
            List<String> classpathComponentsToAdd = Lists.newArrayList(StringUtils.split(modificationToApply.getClasspathAddition(), pathSeparator));
            logger.debug("Classpath components to add: {}", classpathComponentsToAdd);

            // New components go at the end and existing ones are skipped. Example with ":" as
            // separator: the classpath "a.jar:b.jar", after unapplying "b.jar" and applying
            // "c.jar:a.jar", becomes "a.jar:c.jar".
            for (String c : classpathComponentsToAdd)
                if (!classpathComponents.contains(c)) {
                    classpathComponents.add(c);
                    classpathWasModified = true;
                }
        }

        logger.debug("Modified classpath components: {}", classpathComponents);

        // if classpath was not modified, return
        if (!classpathWasModified) {
            ctx.logOutput("Classpath does not have to be updated. Done.");
            return true;
        }

        String modifiedClasspath = StringUtils.join(classpathComponents, pathSeparator);
        logger.debug("Modified classpath: {}", modifiedClasspath);
        ctx.logOutput("Modified server classpath: " + modifiedClasspath);

        ctx.logOutput("********");

        // set the classpath and save it
        server.setClasspath(modifiedClasspath);
        // The server must be stopped and started after activation so that it picks up the new
        // classpath.
        if (!new ModifyWlsServerStep(server).execute(ctx))
            return false;

        ctx.logOutput("********");

        // activate changes
        if (!new ActivatePendingChangesStep(server.getDomain()).execute(ctx))
            return false;

        ctx.logOutput("********");

        // stop the server
        if (!new StopWlsServerStep(server).execute(ctx))
            return false;

        ctx.logOutput("********");

        // start the server
        if (!new StartWlsServerStep(server).execute(ctx))
            return false;

        ctx.logOutput("********");

        return true;
    }

    public WlsServerConfigurationModification getModificationToApply() {
        return modificationToApply;
    }

    public WlsServerConfigurationModification getModificationToUnapply() {
        return modificationToUnapply;
    }

    /**
     * This logger handles debug tracing of the classpath, while progress messages go to the step
     * context.
     */
    private static Logger logger = LoggerFactory.getLogger(ApplyWlsServerConfigurationModificationStep.class);

}
