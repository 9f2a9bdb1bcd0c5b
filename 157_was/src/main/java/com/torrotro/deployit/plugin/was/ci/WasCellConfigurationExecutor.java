/*
 * Derives WebSphere tool and configuration paths from the cell's home directory and the host's
 * operating system family, and runs Jython scripts through wsadmin. executeWsadminJythonScript
 * writes a small invoker file that sets sys.argv and execfiles the target script. Unless the
 * disable-daemon system property is set, it sends that invoker to a long-lived wsadmin daemon
 * stored as a context attribute; otherwise it starts one wsadmin process per script. Daemon stdout
 * is read until an end-of-command marker, and stderr is drained on a separate thread. The
 * getObjectInfo family picks a classpath query script by which arguments are null, uploads and
 * runs it with a context that both forwards and parses the output, and returns the parsed map only
 * when the exit code is 0.
 */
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Holds only the cell, and every path and command line is recomputed from it on each call, so
 * changes to the cell's home, port or credentials apply to the next call.
 */
public class WasCellConfigurationExecutor {
    /**
     * Classpath resources, one per query shape; the five-argument getObjectInfo chooses among all
     * but the by-id script, which getObjectInfoById uses directly.
     */
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path.py";
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type.py";
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT_NAMES_ONLY = "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type-names-only.py";
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_NAME_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-name.py";
    public static final String GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_AND_NAME_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-object-by-containment-path-and-sublevel-type-and-name.py";
    public static final String GET_CELL_PROPERTIES_PATH_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-cell-properties.py";
    public static final String GET_OBJECT_BY_ID_SCRIPT = "com/torrotro/deployit/plugin/was/step/get-object-by-id.py";

    /**
     * System property that disables the use of the wsadmin daemon when it is set to anything other than null.
     */
    public static final String DISABLE_DAEMON = "com.torrotro.deployit.plugin.was.disableDaemon";
    
    /**
     * During daemon startup, stdout lines are logged and skipped until one starts with this text.
     */
    private static final String DAEMON_STARTED = "DEPLOYIT-DAEMON-STARTED";
    /**
     * A stdout line starting with this carries the exit code in its remainder, e.g.
     * "DEPLOYIT-DAEMON-EXIT-VALUE: 3" gives 3; text that is not an integer leaves the previous
     * value in place.
     */
    private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-VALUE: ";
    /**
     * Must equal a whole stdout line; it ends the read loop for one command and releases the exit
     * code.
     */
    private static final String DAEMON_END_OF_COMMAND_MARKER = "DEPLOYIT-DAEMON-END-OF-COMMAND";
    
    private static final String CONFIG_DIR_NAME = "config";
    private static final String PLUGIN_FILENAME = "plugin-cfg.xml";

    private WasCell cell;

    public WasCellConfigurationExecutor(WasCell cell) {
    	this.cell = cell;
    }

    public Host getCellHost() {
    	return cell.getCellHost();
    }

    /**
     * Example: wasHome "/opt/was" on a host whose separator is "/" gives "/opt/was/config".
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
     * Example: wasHome "/opt/was", separator "/" and a script extension of ".sh" make "wsadmin"
     * into "/opt/was/bin/wsadmin.sh".
     */
    private String getCommandPath(String command) {
        String fileSep = getCellHost().getOperatingSystemFamily().getFileSeparator();
        return cell.getWasHome() + fileSep + "bin" + fileSep + command
            + getCellHost().getOperatingSystemFamily().getScriptExtension();
    }

    /**
     * The plugin file sits directly under config/cells, not under a per-cell directory.
     */
    public String getPluginFilePath() {
        String fileSep =  getCellHost().getOperatingSystemFamily().getFileSeparator();
        return getConfigDirPath() + fileSep + "cells" + fileSep + PLUGIN_FILENAME;
    }

    /**
     * Returns whatever session the host hands out; getObjectInfo closes the one it gets in a
     * finally block, and the daemon's session is closed only by WsadminDaemonExecution.
     */
    public HostSession connectToAdminHost() {
    	return getCellHost().getHostSession();
    }

    /**
     * Executes the given scriptPath with the given args.  Before executing the scriptPath, the function sets up the wsadmin variable
     * sys.argv based on the args.  The script can access the value of the first argument as follows:
     *
     * import sys
     * value = sys.argv[0]
     *
     * @param ctx              The context used for logging the output of wsadmin
     * @param cellHostSession  The hostSession in which to execute the wsadmin command
     * @param scriptPath       The path on the cell host of the script to be executed by wsadmin
     * @param args             The arguments that get set to sys.argv which are accessible from the Jython wsadmin script.
     * @return int      The exit code of wsadmin.  0 on success, anything else indicates some sort of failure.
     */
    public int executeWsadminJythonScript(StepExecutionContext ctx, HostSession cellHostSession, String scriptPath, String... args) {
    	// The invoker is written before the mode is chosen, so the daemon and direct paths run the
    	// same file.
    	HostFile invokingPyFile = createInvokingPyFile(cellHostSession, scriptPath, args);

        // Any value, including the empty string, selects direct execution; only an unset property
        // uses the daemon.
        String disableDaemon = System.getProperty(DISABLE_DAEMON);
        if (disableDaemon == null) {
        	return executeWsadminJythonScriptWithDaemon(ctx, cellHostSession, invokingPyFile);
        } else {
            return executeWsadminJythonScriptDirectly(new StepExecutionContextCallbackHandler(ctx), cellHostSession, invokingPyFile);
        }
    }

    /**
     * Example: scriptPath "/tmp/q.py" with args {"a'b"} yields "import sys;", "sys.argv=['a\'b'];"
     * and "execfile('/tmp/q.py')" as CRLF-terminated lines; with no args sys.argv becomes an empty
     * list.
     */
    private HostFile createInvokingPyFile(HostSession cellHostSession, String scriptPath, String... args) {
    	StringBuffer invokingPyContents = new StringBuffer();
        invokingPyContents.append("import sys;\r\nsys.argv=[");
        boolean first = true;
        for (String arg : args) {
            if (!first) {
                invokingPyContents.append(",");
            } else {
                first = false;
            }
            invokingPyContents.append("'");
            // escape the argument so that it stays a single Python string literal
            invokingPyContents.append(arg == null ? arg : arg.replace("\\", "\\\\").replace("'", "\\'"));
            invokingPyContents.append("'");
        }
        invokingPyContents.append("];\r\nexecfile('");
        invokingPyContents.append(scriptPath);
        invokingPyContents.append("')\r\n");
        // The temp name is built from the script's base name plus "-invoker.py", e.g. "q" for
        // "/tmp/q.py"; the session picks the exact path.
        HostFile invokingPyFile = cellHostSession.getTempFile(FilenameUtils.getBaseName(scriptPath), "-invoker.py");
        HostFileUtils.putStringToHostFile(invokingPyContents.toString(), invokingPyFile);
        return invokingPyFile;
    }

    /**
     * Sends one execfile line per command to the shared daemon and reads its stdout until the end
     * marker, leaving the daemon running; with no daemon available it falls back to direct
     * execution.
     */
    public int executeWsadminJythonScriptWithDaemon(StepExecutionContext ctx, HostSession cellHostSession, HostFile invokingPyFile) {
		try {
	        // get the command execution of the daemon
	        CommandExecution wsadminExecution = getWsadminDaemonCommandExecution(ctx);
	        if (wsadminExecution == null) {
	            logger.warn("Cannot create wsadmin daemon session, executing script directly");
                return executeWsadminJythonScriptDirectly(new StepExecutionContextCallbackHandler(ctx), cellHostSession, invokingPyFile);
	        }
            // Each command is one CRLF-terminated line, so the daemon can read commands line by
            // line from stdin.
            String daemonLine = "execfile('" + invokingPyFile.getPath() + "')\r\n";
            OutputStream stdin = wsadminExecution.getStdin();
            stdin.write(daemonLine.getBytes());
            stdin.flush();
	        
            BufferedReader stdout = new BufferedReader(new InputStreamReader(wsadminExecution.getStdout()));

            // forward stderr contents to the context async
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(wsadminExecution.getStderr()));
            // Stderr is drained on its own thread while this thread reads stdout. This way neither
            // stream can fill up and stall the daemon. One forwarder per daemon logs to the context
            // of the latest command; it ends when the daemon's stderr reaches end of stream.
            String stderrKey = "CELL_SESSION_STDERR_" + this.cell;
            // The key includes the cell's string form, so each cell gets its own forwarder; the
            // AtomicReference lets that one running thread log to whichever context issued the
            // latest command.
            @SuppressWarnings("unchecked")
            AtomicReference<StepExecutionContext> stderrCtx = (AtomicReference<StepExecutionContext>) ctx.getAttribute(stderrKey);
            // The first call in a context creates, stores and later starts the forwarder; later
            // calls construct a Thread that is never started and only retarget the reference.
            boolean startForwarder = stderrCtx == null;
            if (startForwarder) {
                stderrCtx = new AtomicReference<StepExecutionContext>();
                ctx.setAttribute(stderrKey, stderrCtx);
            }
            // Retargeted before stdout is read, so stderr produced by this command is logged to
            // ctx.
            stderrCtx.set(ctx);
            final AtomicReference<StepExecutionContext> currentCtx = stderrCtx;
            Thread stderrThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The loop ends at end of stream, on interrupt or on
                        // InterruptedIOException; other IOExceptions are printed and also end it.
                        while (! Thread.interrupted()) {
                            String stderrLine = stderr.readLine();
                            if (stderrLine == null) return;
                            currentCtx.get().logError(stderrLine);
                        }
                    } catch (InterruptedIOException ie) {
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }
                }
            }, "stderr printer for wsadmin daemon running on " + this);
            if (startForwarder) {
                stderrThread.start();
            }
            
            try {

                // Stays 0 if no exit-code line arrives before the end marker.
                int exitCode = 0;

                // print stdout contents from the command and grab exit value
                while (true) {
                    // End of stream before the end marker means the daemon has gone, so a
                    // RuntimeIOException is thrown instead of returning a code.
                    String stdoutLine = stdout.readLine();
                    if (stdoutLine == null) {
                        throw new RuntimeIOException("Cannot execute script " + invokingPyFile.getPath() + " on " + getCellHost() + ": lost connection to the wsadmin daemon");
                    }
                    // Marker lines are consumed and not logged; every other line goes to
                    // ctx.logOutput, which for getObjectInfo is the parsing context.
                    if (stdoutLine.startsWith(DAEMON_EXIT_CODE_MARKER)) {
                        try {
                            exitCode = Integer.parseInt(stdoutLine.substring(DAEMON_EXIT_CODE_MARKER.length()));
                        } catch (NumberFormatException ignored) {}
                    } else if (stdoutLine.equals(DAEMON_END_OF_COMMAND_MARKER)) {
                        return exitCode;
                    } else {
                        ctx.logOutput(stdoutLine);
                    }
                }

                
            } finally {
                // The stderr forwarder and the daemon itself keep running for later commands.
            }
	        
	    } catch (IOException exc) {
	    	// Failures writing the command or reading its output are wrapped with the invoker path
	    	// and the host.
	    	throw new RuntimeIOException("Cannot execute script " + invokingPyFile.getPath() + " on " + getCellHost(), exc);
	    }
	}

    /**
     * Returns an command execution, wrapped in a session, for the wsadmin daemon running in a wsadmin shell host session.
     * Keeps this session in the context so that multiple wsadmin steps become multiple commands in the same host session.
     * @param context the context to attach the wsadmin session to.
     */
    private CommandExecution getWsadminDaemonCommandExecution(StepExecutionContext context) {
        // One daemon per cell string per attribute store of the context; the stderr forwarder uses
        // a parallel key with an extra prefix.
        String key = "CELL_SESSION_" + this.cell;
        WsadminDaemonExecution wrappedExecution = (WsadminDaemonExecution) context.getAttribute(key);
        if (wrappedExecution == null) {
            HostSession daemonSession = connectToAdminHost();
            // daemon.py is uploaded and started with the same wsadmin command line that direct
            // execution uses.
            HostFile uploadedDaemon = daemonSession.copyToTemporaryFile(new ClassPathResource(
                    "com/torrotro/deployit/plugin/was/step/daemon.py"));
            String[] cmdArray = buildWsadminCommandLine(uploadedDaemon);
            CommandExecution daemonExecution = daemonSession.startExecute(cmdArray);
            // On null the session is closed and null returned, which makes the caller fall back to
            // direct execution.
            if (daemonExecution == null) {
                daemonSession.close();
                return null;
            }
            BufferedReader stdout = new BufferedReader(new InputStreamReader(daemonExecution.getStdout()));
            String stdoutLine;
            boolean started = false;
            try {
                // Startup output is logged line by line until a line starts with the started
                // marker.
                do {
                   stdoutLine = stdout.readLine();
                   if (stdoutLine == null) {
                       throw new RuntimeIOException("Cannot start wsadmin daemon: lost connection to the wsadmin daemon");
                   }
                   context.logOutput(stdoutLine);
                } while (!stdoutLine.startsWith(DAEMON_STARTED));
                started = true;
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot start wsadmin daemon", exc);
            } finally {
                // If the marker never came (end of stream or IOException), QUIT is sent and the
                // session closed before the exception propagates; after success this is skipped.
                if (!started) {
                    new WsadminDaemonExecution(daemonSession, daemonExecution).contextDestroyed();
                }
            }
            
            // A fresh wrapper is stored so later calls in the same context reuse this process.
            wrappedExecution = new WsadminDaemonExecution(daemonSession, daemonExecution);
            context.setAttribute(key, wrappedExecution);
        }
        return wrappedExecution.getCommandExecution();
    }

    /**
     * Wraps a wsadmin daemon command execution and exposes it as a StepExecutionContextListener.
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

        /**
         * Sends QUIT and waits for the process to exit; IOException and RuntimeException are
         * logged, and the session is closed in every one of these cases.
         */
        public void contextDestroyed() {
            OutputStream stdin = execution.getStdin();
            try {
                stdin.write("QUIT\r\n".getBytes());
                stdin.flush();
                execution.waitFor();
            } catch (IOException exc) {
                logger.error("Error stopping wsadmin daemon", exc);
            } catch (RuntimeException exc) {
                logger.error("Error stopping wsadmin daemon", exc);
            }
            session.close();
        }
        
    }


    /**
     * Execute a wsadmin command synchronously and do not use the wsadmin daemon.
     * The command execution either succeeds or fails and the exit value is returned.
     * @param handler Callback handler that receives the output of the command.
     * @param hostSession Session on which to execute the wsadmin command.
     * @param invokingPyFile File on the host to be used as script for wsadmin.
     * @return The exit code of the executed command.
     */
    public int executeWsadminJythonScriptDirectly(CommandExecutionCallbackHandler handler, HostSession hostSession, HostFile invokingPyFile) {
        // Runs wsadmin with the invoker as its -f script, blocking until it ends; the handler
        // receives the output and the session's exit code is returned.
        String[] cmdArray = buildWsadminCommandLine(invokingPyFile);
        return hostSession.execute(handler, cmdArray);
    }

    
    /**
     * Example: username "admin", password "pw", port 8879 give [wsadmin path, -user, admin,
     * -password, pw, -port, 8879, -lang, jython, -f, file]; a blank username drops both
     * credentials, an empty password drops only -password, and port 0 drops -port.
     */
    private String[] buildWsadminCommandLine(HostFile pyFile) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(getWsadminPath());
        
        if (StringUtils.isNotBlank(cell.getUsername())) {
            cmd.add("-user");
            cmd.add(cell.getUsername());
            if (!StringUtils.isEmpty(cell.getPassword())) {
                cmd.add("-password");
                cmd.add(cell.getPassword());
            }
        }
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
     * With all three selectors null, the cell-properties script runs with no arguments.
     */
    public Map<String, String> getCellPropertiesInfo(StepExecutionContext ctx) {
        return getObjectInfo(ctx, null, null, null, false);
    }

    public Map<String, String> getObjectInfo(StepExecutionContext ctx, String objectContainmentPath) {
        return getObjectInfo(ctx, objectContainmentPath, null, null, false);
    }

    public Map<String, String> getObjectInfoWithSubLevelByType(final StepExecutionContext ctx, final String objectContainmentPath, final String subLevelType) {
        return getObjectInfo(ctx, objectContainmentPath, subLevelType, null, false);
    }

    /**
     * Keeps only the map's values and drops the keys; returns null when the script exits with a
     * non-zero code.
     */
    public Collection<String> getObjectInfoWithSubLevelByTypeNamesOnly(final StepExecutionContext ctx, final String objectContainmentPath, final String subLevelType) {
        Map<String, String> map = getObjectInfo(ctx, objectContainmentPath, subLevelType, null, true);
        if (map == null) {
            return null;
        }
        return map.values();
    }

    public Map<String, String> getObjectInfoWithSubLevelByName(StepExecutionContext ctx, String objectContainmentPath, String subLevelName) {
        return getObjectInfo(ctx, objectContainmentPath, null, subLevelName, false);
    }

    public Map<String, String> getObjectInfoWithSubLevelByTypeAndName(StepExecutionContext ctx, String objectContainmentPath, String subLevelType, String subLevelName) {
        return getObjectInfo(ctx, objectContainmentPath, subLevelType, subLevelName, false);
    }

    /**
     * Selection: type and name null with path null gives cell properties; with a path, the path
     * script with [path]; name only gives [path, name]; type only gives [path, type] with the
     * names-only or full script; both give [path, type, name]. namesOnly matters only when type is
     * set and name null.
     */
    private Map<String, String> getObjectInfo(StepExecutionContext ctx, String objectContainmentPath, String subLevelType, String subLevelName, boolean namesOnly) {
    	String scriptResourcePath;
        String[] args;

        if (subLevelType == null) {
            if (subLevelName == null) {
                if (objectContainmentPath == null) {
                    scriptResourcePath = GET_CELL_PROPERTIES_PATH_SCRIPT;
                    args = new String[0];
                }
                else {
                    scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_SCRIPT;
                    args = new String[] { objectContainmentPath };
                }
            } else {
                scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_NAME_SCRIPT;
                args = new String[] { objectContainmentPath, subLevelName };
            }
        } else {
            if (subLevelName == null) {
                if (namesOnly) {
                    scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT_NAMES_ONLY;
                } else {
                    scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_SCRIPT;
                }
                args = new String[] { objectContainmentPath, subLevelType };
            }
            else {
                scriptResourcePath = GET_OBJECT_BY_CONTAINMENT_PATH_AND_SUBLEVEL_TYPE_AND_NAME_SCRIPT;
                args = new String[] { objectContainmentPath, subLevelType, subLevelName };
            }
        }
    	
        return getObjectInfo(ctx, scriptResourcePath, args);
    }

    /**
     * The object id is the script's only argument.
     */
    public Map<String, String> getObjectInfoById(StepExecutionContext ctx, String objectId) {
        return getObjectInfo(ctx, GET_OBJECT_BY_ID_SCRIPT, objectId);
    }

    private Map<String, String> getObjectInfo(StepExecutionContext ctx, String scriptResourcePath, String... args) {
        final Map<String, String> mapped = new HashMap<String, String>();
        // Forwards every call to ctx while logOutput also fills mapped; the counters live in this
        // per-query object, so numbered keys start at 1 for each query.
        StepExecutionContext capturingPassthruContext = new StepExecutionContext() {
            private int nodes=0;
            private int clusters=0;
            private int servers=0;

            public void logOutput(String line) {
                ctx.logOutput(line);
                int offset = 0;
                // The pattern matches a line of the form "[word rest]"; args[0] becomes the key
                // and args[1] the value, a quoted value is replaced by betweenQuotes[0], and a
                // literal "[]" value is stored as an empty string.
                String[] args=RegexUtils.regexMatch(line, "\\[(\\w+)\\ (.*)\\]");
                if ( args != null) {
                    String[] betweenQuotes = RegexUtils.regexMatch(args[1], "\"(.*)\"");
                    if(betweenQuotes != null) {
                        mapped.put(args[0], betweenQuotes[0]);
                    }
                    else if (!args[1].equals("[]")) {
                        mapped.put(args[0], args[1]);
                    }
                    else {
                        mapped.put(args[0], "");
                    }
                }
                else if(line.indexOf("|node.xml#") != -1) {
                	nodes++;
                	if(line.startsWith("\"") && line.endsWith("\"")) {
                		offset = 1;
                	}
                	mapped.put("node_" + nodes, line.substring(offset, line.indexOf('(')));
                }
                else if (line.indexOf("|server.xml#") != -1) {
                	servers++;
                	if(line.startsWith("\"") && line.endsWith("\"")) {
                		offset = 1;
                	}
                	mapped.put("server_"+servers, line.substring(offset,line.indexOf('(')));
                }
                else if (line.indexOf("|cluster.xml#") != -1) {
                	if(line.startsWith("\"") && line.endsWith("\"")) {
                		offset = 1;
                	}
                	clusters++;
                	mapped.put("cluster_"+clusters, line.substring(offset,line.indexOf('(')));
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

        // The query script is uploaded over this session and the invoker is written through it; it
        // is closed whether the script succeeds, fails or throws.
        HostSession session = connectToAdminHost();
        try {
            String scriptPath = session.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();
            int result = executeWsadminJythonScript(capturingPassthruContext, session, scriptPath, args);
            // Only exit code 0 returns the map; any other code falls through to null.
            if (result == 0) return mapped;
        } finally {
            session.close();
        }

        return null;
    }

    /**
     * Static so the static nested WsadminDaemonExecution can log through it as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(WasCellConfigurationExecutor.class);
}
