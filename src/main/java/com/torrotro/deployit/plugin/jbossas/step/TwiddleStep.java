/*
 * Serves as the base for steps that render a FreeMarker script, upload it to a fresh temporary
 * directory on the container's host, run it there and give the output to a subclass hook. execute
 * fixes the order of work. It resolves an OS-specific template, renders it with getVars, then
 * writes the script and marks it executable. It runs the script with output sent both to the
 * context log and to a TwiddleProcessOutputHandler. It calls doHandle only when the exit code is
 * 0. The connection and working directory are created lazily and reused within one run.
 * disconnect, run in finally, closes and clears them together with the context.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.generic.freemarker.ArtifactUploader;
import com.torrotro.deployit.plugin.generic.freemarker.CiAwareObjectWrapper;
import com.torrotro.deployit.plugin.generic.freemarker.ConfigurationHolder;
import com.torrotro.deployit.plugin.overthere.DefaultProcessOutputHandler;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcessOutputHandler;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.MultipleOverthereProcessOutputHandler;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;

public abstract class TwiddleStep implements SatelliteAware {

    /**
     * These are per-run handles: they are filled lazily during execute and reset to null by
     * disconnect.
     */
    private transient OverthereConnection remoteConn;
    private transient OverthereFile remoteWorkingDir;
    private final HostContainer container;
    private final String scriptTemplatePath;

    /**
     * Holds the execution context only while execute runs; it is null before and after a run.
     */
    protected transient ExecutionContext ctx;

    public TwiddleStep(HostContainer container, String scriptTemplatePath) {
        this.container = container;
        this.scriptTemplatePath = Preconditions.checkNotNull(scriptTemplatePath, "scriptTemplatePath is null");
    }

    /**
     * Exceptions from template resolution, rendering, upload or doHandle propagate only after
     * disconnect has run. A nonzero exit code returns FAIL without parsing the output.
     */
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        try {
            this.ctx = ctx;
            String osSpecificTemplate = resolveOsSpecificTemplate();
            String executableContent = evaluateTemplate(osSpecificTemplate, getVars());
            logger().debug(executableContent);
            OverthereFile executable = uploadExecutable(executableContent, OverthereUtils.getName(osSpecificTemplate));
            // The command line is just the uploaded script's path, with no arguments.
            CmdLine cmdLine = CmdLine.build(executable.getPath());

            TwiddleProcessOutputHandler parser = new TwiddleProcessOutputHandler();
            MultipleOverthereProcessOutputHandler handle = MultipleOverthereProcessOutputHandler.multiHandler(
                    new DefaultProcessOutputHandler(ctx),
                    parser
                    );
            ctx.logOutput("Executing " + executable.getPath() + " on host " + container.getHost());
            int rc = getRemoteConnection().execute(handle, cmdLine);
            if (rc == 0) {
                doHandle(parser);
                return StepExitCode.SUCCESS;
            } else {
                return StepExitCode.FAIL;
            }
        } finally {
            disconnect();
        }
    }

    /**
     * Closes the connection only if one was opened during this run. Clearing the fields makes the
     * next execute open a new connection and a new working directory.
     */
    protected void disconnect() {
        if (remoteConn != null) {
            remoteConn.close();
        }
        remoteWorkingDir = null;
        remoteConn = null;
        this.ctx = null;
    }

    protected Map<String, Object> getVars() {
        return Collections.emptyMap();
    }

    /**
     * Does nothing by default, so a subclass that does not override it reports success without
     * reading the output.
     */
    protected void doHandle(TwiddleProcessOutputHandler handler) {

    }

    /**
     * A path with no dot, such as jboss-cli/read-attribute, gets the host OS script extension
     * appended. A path with a dot anywhere in it is used unchanged. The result must exist on the
     * context class loader, or an IllegalArgumentException is thrown before any connection is
     * opened.
     */
    private String resolveOsSpecificTemplate() {
        String osSpecificScript = scriptTemplatePath;
        if (scriptTemplatePath.lastIndexOf('.') == -1) {
            OperatingSystemFamily os = container.getHost().getOs();
            osSpecificScript = osSpecificScript + os.getScriptExtension();
        }
        if (!classpathResourceExists(osSpecificScript)) {
            throw new IllegalArgumentException("Resource " + osSpecificScript + " not found in classpath");
        }
        return osSpecificScript;
    }

    private String evaluateTemplate(String templatePath, Map<String, Object> vars) {

        Configuration cfg = ConfigurationHolder.getConfiguration();
        try {

            Template template = cfg.getTemplate(templatePath);

            StringWriter sw = new StringWriter();
            // Artifacts referenced from the template are resolved through a new
            // WorkingFolderUploader for each rendering.
            template.createProcessingEnvironment(vars, sw, new CiAwareObjectWrapper(new WorkingFolderUploader(), false)).process();

            return sw.toString();

        } catch (IOException e) {
            // IOException is rethrown unchecked as RuntimeIOException. Template errors are logged
            // first and then wrapped in a RuntimeException.
            throw new RuntimeIOException(e);
        } catch (TemplateException e) {
            logger().error("evaluate Template error", e);
            throw new RuntimeException(e);
        }
    }

    private OverthereConnection getRemoteConnection() {
        if (remoteConn == null) {
            remoteConn = container.getHost().getConnection();
        }
        return remoteConn;
    }

    private OverthereFile getRemoteWorkingDirectory() {
        if (remoteWorkingDir == null) {
            // A temporary file name with a jboss_plugin prefix is turned into a directory by
            // mkdir. This happens once per run, and the uploaded script is placed inside it.
            OverthereFile tempDir = getRemoteConnection().getTempFile("jboss_plugin", ".tmp");
            tempDir.mkdir();
            remoteWorkingDir = tempDir;
        }
        return remoteWorkingDir;
    }

    private OverthereFile uploadExecutable(String content, String fileName) {
        OverthereFile targetExecutable = getRemoteWorkingDirectory().getFile(fileName);
        OverthereUtils.write(content.getBytes(), targetExecutable);
        targetExecutable.setExecutable(true);
        return targetExecutable;
    }

    private static boolean classpathResourceExists(String resource) {
        return Thread.currentThread().getContextClassLoader().getResource(resource) != null;
    }

    public Satellite getSatellite() {
        return container.getHost().getSatellite();
    }


    /**
     * Copies nothing: upload returns the path of the artifact's file unchanged and caches it by
     * artifact name. A later artifact with the same name therefore gets the first artifact's path.
     */
    private class WorkingFolderUploader implements ArtifactUploader {

        private Map<String, String> uploadedFiles = Maps.newHashMap();

        public String upload(Artifact file) {
            if (uploadedFiles.containsKey(file.getName())) {
                return uploadedFiles.get(file.getName());
            }
            uploadedFiles.put(file.getName(), file.getFile().getPath());
            return file.getFile().getPath();
        }
    }

    public HostContainer getContainer() {
        return container;
    }

    /**
     * Each subclass supplies its own logger; execute writes the rendered script to it at debug
     * level.
     */
    protected abstract Logger logger();
}
