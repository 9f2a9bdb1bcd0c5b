package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereFile;

import java.util.Map;

/**
 * Container that is able to execute python steps.
 */
public interface PythonManagingContainer extends Container {

    /**
     * These names are written into generated Python as function calls. The daemon script calls
     * CONNECT_FROM_DAEMON() before its body and DISCONNECT_FROM_DAEMON() after it.
     * RUN_SCRIPT_FROM_DAEMON(path) is sent once per script, so renaming one breaks the calls.
     */
    public static final String CONNECT_FROM_STAND_ALONE_SCRIPT = "connectFromStandAloneScript";
    public static final String DISCONNECT_FROM_STAND_ALONE_SCRIPT = "disconnectFromStandAloneScript";
    public static final String CONNECT_FROM_DAEMON = "connectFromDaemon";
    public static final String RUN_SCRIPT_FROM_DAEMON = "runScriptFromDaemon";
    public static final String DISCONNECT_FROM_DAEMON = "disconnectFromDaemon";

    /**
     * Returns Host where those scripts will be executed
     */
    Host getHost();

    /**
     * Returns path for the script runtime.
     */
    String getRuntimePath();

    /**
     * @return true if daemon will be used, else false
     */
    boolean runWithDaemon();

    /**
     * Returns full command to run script.
     *
     * @param fileToRun script which will be executed.
     * @return full command to run script.
     */
    CmdLine getScriptCommandLine(OverthereFile fileToRun);

    /**
     * Returns map of prompt text to response strings for interactive prompts.
     * When a daemon encounters a line matching a key in this map, it will automatically
     * respond with the corresponding value.
     * <p>
     * Default implementation returns null (no automatic responses).
     * </p>
     *
     * @return map of prompt text to response, or null to disable auto-response
     */
    default Map<String, String> getInteractivePromptResponses() {
        // With null the daemon answers no prompts. An empty map is kept as given but never matches
        // a line.
        return null;
    }

    /**
     * Creates a new daemon for this container.
     * The default implementation creates a daemon with interactive prompt responses
     * if configured via {@link #getInteractivePromptResponses()}.
     *
     * @return new PythonDaemon instance
     */
    default PythonDaemon createDaemon() {
        Map<String, String> promptResponses = getInteractivePromptResponses();
        // Null selects the one-argument constructor. Otherwise the map is passed on as given and
        // looked up with trimmed output lines.
        return promptResponses == null ? new PythonDaemon(this) : new PythonDaemon(this, promptResponses);
    }
}
