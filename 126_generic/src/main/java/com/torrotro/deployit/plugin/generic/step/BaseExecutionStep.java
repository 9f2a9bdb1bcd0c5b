/*
 * Runs one generated script on a remote host. doExecute first copies into the step's remote
 * working directory any plain artifact, the file resources, the classpath resources and the
 * rendered template resources. It then renders the OS-specific script template with vars, uploads
 * it, points the connection at that directory and executes it. getPreview renders the same
 * template over a preview connection without executing anything, and caches the result. A derived
 * artifact takes its own path: requestStaging may stage it on the host first, and the inner
 * uploader later copies either the staged copy or the artifact itself into the working directory,
 * recording each path so getUploadedArtifactPath can report it.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.generic.freemarker.ArtifactUploader;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.deployit.plugin.remoting.preview.PreviewOverthereConnection;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.OverthereUtils;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Base class for deployment steps that execute a script that is generated from a freemarker template
 * on the host set to the step.
 */
public abstract class BaseExecutionStep extends BaseStep implements PreviewStep, StageableStep {

    /**
     * MDC key under which the script template path is attached to every log line written while
     * doExecute runs.
     */
    private static final String MDC_KEY_SCRIPT_PATH = "scriptPath";
    private String scriptTemplatePath;
    private Map<String, Object> vars;
    private File file; // Plain file artifact
    private DerivedArtifact derivedArtifact; // Optional derived artifact
    /**
     * Set only by requestStaging; while it stays null the uploader copies the derived artifact
     * directly instead of using a staged copy.
     */
    private StagedFile stagedDerivedArtifact; // Lazy staged derived artifact
    /**
     * The three resource lists start empty, so the upload loops in doExecute do nothing when no
     * setter is called.
     */
    private List<File> fileResources = Lists.newArrayList();
    private List<String> classpathResources = Lists.newArrayList();
    private List<String> templateClasspathResources = Lists.newArrayList();
    private Preview preview;

    /**
     * Leaves scriptTemplatePath null and vars empty; unlike the other constructors, nothing here
     * checks for a script path.
     */
    public BaseExecutionStep() {
        this.vars = Maps.newHashMap();
    }

    public BaseExecutionStep(String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        this(null, scriptPath, container, vars, description);
    }
    
    public BaseExecutionStep(Integer order, String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        super(order, description, container);
        scriptTemplatePath = scriptPath;
        // vars is copied into a new map, so later changes to the caller's map do not alter what
        // the templates see; a null map fails here with a NullPointerException.
        this.vars = Maps.newHashMap(vars);
        // Rejects a null script path with a NullPointerException.
        Preconditions.checkNotNull(scriptTemplatePath);
    }

    private Logger getLogger() {
        return LoggerFactory.getLogger(BaseExecutionStep.class);
    }

    @Override
    public void requestStaging(StagingContext ctx) {
        // Staging is requested only for a derived artifact. The returned handle is resolved later
        // inside WorkingFolderUploader.upload, so this must run before doExecute for the staged
        // copy to be used.
        if (derivedArtifact != null) {
            getLogger().debug("[{}] is requesting staging of [{}]", this, derivedArtifact);
            stagedDerivedArtifact = ctx.stageArtifact(derivedArtifact, container.getHost());
        } else {
            getLogger().debug("[{}] is not requesting artifact staging.", this);
        }
    }

    @Override
    public StepExitCode doExecute() throws Exception {
        // The key is removed in finally so it does not linger in this thread's logging context
        // after the step, whether the step succeeds or throws.
        MDC.put(MDC_KEY_SCRIPT_PATH, scriptTemplatePath);
        try {
            // Everything the script may refer to is uploaded before the script itself, and the
            // working directory is set last so the command runs in the folder holding those files.
            uploadArtifactIfPresent();
            uploadFileResources();
            uploadClasspathResources();
            uploadTemplateClasspathResources();
            OverthereFile executable = uploadScriptToExecute(scriptTemplatePath);
            setWorkingDirectory();
            return executeScript(executable);
        } finally {
            MDC.remove(MDC_KEY_SCRIPT_PATH);
        }
    }

    @Override
    public Preview getPreview() {
        // The preview is built once and reused; later calls return the cached object even if the
        // vars map has since been changed.
        if (preview == null) {
            // ctx and remoteConn are inherited fields, set here to preview objects so that
            // template evaluation needs no real host; finally clears ctx and disconnects again.
            ctx = new PreviewExecutionContext();
            getLocalConnection();
            remoteConn = PreviewOverthereConnection.getPreviewConnection();

            try {
                String sourcePath = resolveOsSpecificTemplate(scriptTemplatePath);
                // The true flag matches the one uploadScriptToExecute uses for its trace dump,
                // while the uploaded script itself is rendered with false.
                String contents = evaluateTemplate(sourcePath, vars, true);
                preview = Preview.withSourcePathAndContents(sourcePath, contents);
            } finally {
                ctx = null;
                disconnect();
            }
        }
        return preview;
    }

    protected OverthereFile uploadArtifactIfPresent() {
        // Only the deprecated plain file is uploaded here; a derived artifact reaches the working
        // directory through WorkingFolderUploader instead.
        if (file != null) {
            return uploadToWorkingDirectory(file, file.getName());
        }
        return null;
    }

    protected void uploadFileResources() {
        for (File fileResource : fileResources) {
            uploadToWorkingDirectory(fileResource, fileResource.getName());
        }
    }

    protected void uploadClasspathResources() {
        for (String cpResource : classpathResources) {
            // Resources are looked up through the thread's context class loader; a missing one
            // fails the step with an IllegalArgumentException naming the resource.
            final URL resource = Thread.currentThread().getContextClassLoader().getResource(cpResource);
            Preconditions.checkArgument(resource != null, "resource %s not found.", cpResource);

            try {
                // Wrapping the resource URI in a TFile lets a directory be walked and copied entry
                // by entry; both checked exceptions are rethrown unchecked as RuntimeIOException.
                final TFile file = new TFile(resource.toURI());
                uploadFileOrDirectory(getRemoteWorkingDirectory(), file, true);
            } catch (URISyntaxException e) {
                throw new RuntimeIOException(e);
            } catch (IOException e) {
                throw new RuntimeIOException(e);
            }
        }
    }

    protected void uploadFileOrDirectory(OverthereFile remoteDir, TFile file, boolean logFileNameToConsole) throws IOException {
        // Only an entry that is a plain file and not a directory is streamed; anything else is
        // recreated as a remote folder and descended into.
        if (file.isFile() && !file.isDirectory()) {
            // Only the top-level item is announced on the console, because recursive calls pass
            // false.
            if (logFileNameToConsole) {
                getCtx().logOutput("Uploading file " + file.getName() + " to working directory.");
            }

            final OverthereFile targetFile = remoteDir.getFile(file.getName());
            try (final InputStream is = new TFileInputStream(file)) {
                OverthereUtils.write(is, targetFile);
            }
        } else {
            if (logFileNameToConsole) {
                getCtx().logOutput("Uploading directory " + file.getName() + " to working directory.");
            }

            final OverthereFile targetDir = remoteDir.getFile(file.getName());
            // An existing remote folder is reused rather than recreated, so repeated uploads add
            // into it.
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }

            // TArchiveDetector.NULL turns off archive detection for the children, so nested
            // archives are copied as single files rather than unpacked.
            for (TFile childFile : file.listFiles(TArchiveDetector.NULL)) {
                uploadFileOrDirectory(targetDir, childFile, false);
            }
        }
    }

    protected void uploadTemplateClasspathResources() {
        for (String cpTemplate : templateClasspathResources) {
            uploadTemplateResourceToWorkingDirectory(cpTemplate);
        }
    }

    private OverthereFile uploadTemplateResourceToWorkingDirectory(String template) {
        String osSpecificTemplate = resolveOsSpecificTemplate(template);
        // Template resources are rendered with the flag false, like the script, and uploaded under
        // the name from resolveOsSpecificFileName, so a template ending in .ftl loses that suffix.
        String content = evaluateTemplate(osSpecificTemplate, vars, false);
        String fileName = resolveOsSpecificFileName(osSpecificTemplate);
        return uploadToWorkingDirectory(content, fileName);
    }

    protected OverthereFile uploadScriptToExecute(String scriptTemplatePath) {
        String osSpecificTemplate = resolveOsSpecificTemplate(scriptTemplatePath);
        String generatedScript = evaluateTemplate(osSpecificTemplate, vars, false);

        // The trace dump renders the template a second time with the flag set to true, so what is
        // logged is that variant and not the exact uploaded text.
        if (scriptsLogger.isTraceEnabled()) {
            String obfuscatedScript = evaluateTemplate(osSpecificTemplate, vars, true);
            ScriptUtils.dumpScript(scriptTemplatePath, obfuscatedScript, scriptsLogger);
        }

        String fileName = resolveOsSpecificFileName(osSpecificTemplate);
        return uploadToWorkingDirectory(generatedScript, fileName);
    }

    protected void setWorkingDirectory() {
        getRemoteConnection().setWorkingDirectory(getRemoteWorkingDirectory());
    }

    protected StepExitCode executeScript(OverthereFile executable) {
        // The uploaded script must be marked executable before it is run by its path.
        executable.setExecutable(true);
        CmdLine cmdLine = CmdLine.build(executable.getPath());

        // Both output handlers are closed by try-with-resources once the command returns or
        // throws.
        try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(getCtx());
             DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(getCtx())) {

            getCtx().logOutput("Executing " + executable.getPath() + " on host " + getContainer().getHost());
            int rc = getRemoteConnection().execute(stdoutHandler, stderrHandler, cmdLine);
            // Any non-zero return code, such as 1 or 127, is logged and marks the step FAIL; only
            // 0 gives SUCCESS. Exceptions from execute propagate to the caller.
            if (rc != 0) {
                getCtx().logError("Execution failed with return code " + rc);
                return StepExitCode.FAIL;
            }
            return StepExitCode.SUCCESS;
        }
    }

    public DerivedArtifact getDerivedArtifact() {
        return derivedArtifact;
    }

    public String getScriptPath() {
        return scriptTemplatePath;
    }

    public List<File> getFileResources() {
        return fileResources;
    }

    /**
     * The setters store the caller's list itself and the getters return the live list, so changes
     * on either side are visible to doExecute.
     */
    public void setFileResources(List<File> fileResources) {
        this.fileResources = fileResources;
    }

    public List<String> getClasspathResources() {
        return classpathResources;
    }

    public void setClasspathResources(List<String> classpathResources) {
        this.classpathResources = classpathResources;
    }

    public List<String> getTemplateClasspathResources() {
        return templateClasspathResources;
    }

    public void setTemplateClasspathResources(List<String> templateClasspathResources) {
        this.templateClasspathResources = templateClasspathResources;
    }

    public File getArtifact() {
        return file;
    }

    /**
     * Set file-based artifact to be uploaded.
     */
    @Deprecated
    public void setArtifact(File artifact) {
        this.file = artifact;
    }

    /**
     * Set derived artifact to be staged and uploaded.
     * 
     * If no staged artifact exists, the artifact is uploaded to the
     * working directory of the remote host.
     */
    public void setDerivedArtifact(DerivedArtifact da) {
        // The artifact is not uploaded here; it is staged by requestStaging if that runs, and
        // copied when the uploader's upload is called for it.
        derivedArtifact = da;
    }

    public String getUploadedArtifactPath() {
        // Built from the working directory, the host OS separator and the file name, matching
        // where uploadArtifactIfPresent puts the file: /tmp/work, then /, then app.war.
        if (file != null) {
            return getRemoteWorkingDirectory().getPath() + getContainer().getHost().getOs().getFileSeparator() + file.getName();
        } else if (derivedArtifact != null) {
            // lookup only knows paths that upload has already produced for this same artifact
            // instance, so before any upload the result is an empty string.
            WorkingFolderUploader uploader = (WorkingFolderUploader) getArtifactUploader();
            String path = uploader.lookup(derivedArtifact);
            return path == null ? "" : path;
        } else {
            return "";
        }
    }

    protected String resolveOsSpecificFileName(String template) {
        return resolveOsSpecificFileName(template, getContainer());
    }

    public static String resolveOsSpecificFileName(String template, HostContainer hostContainer) {
        // Example: scripts/deploy.sh.ftl becomes deploy.sh.ftl, then deploy.sh once the name is
        // cut at the last .ftl; sh is found as the extension, so the name is kept. When the
        // extension comes back null, the host OS script extension is appended.
        String osSpecificFile = substringAfterLast(template, '/', template);

        if (osSpecificFile.endsWith(".ftl")) {
            osSpecificFile = osSpecificFile.substring(0, osSpecificFile.lastIndexOf(".ftl"));
        }

        String fileExt = substringAfterLast(osSpecificFile, '.');

        if (fileExt == null) {
            OperatingSystemFamily os = hostContainer.getHost().getOs();
            osSpecificFile = osSpecificFile + os.getScriptExtension();
        }
        return osSpecificFile;
    }

    @Override
    protected ArtifactUploader createArtifactUploader() {
        // The uploader gets the execution context so that each copy it makes is logged to the step
        // output.
        return new WorkingFolderUploader(getCtx());
    }

    // Uploads artifacts to the root of the working folder
    private class WorkingFolderUploader implements ArtifactUploader {
        // make sure that only identical objects are cached
        // and not artifacts which are equal but otherwise different objects
        private class ArtifactCacheKey {
            Artifact artifact;

            public ArtifactCacheKey(Artifact artifact) {
                this.artifact = artifact;
            }

            public int hashCode() {
                return 1;
            }

            /**
             * Keys match only when they hold the very same artifact object, so two distinct
             * artifacts that are equal still get separate cache entries and separate uploads.
             */
            public boolean equals(Object obj) {
                return obj instanceof ArtifactCacheKey && ((ArtifactCacheKey) obj).artifact == this.artifact;
            }
        }

        /**
         * Maps each uploaded artifact instance to the remote path produced for it, so a repeated
         * upload call returns that path without copying again.
         */
        private Map<ArtifactCacheKey, String> uploadedFiles = Maps.newHashMap();
        private ExecutionContext ctx;

        public WorkingFolderUploader(ExecutionContext ctx) {
            this.ctx = ctx;
        }

        public String lookup(Artifact artifact) {
            return uploadedFiles.get(new ArtifactCacheKey(artifact));
        }

        public String upload(Artifact artifact) {
            ArtifactCacheKey artifactKey = new ArtifactCacheKey(artifact);
            if (uploadedFiles.containsKey(artifactKey)) {
                return uploadedFiles.get(artifactKey);
            } else {
                getLogger().trace("Requesting upload of artifact [{}]", artifact);
                getLogger().trace("Derived artifact = [{}]", derivedArtifact);
                String path;
                // upload to the working directory of the host
                if (derivedArtifact == null || stagedDerivedArtifact == null || artifact != derivedArtifact) {
                    OverthereFile remoteDir = getRemoteWorkingDirectory();
                    // The artifact keeps its own name inside the folder picked by getUniqueFolder.
                    // If the target already exists there, the copy is skipped with a warning and
                    // the existing path is still returned.
                    OverthereFile dir = OverthereUtils.getUniqueFolder(remoteDir, artifact.getName());
                    OverthereFile uploadedFile = dir.getFile(artifact.getName());
                    if (!uploadedFile.exists()) {
                        OverthereFile file = artifact.getFile();
                        String fileType = getFileType(file); 
                        ctx.logOutput("Uploading " + fileType + " " + artifact.getName() + " to working directory.");
                        file.copyTo(uploadedFile);
                    } else {
                        getLogger().warn("Not uploading file " + artifact.getName()
                                + " to working directory again because it has already been uploaded.");
                    }
                    path = uploadedFile.getPath();
                } else {
                    getLogger().debug("Retrieving result of staging for artifact [{}]", derivedArtifact);
                    // The staged file is fetched over the remote connection, then copied to the
                    // working directory root rather than into a subfolder as in the direct branch.
                    OverthereFile uploadedDerivedArtifact = stagedDerivedArtifact.get(getRemoteConnection(), ctx);
                    OverthereFile dir = getRemoteWorkingDirectory();
                    ctx.logOutput("Copying " + getFileType(uploadedDerivedArtifact) + " " + uploadedDerivedArtifact.getName() + " to working directory.");
                    uploadedDerivedArtifact.copyTo(dir.getFile(uploadedDerivedArtifact.getName()));
                    path = dir.getFile(uploadedDerivedArtifact.getName()).getPath();
                }
                // Both branches record the path, so the next upload or lookup for this instance
                // returns it.
                uploadedFiles.put(artifactKey, path);
                return path;
            }
        }

        private String getFileType(final OverthereFile file) {
            return file.isDirectory() ? "directory" : "file";
        }
    }

    @VisibleForTesting
    public String getScriptTemplatePath() {
        return scriptTemplatePath;
    }

    @VisibleForTesting
    public Map<String, Object> getVars() {
        return vars;
    }

    /**
     * A separately named logger, so script dumps can be switched on at trace level apart from this
     * class's own logger.
     */
    private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.generic.scripts");
}
