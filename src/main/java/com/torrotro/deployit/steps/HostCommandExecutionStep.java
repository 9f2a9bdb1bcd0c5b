/*
 * Runs one command on a host through a HostSession and reports success when its exit code equals
 * the expected result. Before running, execute uploads every registered resource to a temporary
 * file on that host and maps the resource's key to that remote path. replaceVariablesInCommand
 * then resolves each command argument against that map, so arguments can refer to uploaded files
 * by key. Resource specs are "protocol:rest" strings: text specs are converted for the host
 * operating system, literal specs upload their own text, zip specs are refused, and others go
 * through Spring's resource loader. The session is closed after each execution, whether it returns
 * or throws.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class HostCommandExecutionStep extends HostSessionStep {

    private static final String CLASSPATH_RESOURCE_PROTOCOL = "classpath";
    private static final String FILE_RESOURCE_PROTOCOL = "file";
    private static final String LITERAL_RESOURCE_PROTOCOL = "literal";
    private static final String TEXT_RESOURCE_PROTOCOL = "text";
    private static final String ZIP_RESOURCE_PROTOCOL = "zip";

    /**
     * Each prefix starts a resource spec; e.g. TEXT_RESOURCE_PREFIX + "file:run.sh" gives
     * "text:file:run.sh", a text spec wrapping a file spec.
     */
    public static final String CLASSPATH_RESOURCE_PREFIX = CLASSPATH_RESOURCE_PROTOCOL + ":";
    public static final String FILE_RESOURCE_PREFIX = FILE_RESOURCE_PROTOCOL + ":";
    public static final String LITERAL_RESOURCE_PREFIX = LITERAL_RESOURCE_PROTOCOL + ":";
    public static final String TEXT_RESOURCE_PREFIX = TEXT_RESOURCE_PROTOCOL + ":";
    public static final String ZIP_RESOURCE_PREFIX = ZIP_RESOURCE_PROTOCOL + ":";

    public static final String EXECUTING_HOST_COMMAND_DESCRIPTION_PREFIX = "";
    private static final Host LOCALHOST = Host.getLocalHost();
    /**
     * Arguments as given; entries may hold template references that are resolved only at execute
     * time, after the uploads have produced the variable values.
     */
    private String[] command;
    private int expectedResult;
    /**
     * Input-to-response pairs handed unchanged to HostSession.execute; adding the same input twice
     * keeps the later response.
     */
    private Map<String, String> inputResponse;
    /**
     * Variable key to resource spec; uploads follow HashMap iteration order, and re-adding a key
     * replaces its spec.
     */
    private Map<String, String> resourcesToUpload;

    /**
     * Passes no indices, so no argument is masked in the debug log.
     */
    public HostCommandExecutionStep(Host host, String description, int expectedResult, String... command) {
        this(host, description, expectedResult, new int[0], command);
    }

    /**
     * Runs on the local host and treats exit code 0 as success.
     */
    public HostCommandExecutionStep(String description, int[] nondisclosableArgIndices, String... command) {
        this(LOCALHOST, description, 0, nondisclosableArgIndices, command);
    }

    public HostCommandExecutionStep(Host host, String description, int expectedResult, int[] nondisclosableArgIndices, String... command) {
        super(host);
        this.command = command;
        this.expectedResult = expectedResult;

        this.inputResponse = new HashMap<String, String>();
        this.resourcesToUpload = new HashMap<String, String>();

        setDescription(description);

        if (logger.isDebugEnabled()) {
            printDebugCreationMessage(host, nondisclosableArgIndices, command);
        }
    }

    /**
     * Logs the command with each listed argument replaced by asterisks of the same length, or four
     * asterisks when the argument is null; e.g. masking index 1 of {"login", "secret"} logs "login
     * ******".
     */
    private static void printDebugCreationMessage(Host host, int[] nondisclosableArgIndices, String[] command) {
        if (nondisclosableArgIndices == null) throw new IllegalArgumentException("'nondisclosableArgIndices' may not be null");

        // Masks a copy so the array that is actually executed keeps the real values.
        String[] commandCopy = command.clone();
        for (int i = 0; i < nondisclosableArgIndices.length; i++) {
            assert nondisclosableArgIndices[i] >= 0 && nondisclosableArgIndices[i] < command.length : new Object[]{nondisclosableArgIndices, command};

            if (commandCopy[nondisclosableArgIndices[i]] != null) {
                commandCopy[nondisclosableArgIndices[i]] = StringUtils.repeat("*", commandCopy[nondisclosableArgIndices[i]].length());
            } else {
                commandCopy[nondisclosableArgIndices[i]] = "****";
            }
        }
        logger.debug("Created HostCommandExecutionStep for host " + host.getLabel() + ":" + StringUtils.join(commandCopy, " "));
    }

    public void setExpectedResult(int expectedResult) {
        this.expectedResult = expectedResult;
    }

    public void addInputResponse(String input, String response) {
    	inputResponse.put(input, response);
    }

    public void addResourceToUpload(String key, String resourceSpec) {
        resourcesToUpload.put(key, resourceSpec);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession hostSession = getHostSession();
        try {
            // A fresh map per run, so remote paths from an earlier execution never carry over into
            // this one's command.
            Map<String,String> commandVariables = new HashMap<String,String>();
            uploadResources(hostSession, commandVariables);
            int result = executeCommand(hostSession, commandVariables, ctx);
            // Any exit code other than expectedResult yields false; upload failures propagate as
            // exceptions rather than as false.
            return result == expectedResult;

        } finally {
            hostSession.close();
        }
    }

    private void uploadResources(HostSession s, Map<String,String> commandVariables) {
        for (Map.Entry<String,String> each: resourcesToUpload.entrySet()) {
            String key = each.getKey();
            String resourceSpec = each.getValue();
            // The remote path of the uploaded file becomes the value of the key's template
            // variable.
            HostFile hostFile = uploadResource(s, key, resourceSpec);
            commandVariables.put(key, hostFile.getPath());
        }
    }

    private HostFile uploadResource(HostSession s, String key, String resourceSpec) {
        Pair<String,String> parsedResourceSpec = parseResourceSpec(resourceSpec);
        String protocol = parsedResourceSpec.getFirst();
        // Dispatches on the part before the first colon; e.g. "text:classpath:a.sh" is a text
        // upload, while "classpath:a.sh" or "literal:echo hi" takes the simple path.
        if (protocol.equals(TEXT_RESOURCE_PROTOCOL)) {
            return uploadTextResource(s, resourceSpec);
        } else if (protocol.equals(ZIP_RESOURCE_PROTOCOL)) {
            throw new RuntimeException("can't handle zips in this step");
        } else {
            return uploadSimpleResource(s, resourceSpec);
        }
    }

    private HostFile uploadSimpleResource(HostSession s, String resourceSpec) {
        Resource resource = getResource(resourceSpec);
        // The temporary file is named after the resource, or "unnamed" when asking for the
        // filename throws IllegalStateException.
        HostFile hostFile = s.getTempFile(getResourceName(resource));
        try {
            // getFile throws IOException for resources with no file system file, such as literal
            // bytes or classpath entries inside a jar; those are streamed instead.
            File resourceFile = resource.getFile();
            uploadFileResource(hostFile, resourceFile, resourceSpec);
        } catch (IOException exc) {
            uploadNonFileResource(hostFile, resource, resourceSpec);
        }
        return hostFile;
    }

    private void uploadFileResource(HostFile hostFile, File localFile, String resourceSpec) {
        // A directory resource is copied with HostFileUtils.copyDirectory rather than put as a
        // single file.
        if (localFile.isDirectory()) {
            uploadDirectory(hostFile, localFile, resourceSpec);
        } else {
            uploadRegularFile(hostFile, localFile, resourceSpec);
        }
    }

    private void uploadDirectory(HostFile hostFile, File localDir, String resourceSpec) {
        // copyDirectory works between HostFiles, so the local directory is opened through a
        // separate local-host session, which is closed even if the copy fails.
        HostSession localSession = HostSessionFactory.getHostSession(Host.getLocalHost());
        try {
            HostFileUtils.copyDirectory(localSession.getFile(localDir.getPath()), hostFile);
        } finally {
            localSession.close();
        }
    }

    private void uploadRegularFile(HostFile hostFile, File localFile, String resourceSpec) {
        hostFile.put(localFile);
    }

    private void uploadNonFileResource(HostFile hostFile, Resource resource, String resourceSpec) {
        try {
            InputStream resourceIn = resource.getInputStream();
            try {
                // The whole resource is read into memory first because put takes the byte length
                // along with the stream.
                byte[] resourceBytes = IOUtils.toByteArray(resourceIn);
                hostFile.put(new ByteArrayInputStream(resourceBytes), resourceBytes.length);
            } finally {
                resourceIn.close();
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot upload non-file resource " + resourceSpec, exc);
        }
    }

    private HostFile uploadTextResource(HostSession s, String resourceSpec) {
        try {
            // Strips the "text:" prefix; the remainder is itself a spec, e.g.
            // "text:file:conf/app.properties" loads "file:conf/app.properties".
            Pair<String,String> parsedResource = parseResourceSpec(resourceSpec);
            assert parsedResource.getFirst().equals(TEXT_RESOURCE_PROTOCOL);
            String textResourceSpec = parsedResource.getSecond();

            Resource textResource = getResource(textResourceSpec);
            // The text is read as UTF-8, matching the UTF-8 that the upload below writes.
            InputStream textIn = textResource.getInputStream();
            String unconvertedText;
            try {
                unconvertedText = IOUtils.toString(textIn, "UTF-8");
            } finally {
                textIn.close();
            }
            // The host operating system's convertText rewrites the decoded text before upload, so
            // the remote file can differ from the source bytes wherever conversion applies.
            String convertedText = s.getHostOperatingSystem().convertText(unconvertedText);

            byte[] convertedBytes = convertedText.getBytes("UTF-8");
            // Named after the inner resource, not after the text spec.
            HostFile hostFile = s.getTempFile(getResourceName(textResource));
            hostFile.put(new ByteArrayInputStream(convertedBytes), convertedBytes.length);
            return hostFile;
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot upload text resource " + resourceSpec, exc);
        }
    }

    private Resource getResource(String resourceSpec) {
        Pair<String,String> parsedResourceSpec = parseResourceSpec(resourceSpec);
        String protocol = parsedResourceSpec.getFirst();
        String path = parsedResourceSpec.getSecond();
        // A literal spec's content is the text after "literal:" itself, e.g. "literal:hello"
        // becomes a 5-byte resource; the platform default encoding is used only if UTF-8 is
        // reported unsupported.
        if (protocol.equals(LITERAL_RESOURCE_PROTOCOL)) {
            try {
                return new ByteArrayResource(path.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exc) {
                return new ByteArrayResource(path.getBytes());
            }
        } else {
            // Any other spec, prefix included, goes to Spring's FileSystemResourceLoader, which
            // handles "classpath:" and URL forms such as "file:" and treats other strings as file
            // system paths.
            ResourceLoader loader = new FileSystemResourceLoader();
            return loader.getResource(resourceSpec);
        }
    }

    private String getResourceName(Resource resource) {
        try {
            return resource.getFilename();
        } catch (IllegalStateException exc) {
            return "unnamed";
        }
    }

    private Pair<String,String> parseResourceSpec(String resourceSpec) {
        int separatorIndex = resourceSpec.indexOf(':');
        // Requires a colon with at least one character on each side; ":x", "x:" and "x" are
        // rejected, while "a:b:c" splits at the first colon into ("a", "b:c").
        if (separatorIndex == -1 || separatorIndex == 0 ||  separatorIndex >= resourceSpec.length()-1) {
            throw new IllegalArgumentException("Invalid resource URL " + resourceSpec);
        }
        return new Pair<String,String>(resourceSpec.substring(0, separatorIndex), resourceSpec.substring(separatorIndex+1));
    }

    private int executeCommand(HostSession s, Map<String,String> commandVariables, StepExecutionContext ctx) {
        CommandExecutionCallbackHandler handler = new StepExecutionContextCallbackHandler(ctx);
        // Variables are resolved only after all uploads, because their values are the remote paths
        // those uploads produced.
        String[] commandToRun = replaceVariablesInCommand(command, commandVariables);

        return s.execute(handler, inputResponse, commandToRun);
    }

    private String[] replaceVariablesInCommand(String[] commandIn, Map<String,String> commandVariables) {
        TemplateResolver resolver = new TemplateResolver(commandVariables);
        String[] commandOut = new String[commandIn.length];
        for (int i = 0; i < commandIn.length; i++) {
            // Each argument is resolved separately against the key-to-remote-path map; a new array
            // is returned so the stored command stays unresolved for later runs.
            commandOut[i] = resolver.resolveStrict(commandIn[i]);
        }
        return commandOut;
    }

    /**
     * Static fields are initialized before any constructor runs, so this logger is ready for the
     * constructor's debug check even though it is declared last.
     */
    private static Logger logger = LoggerFactory.getLogger(HostCommandExecutionStep.class);

}
