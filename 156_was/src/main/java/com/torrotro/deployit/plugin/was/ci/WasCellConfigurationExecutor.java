package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.StepExecutionContextListener;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecution;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.utils.RegexUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

/**
 * Builds wsadmin command paths for one cell and runs Jython scripts through wsadmin. Scripts go
 * either to a long-lived daemon cached per step execution context or to one wsadmin process each.
 */
public class WasCellConfigurationExecutor {
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_SCRIPT =
            "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path.py";

    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT =
            "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type.py";

    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT_NAMES_ONLY =
            "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type-names-only.py";

    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_NAME_SCRIPT =
            "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-name.py";

    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_AND_NAME_SCRIPT =
            "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type-and-name.py";

    public static final String GET_CELL_PROPERTIES_PATH_SCRIPT =
            "com/torrotro/deployit/plugin/was/step/get-cell-properties.py";

    public static final String DISABLE_DAEMON = "com.torrotro.deployit.plugin.was.disableDaemon";

    private static final String DAEMON_STARTED = "DEPLOYIT-DAEMON-STARTED";
    private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-VALUE: ";
    private static final String DAEMON_END_OF_COMMAND_MARKER = "DEPLOYIT-DAEMON-END-OF-COMMAND";

    private WasCell cell;

    private static final String CONFIG_DIR_NAME = "config";

    private static final String PLUGIN_FILENAME = "plugin-cfg.xml";

    public WasCellConfigurationExecutor(WasCell cell) {
        this.cell = cell;
    }

    public Host getCellHost() {
        return cell.getCellHost();
    }

    /**
     * Example: wasHome /opt/was with separator "/" gives /opt/was/config.
     */
    public String getConfigDirPath() {
        String fileSep = getCellHost().getOperatingSystemFamily().getFileSeparator();
        return cell.getWasHome() + fileSep + CONFIG_DIR_NAME;
    }

    public String getWsadminPath() {
        return getCommandPath("wsadmin");
    }

    public String getVersionInfoPath() {
        return getCommandPath("versionInfo");
    }

    public String getStartServerPath() {
        return getCommandPath("startServer");
    }

    public String getStopServerPath() {
        return getCommandPath("stopServer");
    }

    public String getServerStatusPath() {
        return getCommandPath("serverStatus");
    }

    /**
     * Example: wasHome /opt/was, command wsadmin and script extension .sh give
     * /opt/was/bin/wsadmin.sh.
     */
    private String getCommandPath(String command) {
        String fileSep = getCellHost().getOperatingSystemFamily().getFileSeparator();
        return cell.getWasHome() + fileSep + "bin" + fileSep + command
                + getCellHost().getOperatingSystemFamily().getScriptExtension();
    }

    /**
     * Resolves to wasHome/config/cells/plugin-cfg.xml, using the cell host's separator throughout.
     */
    public String getPluginFilePath() {
        String fileSep = getCellHost().getOperatingSystemFamily().getFileSeparator();
        return getConfigDirPath() + fileSep + "cells" + fileSep + PLUGIN_FILENAME;
    }

    public HostSession connectToAdminHost() {
        return getCellHost().getHostSession();
    }

    /**
     * The daemon is used unless the DISABLE_DAEMON system property is set; any value, even an
     * empty one, switches to direct execution. Returns the script's exit code.
     */
    public int executeWsadminJythonScript(final StepExecutionContext ctx, final HostSession cellHostSession, final String scriptPath, final String... args) {
        HostFile invokingPyFile = createInvokingPyFile(cellHostSession, scriptPath, args);

        String disableDaemon = System.getProperty(DISABLE_DAEMON);
        if (disableDaemon == null) {
            return executeWsadminJythonScriptWithDaemon(ctx, cellHostSession, invokingPyFile);
        } else {
            return executeWsadminJythonScriptDirectly(new StepExecutionContextCallbackHandler(ctx), cellHostSession, invokingPyFile);
        }
    }

    /**
     * Writes a wrapper script that sets sys.argv and then execfile's the real script, with \r\n
     * line endings.
     */
    private HostFile createInvokingPyFile(final HostSession cellHostSession, final String scriptPath, final String... args) {
        StringBuffer invokingPyContents = new StringBuffer();
        // sys.argv holds only the given args, so the called script reads its first argument at
        // index 0, not 1.
        invokingPyContents.append("import sys;\r\nsys.argv=[");
        boolean first = true;
        for (String arg : args) {
            if (!first) {
                invokingPyContents.append(",");
            } else {
                first = false;
            }
            // escape the argument so it stays a single Python string literal
            String escapedArg = arg == null ? null : arg.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped; swapping the order would double
            // the backslash just added before each quote. Example: a'b becomes 'a\'b'.
            invokingPyContents.append("'").append(escapedArg).append("'");
        }
        invokingPyContents.append("];\r\nexecfile('").append(scriptPath).append("')\r\n");

        // The temp file is named after the script's base name with the suffix -invoker.py.
        HostFile invokingPyFile = cellHostSession.getTempFile(FilenameUtils.getBaseName(scriptPath), "-invoker.py");
        HostFileUtils.putStringToHostFile(invokingPyContents.toString(), invokingPyFile);
        return invokingPyFile;
    }

    /**
     * Sends one execfile line to the daemon's stdin, then reads stdout until the end-of-command
     * marker. Exit-code marker lines set the result, and other lines go to ctx. Stderr is drained
     * on its own thread while stdout is read.
     */
    public int executeWsadminJythonScriptWithDaemon(final StepExecutionContext ctx, final HostSession cellHostSession, final HostFile invokingPyFile) {
        try {
            CommandExecution wsadminExecution = getWsadminDaemonCommandExecution(ctx);
            // Null only when the process could not be started; the script then runs once through a
            // fresh wsadmin instead.
            if (wsadminExecution == null) {
                logger.warn("Cannot create wsadmin daemon session, executing script directly");
                return executeWsadminJythonScriptDirectly(new StepExecutionContextCallbackHandler(ctx), cellHostSession, invokingPyFile);
            }

            String daemonLine = "execfile('" + invokingPyFile.getPath() + "')\r\n";

            OutputStream stdin = wsadminExecution.getStdin();
            // Encoded with the platform default charset.
            stdin.write(daemonLine.getBytes());
            stdin.flush();
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(wsadminExecution.getStdout()));
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(wsadminExecution.getStderr()));
            // One stderr printer per daemon logs to the context of the latest command; it ends when
            // the daemon's stderr reaches end of stream.
            String stderrKey = "CELL_SESSION_STDERR_" + cell;
            @SuppressWarnings("unchecked")
            AtomicReference<StepExecutionContext> stderrCtx = (AtomicReference<StepExecutionContext>) ctx.getAttribute(stderrKey);
            boolean startPrinter = stderrCtx == null;
            if (startPrinter) {
                stderrCtx = new AtomicReference<StepExecutionContext>();
                ctx.setAttribute(stderrKey, stderrCtx);
            }
            stderrCtx.set(ctx);
            final AtomicReference<StepExecutionContext> currentCtx = stderrCtx;
            Thread stderrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ends on end of stream or InterruptedIOException. The interrupt flag is
                        // checked only between lines.
                        while (!Thread.interrupted()) {
                            String stderrLine = stderr.readLine();
                            if (stderrLine == null) {
                                return;
                            }
                            currentCtx.get().logError(stderrLine);
                        }
                    } catch (InterruptedIOException ie) {
                        //Interrupted
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }
                }

            }, "stderr printer for wsadmin daemon running on " + this);
            if (startPrinter) {
                stderrThread.start();
            }
            try {
                // Stays 0 when no marker arrives or its value does not parse; the last parsable
                // marker wins. Example: "DEPLOYIT-DAEMON-EXIT-VALUE: 3" gives 3.
                int exitCode = 0;
                String stdoutLine;
                while ((stdoutLine = stdout.readLine()) != null) {
                    if (stdoutLine.startsWith(DAEMON_EXIT_CODE_MARKER)) {
                        try {
                            exitCode = Integer.parseInt(stdoutLine.substring(DAEMON_EXIT_CODE_MARKER.length()));
                        } catch (NumberFormatException exc) {
                            //Nothing to do
                        }
                        // Marker lines are never passed to ctx.
                        continue;
                    }
                    if (stdoutLine.equals(DAEMON_END_OF_COMMAND_MARKER)) {
                        return exitCode;
                    }
                    ctx.logOutput(stdoutLine);
                }
                // Reaching end of stdout before the end-of-command marker means the daemon's
                // output stream closed.
                throw new RuntimeIOException("Cannot execute script " + invokingPyFile.getPath() + " on " + getCellHost() + ": lost connection to the wsadmin daemon");
            } finally {
                // The stderr printer and the daemon keep running for the next script in the same
                // context.
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot execute script " + invokingPyFile.getPath() + " on " + getCellHost(), exc);
        }
    }

    /**
     * Keeps one daemon per cell per context under the key "CELL_SESSION_" plus the cell's string
     * form. On first use it uploads daemon.py, starts wsadmin on it and echoes output until a line
     * starts with DAEMON_STARTED.
     */
    private CommandExecution getWsadminDaemonCommandExecution(StepExecutionContext context) {
        String key = "CELL_SESSION_" + cell;
        WsadminDaemonExecution wrappedExecution = (WsadminDaemonExecution) context.getAttribute(key);
        if (wrappedExecution == null) {
            HostSession daemonSession = connectToAdminHost();

            HostFile uploadedDaemon = daemonSession.copyToTemporaryFile(new ClassPathResource("com/torrotro/deployit/plugin/was/step/daemon.py"));
            String[] cmdArray = buildWsadminCommandLine(uploadedDaemon);
            CommandExecution daemonExecution = daemonSession.startExecute(cmdArray);
            // No process was started, so the session opened above is closed before returning null.
            if (daemonExecution == null) {
                //Cannot create a session
                daemonSession.close();
                return null;
            }
            BufferedReader stdout = new BufferedReader(new InputStreamReader(daemonExecution.getStdout()));
            boolean started = false;
            try {
                String stdoutLine;
                while (true) {
                    stdoutLine = stdout.readLine();
                    if (stdoutLine == null) {
                        // Output ending before the started marker means the daemon never came up;
                        // nothing is cached in that case.
                        throw new RuntimeIOException("Cannot start wsadmin daemon: lost connection to the wsadmin daemon");
                    }
                    context.logOutput(stdoutLine);
                    if (stdoutLine.startsWith(DAEMON_STARTED)) {
                        break;
                    }
                }
                started = true;
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot start wsadmin daemon", exc);
            } finally {
                if (!started) {
                    try {
                        daemonExecution.getStdin().close();
                    } catch (IOException ignored) {
                        //Nothing to do
                    } finally {
                        daemonSession.close();
                    }
                }
            }
            wrappedExecution = new WsadminDaemonExecution(daemonSession, daemonExecution);
            context.setAttribute(key, wrappedExecution);
        }
        return wrappedExecution.getCommandExecution();
    }

    /**
     * Owns the daemon's host session and process, and stops both in contextDestroyed.
     */
    public static final class WsadminDaemonExecution implements StepExecutionContextListener {
        private HostSession session;
        private CommandExecution execution;

        public WsadminDaemonExecution(HostSession session, CommandExecution execution) {
            this.session = session;
            this.execution = execution;
        }

        public CommandExecution getCommandExecution() {
            return execution;
        }

        @Override
        public void contextDestroyed() {
            OutputStream stdin = execution.getStdin();
            try {
                // QUIT asks the daemon to exit; waitFor then blocks until the process ends.
                stdin.write("QUIT\r\n".getBytes());
                stdin.flush();
                execution.waitFor();
            } catch (IOException exc) {
                logger.error("Error stopping wsadmin daemon", exc);
            } catch (RuntimeException exc) {
                logger.error("Error stopping wsadmin daemon", exc);
            }
            // Runs after both catch blocks, so the session is closed even when writing QUIT or
            // waiting fails.
            session.close();
        }
    }

    /**
     * Starts a separate wsadmin process for this one file and returns its exit code.
     */
    public int executeWsadminJythonScriptDirectly(CommandExecutionCallbackHandler handler, final HostSession cellHostSession, final HostFile invokingPyFile) {
        String[] cmdArray = buildWsadminCommandLine(invokingPyFile);
        return cellHostSession.execute(handler, cmdArray);
    }

    /**
     * Argument order: wsadmin path, optional -user and -password, optional -port, -lang jython,
     * then -f with the file.
     */
    private String[] buildWsadminCommandLine(HostFile pyFile) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(getWsadminPath());

        if (StringUtils.isNotBlank(cell.getUsername())) {
            cmd.add("-user");
            cmd.add(cell.getUsername());

            // password is relevant only if user is specified
            if (!StringUtils.isEmpty(cell.getPassword())) {
                cmd.add("-password");
                cmd.add(cell.getPassword());
            }
        }

        // A port of 0 leaves out -port entirely.
        if (cell.getPort() != 0) {
            cmd.add("-port");
            cmd.add(Integer.toString(cell.getPort()));
        }

        cmd.add("-lang");
        cmd.add("jython");

        cmd.add("-f");
        cmd.add(pyFile.getPath());

        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * return a mapping of all the current cell properties
     *
     * @param ctx of the step execution
     * @return a Map with key-value pairs of the current cell properties. ".get("server_1")" will
     *         return the server name.
     */
    public Map<String, String> getCellPropertiesInfo(StepExecutionContext ctx) {
        return this.getObjectInfo(ctx, null, null, null, false);
    }

    /**
     * return a mapping of all the attributes of a single cell object (node, server, cluster, ...)
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the desired attribute, for example serverName=MyAppServer
     * @return a Map with key-value pairs of the desired object
     */
    public Map<String, String> getObjectInfo(StepExecutionContext ctx, String objectContainmentPath) {
        return this.getObjectInfo(ctx, objectContainmentPath, null, null, false);
    }

    /**
     * return a list with the attributes of all the child objects of the same type of a given parent object (cluster).
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the parent object, for example clusterName=MyWebCluster
     * @param subLevelType          is the type of the children objects, for example server
     * @return a Map with key-value pairs of the children objects.
     */
    public Map<String, String> getObjectInfoWithSubLevelByType(StepExecutionContext ctx, String objectContainmentPath, String subLevelType) {
        return this.getObjectInfo(ctx, objectContainmentPath, subLevelType, null, false);
    }

    /**
     * return a list with the names of all the child objects of the same type of a given parent object (node).
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the parent object, for example nodeName=MyCell01
     * @param subLevelType          is the type of the children objects, for example server
     * @return the names of the children objects.
     */
    public Collection<String> getObjectInfoWithSubLevelByTypeNamesOnly(StepExecutionContext ctx, String objectContainmentPath, String subLevelType) {
        // Null when the script fails; otherwise only the map's values are returned and its keys
        // are dropped.
        Map<String, String> map = this.getObjectInfo(ctx, objectContainmentPath, subLevelType, null, true);
        if (map == null) {
            return null;
        } else {
            return map.values();
        }
    }

    /**
     * return a mapping of all the attributes of a single cell object specified by parent and child name
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the desired attribute, for example serverName=MyAppServer
     * @return a Map with key-value pairs of the desired object
     */
    public Map<String, String> getObjectInfoWithSubLevelByName(StepExecutionContext ctx, String objectContainmentPath, String subLevelName) {
        return this.getObjectInfo(ctx, objectContainmentPath, null, subLevelName, false);
    }

    /**
     * return a mapping of all the attributes of a single cell object specified by parent and child name
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the desired attribute, for example serverName=MyAppServer
     * @return a Map with key-value pairs of the desired object
     */
    public Map<String, String> getObjectInfoWithSubLevelByTypeAndName(StepExecutionContext ctx, String objectContainmentPath, String subLevelType, String subLevelName) {
        return this.getObjectInfo(ctx, objectContainmentPath, subLevelType, subLevelName, false);
    }


    /**
     * return a mapping of all the current cell properties
     *
     * @param ctx                   of the step execution
     * @param objectContainmentPath is a path to the desired attribute, for example serverName=MyAppServer
     * @param subLevelType          is a type of object (server) if you want a list with the attributes of all the child objects of the same type of a given parent object (cluster).
     * @param namesOnly             when true and subLevelType is provided, return all the names of the child objects in values, otherwise return all the objects info lumped together
     * @return a Map with key-value pairs of the required objects.
     */
    @SuppressWarnings("boxing")
    private Map<String, String> getObjectInfo(final StepExecutionContext ctx, String objectContainmentPath, final String subLevelType, final String subLevelName, final boolean namesOnly) {
        // Every output line still reaches ctx and is also parsed into mapped, where a later line
        // with the same key replaces an earlier one.
        final Map<String, String> mapped = new HashMap<String, String>();
        StepExecutionContext capturingPassthruContext = new StepExecutionContext() {
            int nodes = 0;
            int clusters = 0;
            int servers = 0;

            public void logOutput(String line) {
                ctx.logOutput(line);
                int offset = 0;
                // "[key value]" lines become attributes. Example: [name "MyServer"] gives
                // name=MyServer, [port 80] gives port=80, and [ports []] gives ports="". Greedy
                // matching takes the text from the first quote to the last one.
                String[] args = RegexUtils.regexMatch(line, "\\[(\\w+)\\ (.*)\\]");
                if (args != null) {
                    String betweenQuotes[] = RegexUtils.regexMatch(args[1], "\"(.*)\"");
                    if (betweenQuotes != null) {
                        mapped.put(args[0], betweenQuotes[0]);
                    } else if (!args[1].equals("[]")) {
                        mapped.put(args[0], args[1]);
                    } else {
                        mapped.put(args[0], "");
                    }
                } else if (line.indexOf("|node.xml#") != -1) {
                    nodes++;
                    if (line.startsWith("\"") && line.endsWith("\"")) {
                        offset = 1;
                    }
                    // Example: "srv1(cells/c/nodes/n/servers/srv1|server.xml#Server_1)" stores
                    // srv1. A line without '(' gives indexOf -1, and substring then throws.
                    mapped.put("node_" + nodes, line.substring(offset, line.indexOf('(')));
                } else if (line.indexOf("|server.xml#") != -1) {
                    servers++;
                    if (line.startsWith("\"") && line.endsWith("\"")) {
                        offset = 1;
                    }
                    mapped.put("server_" + servers, line.substring(offset, line.indexOf('(')));
                } else if (line.indexOf("|cluster.xml#") != -1) {
                    if (line.startsWith("\"") && line.endsWith("\"")) {
                        offset = 1;
                    }
                    clusters++;
                    mapped.put("cluster_" + clusters, line.substring(offset, line.indexOf('(')));
                }
            }

            public void logError(String line) {
                ctx.logError(line);
            }

            public void logError(String error, Throwable t) {
                ctx.logError(error, t);
            }

            public Object getAttribute(String name) {
                return ctx.getAttribute(name);
            }

            public void setAttribute(String name, Object object) {
                ctx.setAttribute(name, object);
            }
        };
        // The session is closed in the finally block on every path, including when the script
        // fails.
        HostSession cellHostSession = connectToAdminHost();
        try {
            String scriptResourcePath;
            String[] args;
            // With no type and no name, a null path reads the cell properties and otherwise the
            // path alone is used. A name alone adds the name, a type alone picks the names-only or
            // full variant, and type with name passes all three.
            if (subLevelType == null) {
                if (subLevelName == null) {
                    if (objectContainmentPath == null) {
                        scriptResourcePath = GET_CELL_PROPERTIES_PATH_SCRIPT;
                        args = new String[] {};
                    } else {
                        scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_SCRIPT;
                        args = new String[] {objectContainmentPath};
                    }
                } else {
                    scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_NAME_SCRIPT;
                    args = new String[] {objectContainmentPath, subLevelName};
                }
            } else {
                if (subLevelName == null) {
                    if (namesOnly) {
                        scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT_NAMES_ONLY;
                    } else {
                        scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT;
                    }
                    args = new String[] {objectContainmentPath, subLevelType};
                } else {
                    scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_AND_NAME_SCRIPT;
                    args = new String[] {objectContainmentPath, subLevelType, subLevelName};
                }
            }
            String scriptPath = cellHostSession.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();
            int res = executeWsadminJythonScript(capturingPassthruContext, cellHostSession, scriptPath, args);
            // A non-zero exit returns null rather than the partly filled map.
            if (res == 0) {
                return mapped;
            } else {
                return null;
            }
        } finally {
            cellHostSession.close();
        }
    }

    private static Logger logger = Logger.getLogger(WasCellConfigurationExecutor.class);
}
