package com.torrotro.deployit.plugin.generic.step;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.context.PreviewExecutionContext;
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Base execution step. Contains modifiable fields and convenience methods that can be used to create a
 * scripted execution step.
 * <p/>
 * The following fields should be set up before calling {@link #executeScript(OverthereFile)}:
 * <ul>
 * <li>{@link #scriptTemplatePath} - a relative path to the script template.
 * The final template path is resolved for the operating system of the {@link #container}.</li>
 * <li>{@link #stepVariables} - variables and data objects to be be passed to the template</li>
 * </ul>
 * The following configuration fields can be set up before calling {@link #executeScript(OverthereFile)}:
 * <ul>
 * <li>{@link #fileResources} - xl-deploy local files to upload to the working directory</li>
 * <li>{@link #classpathResources} - classpath resources to upload to the working directory</li>
 * <li>{@link #templateClasspathResources} - classpath template resources to upload to the working directory. After evaluation, the filename of the template
 * will automatically be stripped from the .ftl extension, and the script extension of the <code>operatingSystem</code> is appended
 * when the remaining name has no extension.</li>
 * <li>{@link #file} - a deployment artifact to be uploaded to the working directory</li>
 * </ul>
 */
public abstract class BaseExecutionStep extends BaseStep implements PreviewStep, StageableStep {

    private final static Logger logger = LoggerFactory.getLogger(BaseExecutionStep.class);
    private final static String MDC_KEY_SCRIPT_PATH = "scriptPath";

    private String scriptTemplatePath;
    private Map<String, Object> stepVariables;
    private File file;
    private DerivedArtifact derivedArtifact;
    private StagedFile stagedDerivedArtifact;

    private List<File> fileResources = Lists.newArrayList();
    private List<String> classpathResources = Lists.newArrayList();
    private List<String> templateClasspathResources = Lists.newArrayList();

    /**
     * The cached preview - holds the source and preview contents
     */
    private Preview preview;

    /**
     * Constructor with separate order
     *
     * @param order      the order, or <code>null</code>
     * @param scriptPath the classpath of the script
     * @param container  the remote container
     * @param vars       the map of any variables used in the script
     * @param description the description of this step, or <code>null</code>
     */
    public BaseExecutionStep(Integer order, String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        super(order, description, container);
        this.scriptTemplatePath = scriptPath;
        // The caller's map is copied, so later changes to it do not reach this step. Guava's
        // newHashMap throws on a null map.
        this.stepVariables = Maps.newHashMap(vars);
        Objects.requireNonNull(this.scriptTemplatePath);
    }

    /**
     * Constructor without separate order
     *
     * @param scriptPath the classpath of the script
     * @param container  the remote container
     * @param vars       the map of any variables used in the script
     * @param description the description of this step, or <code>null</code>
     */
    public BaseExecutionStep(String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        this(null, scriptPath, container, vars, description);
    }

    /**
     * Constructor that initializes an empty set of variables
     */
    public BaseExecutionStep() {
        // scriptTemplatePath stays null with this constructor. It has to be set before doExecute
        // or getPreview resolve the template.
        this.stepVariables = Maps.newHashMap();
    }

    @Override
    public void requestStaging(StagingContext ctx) {
        if (derivedArtifact != null) {
            logger.debug("[{}] is requesting staging of [{}]", this, derivedArtifact);
            stagedDerivedArtifact = ctx.stageArtifact(derivedArtifact, container.getHost());
        } else {
            logger.debug("[{}] is not requesting artifact staging.", this);
        }
    }

    @Override
    public StepExitCode doExecute() throws Exception {
        // The script path goes into the logging MDC for the whole execution, so every log line on
        // this thread carries it. The finally block removes it even when a step throws.
        MDC.put(MDC_KEY_SCRIPT_PATH, scriptTemplatePath);
        try {
            // The artifact, file resources, classpath resources and evaluated templates are
            // uploaded before the script is generated and run, so the script finds them in the
            // working directory.
            uploadArtifactIfPresent();
            uploadFileResources();
            uploadClasspathResources();
            uploadTemplateClasspathResources();

            OverthereFile executable = uploadScriptToExecute(scriptTemplatePath);
            // The working directory is set just before execution so the script runs in the folder
            // the resources were uploaded to.
            setWorkingDirectory();
            return executeScript(executable);
        } finally {
            MDC.remove(MDC_KEY_SCRIPT_PATH);
        }
    }

    @Override
    public Preview getPreview() {
        // The preview is computed once and cached. Later calls return the same result even if the
        // step variables have changed since.
        if (preview == null) {
            // Use a preview context while the template is evaluated
            this.ctx = new PreviewExecutionContext();
            // Initialize local connection
            getLocalConnection();

            // Initialize remote connection as preview variant
            remoteConn = PreviewOverthereConnection.getPreviewConnection();

            try {
                String sourcePath = resolveOsSpecificTemplate(scriptTemplatePath);
                // true is the same evaluation mode used for the trace dump of the script. The
                // script that is uploaded is evaluated with false.
                String contents = evaluateTemplate(sourcePath, stepVariables, true);

                preview = Preview.withSourcePathAndContents(sourcePath, contents);

            } finally {
                // The finally block sets ctx to null and disconnects. The previous context is not
                // restored.
                this.ctx = null;
                disconnect();
            }
        }

        return preview;
    }

    /**
     * Uploads the artifact if one was specified. This method can be used by subclasses.
     *
     * @return the uploaded file, or <code>null</code>
     */
    protected OverthereFile uploadArtifactIfPresent() {
        if (this.file != null) {
            return uploadToWorkingDirectory(file, file.getName());
        } else {
            return null;
        }
    }

    /**
     * Uploads all file resources to working directory. This method can be used by subclasses.
     */
    protected void uploadFileResources() {
        for (File fileResource : fileResources) {
            uploadToWorkingDirectory(fileResource, fileResource.getName());
        }
    }

    /**
     * Uploads all classpath resources to working directory. This method can be used by subclasses.
     */
    protected void uploadClasspathResources() {
        for (String cpResource : classpathResources) {
            URL resource = Thread.currentThread().getContextClassLoader().getResource(cpResource);
            // A missing resource fails the step at this point. Resources earlier in the list
            // remain uploaded.
            Checks.checkArgument(resource!=null,  "resource %s not found.", cpResource);
            try {
                TFile resourceFile = new TFile(resource.toURI());
                uploadFileOrDirectory(getRemoteWorkingDirectory(), resourceFile, true);
            } catch (URISyntaxException | IOException e) {
                // URI and I/O failures both surface as RuntimeIOException.
                throw new RuntimeIOException(e);
            }
        }
    }

    protected void uploadFileOrDirectory(OverthereFile remoteDir, TFile file, boolean logFileNameToConsole) throws IOException {
        // Anything that is not a plain file is treated as a directory and uploaded recursively
        // under its own name.
        if (file.isFile() && !file.isDirectory()) {
            if (logFileNameToConsole) {
                getCtx().logOutput("Uploading file " + file.getName() + " to working directory.");
            }

            OverthereFile targetFile = remoteDir.getFile(file.getName());
            try (InputStream is = new TFileInputStream(file)) {
                OverthereUtils.write(is, targetFile);
            }
        } else {
            // Only the top-level name is logged. Nested entries are uploaded with logging off.
            if (logFileNameToConsole) {
                getCtx().logOutput("Uploading directory " + file.getName() + " to working directory.");
            }

            OverthereFile targetDir = remoteDir.getFile(file.getName());
            // An existing target directory is reused, and its files are overwritten by name.
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }

            // TArchiveDetector.NULL lists children without treating archive files as folders, so a
            // zip inside a resource directory is uploaded as one file.
            for (TFile childFile : file.listFiles(TArchiveDetector.NULL)) {
                uploadFileOrDirectory(targetDir, childFile, false);
            }
        }
    }

    /**
     * Uploads all template classpath resources to working directory. This method can be used by subclasses.
     */
    protected void uploadTemplateClasspathResources() {
        for (String cpTemplate : templateClasspathResources) {
            uploadTemplateResourceToWorkingDirectory(cpTemplate);
        }
    }

    /**
     * Evaluates a single template and uploads the result to the working directory.
     *
     * @param template the template path
     * @return the uploaded file
     */
    private OverthereFile uploadTemplateResourceToWorkingDirectory(String template) {
        String osSpecificTemplate = resolveOsSpecificTemplate(template);
        String content = evaluateTemplate(osSpecificTemplate, stepVariables, false);
        String fileName = resolveOsSpecificFileName(osSpecificTemplate);
        return uploadToWorkingDirectory(content, fileName);
    }

    /**
     * Uploads evaluated script contents to working directory. This method can be used by subclasses.
     *
     * @param scriptTemplatePath the script template path
     * @return the uploaded executable
     */
    protected OverthereFile uploadScriptToExecute(String scriptTemplatePath) {
        String osSpecificTemplate = resolveOsSpecificTemplate(scriptTemplatePath);
        String generatedScript = evaluateTemplate(osSpecificTemplate, stepVariables, false);

        if (scriptsLogger.isTraceEnabled()) {
            String obfuscatedScript = evaluateTemplate(osSpecificTemplate, stepVariables, true);
            ScriptUtils.dumpScript(scriptTemplatePath, obfuscatedScript, scriptsLogger);
        }

        String fileName = resolveOsSpecificFileName(osSpecificTemplate);

        return uploadToWorkingDirectory(generatedScript, fileName);
    }

    /**
     * Sets the working directory on the remote connection. This method can be used by subclasses.
     */
    protected void setWorkingDirectory() {
        getRemoteConnection().setWorkingDirectory(getRemoteWorkingDirectory());
    }

    /**
     * Executes the uploaded executable and streams the output. This method can be used by subclasses.
     *
     * @param executable the executable for overthere to run
     * @return the exit code of the executed process.
     */
    protected StepExitCode executeScript(OverthereFile executable) {
        executable.setExecutable(true);
        // The script is run by its path alone, with no arguments.
        CmdLine cmdLine = CmdLine.build(executable.getPath());
        try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(getCtx());
             DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(getCtx())) {
            getCtx().logOutput("Executing " + executable.getPath() + " on host " + getContainer().getHost());
            int rc = getRemoteConnection().execute(stdoutHandler, stderrHandler, cmdLine);
            // Any non-zero return code fails the step. Both output handlers are closed by
            // try-with-resources after the command returns.
            if(rc != 0) {
                getCtx().logError("Execution failed with return code " + rc);
                return StepExitCode.FAIL;
            }
            return StepExitCode.SUCCESS;
        }
    }

    public DerivedArtifact getDerivedArtifact() {
        return derivedArtifact;
    }


    @VisibleForTesting
    public String getScriptTemplatePath() {
        return getScriptPath();
    }

    public String getScriptPath() {
        return scriptTemplatePath;
    }

    @VisibleForTesting
    public Map<String, Object> getVars() {
        return stepVariables;
    }

    public List<File> getFileResources() {
        return fileResources;
    }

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

    @Deprecated
    public void setArtifact(File artifact) {
        this.file = artifact;
    }
    
    public void setDerivedArtifact(DerivedArtifact da) {
        this.derivedArtifact = da;
    }
    
    /**
     * Returns the path of the uploaded artifact, or an empty string if there is none.
     */
    public String getUploadedArtifactPath() {
        if (this.file != null) {
            // The path is built from the working directory, the host OS separator and the file
            // name, for example "/tmp/ot-1" + "/" + "app.war" gives "/tmp/ot-1/app.war". This
            // matches where uploadArtifactIfPresent puts the file.
            return getRemoteWorkingDirectory().getPath() + getContainer().getHost().getOs().getFileSeparator() + file.getName();
        } else if (this.derivedArtifact != null) {
            // The cast relies on createArtifactUploader returning a WorkingFolderUploader. lookup
            // returns null until the derived artifact has been uploaded, which becomes "".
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


    /**
     * Calculates the final file name with an OS-specific extension for a given template.
     */
    public static String resolveOsSpecificFileName(String template, HostContainer hostContainer ) {
        // "scripts/start.sh.ftl" becomes "start.sh". "scripts/run.ftl" becomes "run", and the OS
        // script extension is appended, for example "run.sh". A template with no '/' is used
        // whole.
        String osSpecificFile = substringAfterLast(template, '/',template);
        if (osSpecificFile.endsWith(".ftl")) {
            osSpecificFile = osSpecificFile.substring(0, osSpecificFile.lastIndexOf(".ftl"));
        }
        String fileExt = substringAfterLast(osSpecificFile, '.');
        // A null extension means the name has no '.', which is the only case where the script
        // extension is added.
        if (fileExt == null) {
            OperatingSystemFamily os = hostContainer.getHost().getOs();
            osSpecificFile += os.getScriptExtension();
        }
        return osSpecificFile;
    }

    @Override
    protected ArtifactUploader createArtifactUploader() {
        return new WorkingFolderUploader(getCtx());
    }

    private class WorkingFolderUploader implements ArtifactUploader {

        /**
         * Cache key that compares artifacts by reference instead of using equals() on {@link Artifact}.
         */
        private class ArtifactCacheKey {

            Artifact artifact;

            public ArtifactCacheKey(Artifact artifact) {
                this.artifact = artifact;
            }

            @Override
            public int hashCode() {
                // A constant hash sends every key comparison to equals. Two keys match only when
                // they wrap the same Artifact instance, whatever Artifact.equals would say.
                return 1;
            }

            @Override
            public boolean equals(Object obj) {
                return (obj instanceof ArtifactCacheKey) && (((ArtifactCacheKey) obj).artifact == this.artifact);
            }
        }

        private Map<ArtifactCacheKey, String> uploadedFiles = Maps.newHashMap();

        private ExecutionContext ctx;

        public WorkingFolderUploader(ExecutionContext ctx) {
            this.ctx = ctx;
        }

        public String lookup(Artifact artifact) {
            return uploadedFiles.get(new ArtifactCacheKey(artifact));
        }

        @Override
        public String upload(Artifact artifact) {

            ArtifactCacheKey artifactKey = new ArtifactCacheKey(artifact);

            // The cache lives in this uploader instance, so each artifact instance is uploaded at
            // most once per uploader. Repeated template references reuse the recorded path.
            if (uploadedFiles.containsKey(artifactKey)) {
                return uploadedFiles.get(artifactKey);
            }

            logger.trace("Requesting upload of artifact [{}]", artifact);
            logger.trace("Derived artifact = [{}]", derivedArtifact);

            String path;
            // The staged copy is used only when the requested artifact is the very same
            // derivedArtifact instance and staging was requested. It is copied into the working
            // directory under its own name.
            if (derivedArtifact != null && stagedDerivedArtifact != null && artifact == derivedArtifact) {
                logger.debug("Retrieving result of staging for artifact [{}]", derivedArtifact);
                OverthereFile uploadedDerivedArtifact = stagedDerivedArtifact.get(getRemoteConnection(), ctx);
                OverthereFile dir = getRemoteWorkingDirectory();
                String fileType = getFileType(uploadedDerivedArtifact);
                ctx.logOutput("Copying " + fileType + " " + uploadedDerivedArtifact.getName() + " to working directory.");
                uploadedDerivedArtifact.copyTo(dir.getFile(uploadedDerivedArtifact.getName()));
                path = dir.getFile(uploadedDerivedArtifact.getName()).getPath();
            } else {
                // Each upload gets a unique folder named after the artifact, so artifacts with the
                // same name do not overwrite each other. An existing file there is not uploaded
                // again.
                OverthereFile dir = OverthereUtils.getUniqueFolder(getRemoteWorkingDirectory(), artifact.getName());
                OverthereFile uploadedFile = dir.getFile(artifact.getName());
                if (!uploadedFile.exists()) {
                    OverthereFile artifactFile = artifact.getFile();
                    String fileType = getFileType(artifactFile);
                    ctx.logOutput("Uploading " + fileType + " " + artifact.getName() + " to working directory.");
                    artifactFile.copyTo(uploadedFile);
                } else {
                    logger.warn("Not uploading file " + artifact.getName() + " to working directory again because it has already been uploaded.");
                }
                path = uploadedFile.getPath();
            }

            // The path from either branch is cached, so lookup and later upload calls return it
            // without touching the host.
            uploadedFiles.put(artifactKey, path);
            return path;
        }

        private String getFileType(OverthereFile file) {
            return file.isDirectory() ? "directory" : "file";
        }
    }

    /**
     * Generated scripts are dumped to this separate logger category, and only at trace level.
     */
    private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.generic.scripts");
}
