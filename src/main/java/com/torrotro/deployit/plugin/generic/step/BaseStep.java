/*
 * Gives subclasses a lazily opened local and remote connection, a remote temporary working
 * directory, an artifact uploader and template rendering, all kept for a single execution. execute
 * stores the context, runs doExecute, and in a finally block closes the connections and clears the
 * cached state, so the next execution starts fresh. Templates render with the quoting functions
 * added to their variables and with a wrapper that uploads referenced artifacts through the
 * subclass's uploader.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.generic.freemarker.ArtifactUploader;
import com.torrotro.deployit.plugin.generic.freemarker.CiAwareObjectWrapper;
import com.torrotro.deployit.plugin.generic.freemarker.ConfigurationHolder;
import com.torrotro.deployit.plugin.generic.freemarker.OSScriptSanitizerWrapper;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.OverthereUtils;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A step that works on a container's host: it opens the host's connection for one execution, keeps
 * a working directory there, renders FreeMarker templates from the class path and uploads files.
 */
public abstract class BaseStep implements Step {
    /**
     * A null order falls back to 50 in getOrder.
     */
    private Integer order;
    private String description;
    protected HostContainer container;

    /**
     * The transient fields hold per-execution state. They are set during execute, reset
     * afterwards, and left out when the step is serialized.
     */
    protected transient ExecutionContext ctx;
    protected transient OverthereConnection localConn;
    protected transient OverthereConnection remoteConn;
    private transient OverthereFile remoteWorkingDirectory;
    private transient ArtifactUploader artifactUploader;

    protected BaseStep() {
    }

    protected BaseStep(Integer order, String description, HostContainer container) {
        this.order = order;
        this.description = description;
        this.container = container;
    }

    @Override
    public int getOrder() {
        // A step built with the no-argument constructor has no order and reports 50.
        return order == null ? 50 : order;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public HostContainer getContainer() {
        return container;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // The context is set before doExecute runs, so subclasses can log through getCtx.
        this.ctx = ctx;
        try {
            return doExecute();
        } finally {
            // This runs even when doExecute throws, so connections opened during the step are
            // closed.
            disconnect();
            this.ctx = null;
        }
    }

    protected abstract StepExitCode doExecute() throws Exception;

    protected abstract ArtifactUploader createArtifactUploader();

    protected ExecutionContext getCtx() {
        return ctx;
    }

    protected ArtifactUploader getArtifactUploader() {
        // Created once per execution and cached. disconnect clears it so the next execution makes
        // a new one.
        if (artifactUploader == null) {
            artifactUploader = createArtifactUploader();
        }
        return artifactUploader;
    }

    protected OverthereConnection getLocalConnection() {
        if (localConn == null) {
            localConn = Overthere.getConnection("local", new ConnectionOptions());
        }
        return localConn;
    }

    protected OverthereConnection getRemoteConnection() {
        if (remoteConn == null) {
            // Needs the container's host to be set before the first remote call.
            remoteConn = container.getHost().getConnection();
        }
        return remoteConn;
    }

    protected OverthereFile getRemoteWorkingDirectory() {
        if (remoteWorkingDirectory == null) {
            // A temporary file path is made into a directory with mkdir. It is cached, so every
            // upload in one execution goes to the same directory.
            remoteWorkingDirectory = getRemoteConnection().getTempFile("generic_plugin", ".tmp");
            remoteWorkingDirectory.mkdir();
        }
        return remoteWorkingDirectory;
    }

    protected OverthereFile uploadToWorkingDirectory(File file, String fileName) {
        OverthereFile target = getRemoteWorkingDirectory().getFile(fileName);
        // Opens both connections if they are not open yet and copies the local file into the
        // working directory under fileName.
        getLocalConnection().getFile(file.getPath()).copyTo(target);
        return target;
    }

    protected OverthereFile uploadToWorkingDirectory(String content, String fileName) {
        OverthereFile target = getRemoteWorkingDirectory().getFile(fileName);
        // The text is written as UTF-8 bytes.
        OverthereUtils.write(content.getBytes(StandardCharsets.UTF_8), target);
        return target;
    }

    /**
     * A template named without extension gets the script extension of the host's OS, as a template
     * (".ftl") when there is one on the class path, else as a plain script.
     */
    protected String resolveOsSpecificTemplate(String template) {
        // Only the last path segment is checked for a dot. "scripts/start" gets an extension,
        // "scripts/start.sh" is returned as it is, and "my.dir/start" also gets an extension
        // because only "start" is checked.
        if (substringAfterLast(substringAfterLast(template, '/', template), '.') != null) {
            return template;
        }
        // For example, if the host's OS extension is ".sh", "start" looks for "start.sh.ftl" first
        // and then "start.sh".
        String script = template + container.getHost().getOs().getScriptExtension();
        if (Thread.currentThread().getContextClassLoader().getResource(script + ".ftl") != null) {
            return script + ".ftl";
        }
        if (Thread.currentThread().getContextClassLoader().getResource(script) != null) {
            return script;
        }
        // Raised when neither the template form nor the plain script is on the class path.
        throw new IllegalArgumentException("Resource " + script + "(.ftl) not found in classpath");
    }

    protected String evaluateTemplate(String templatePath, Map<String, Object> vars, boolean maskPasswords) {
        try {
            Template template = ConfigurationHolder.getConfiguration().getTemplate(templatePath);
            StringWriter sw = new StringWriter();
            // Rendering may copy files to the host, because the wrapper uploads each artifact the
            // template refers to through this step's uploader.
            template.createProcessingEnvironment(OSScriptSanitizerWrapper.addScriptSanitizers(vars), sw,
                    new CiAwareObjectWrapper(getArtifactUploader(), maskPasswords)).process();
            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } catch (TemplateException e) {
            throw new RuntimeException(e);
        }
    }

    protected void disconnect() {
        // Closes only the connections that were opened, then clears every cached per-execution
        // value, including the working directory reference.
        if (localConn != null) {
            localConn.close();
        }
        if (remoteConn != null) {
            remoteConn.close();
        }
        localConn = null;
        remoteConn = null;
        remoteWorkingDirectory = null;
        artifactUploader = null;
    }

    protected static String substringAfterLast(String s, char separator) {
        return substringAfterLast(s, separator, null);
    }

    protected static String substringAfterLast(String s, char separator, String notFound) {
        int i = s.lastIndexOf(separator);
        // For example, ("a/b/c", '/', x) gives "c", a string with no separator gives notFound, and
        // a trailing separator gives "".
        return i < 0 ? notFound : s.substring(i + 1);
    }
}
