/*
 * Runs JBoss CLI commands on a remote host over an Overthere connection in two ways. One way keeps
 * a long-lived interactive CLI process, writing each command to its stdin and reading stdout until
 * a prompt matching COMMAND_COMPLETE_REGEXP appears. The other runs a one-shot CLI invocation with
 * --commands or --file through connection.execute. Every public execute method first calls
 * ensureConnection, which starts the interactive process whenever connection or process is null.
 * The transient connection and process are the shared state; disconnect releases them, and it is
 * triggered by contextDestroyed or by a task reaching a passive state after executing.
 */
package com.torrotro.deployit.plugin.jbossdm.step;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.Deprecations;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.jbossdm.io.TimedoutInputStreamReader;
import com.torrotro.deployit.plugin.jbossdm.overthere.CmdLineUtil;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works like a daemon to deal with jboss cli commands and having the logging
 * same as the execution context.
 */
public class CliDaemon implements ExecutionContextListener, ExecutionStateListener, Serializable { //NOSONAR

    private String cliExecutable;

    private final String username;

    private final String password;

    private final String adminHost;

    private final int adminPort;

    private final Host connectingHost;

    /**
     * Passed only to the TimedoutInputStreamReader that reads startup output in waitForCliStart;
     * the six-argument constructor passes 0.
     */
    private final int daemonConnectTimeout;

    /**
     * Transient, so after deserialization both this and process are null, isConnected returns
     * false, and the next ensureConnection starts a fresh CLI.
     */
    private transient OverthereConnection connection;

    private transient OverthereProcess process;

    /**
     * The timer flushes a partial line only once the deadline set from this delay has passed; the
     * first timer run happens after this delay, and later runs follow every
     * FLUSH_CHECK_INTERVAL_MS.
     */
    private static final int FLUSH_DELAY_MS = 5000;

    private static final int FLUSH_CHECK_INTERVAL_MS = 2000;

    /**
     * Matches a CLI prompt such as "[standalone@localhost:9990 /]": "[", then "standalone", "@",
     * "localhost", ":9990", a whitespace character, "/" and "]". executeCommand applies it to the
     * whole trimmed line with String.matches.
     */
    private static final String COMMAND_COMPLETE_REGEXP = "\\[.*(domain|standalone).*@.+:[0-9]+\\s.*]";

    /**
     * waitForCliStart uses find(), so a prompt that is only part of the logged text also ends the
     * wait.
     */
    private static final Pattern REGEX_PATTERN = Pattern.compile(COMMAND_COMPLETE_REGEXP);

    private static final Logger logger = LoggerFactory.getLogger(CliDaemon.class);


    public CliDaemon(String cliExecutable, String username, String password, String adminHost, int adminPort, Host connectingHost) { //NOSONAR
        this(cliExecutable, username, password, adminHost, adminPort, connectingHost, 0);
    }

    public CliDaemon(String cliExecutable, String username, String password, String adminHost, int adminPort, Host connectingHost, int daemonConnectTimeout) { //NOSONAR
        super();
        this.cliExecutable = cliExecutable;
        this.username = username;
        this.password = password;
        this.adminHost = adminHost;
        this.adminPort = adminPort;
        this.connectingHost = connectingHost;
        this.daemonConnectTimeout = daemonConnectTimeout;
    }

    /**
     * Joins the single command into a --commands argument for a one-shot CLI run and returns the
     * one result that doExecute wraps in a list.
     */
    public Object executeCliCommandWithoutDaemon(ExecutionContext context, String cmd) {
        ensureConnection(context);

        CmdLine cmdLine = getCmdLine(cmd);
        List<Object> results = doExecute(cmdLine, cmdLine);

        if (results.isEmpty()) {
            throw new RuntimeException("Result looks empty");
        }
        return results.get(0);
    }

    /**
     * All commands are joined with commas into one --commands argument, so the returned list has a
     * single element holding the combined output, not one per command.
     */
    public List<Object> executeCliCommandsWithoutDaemon(ExecutionContext context, String[] cmds) { //NOSONAR
        ensureConnection(context);

        CmdLine cmdLine = getCmdLine(cmds);
        return doExecute(cmdLine, cmdLine);
    }

    public List<Object> executeCliCommandsWithoutDaemon(ExecutionContext context, CmdLine[] cmdLines) { //NOSONAR
        ensureConnection(context);

        // Separate command line used only for logging
        CmdLine executableCmdLine = getCmdLine(cmdLines, false);
        // Both lines are converted with the current connection, so ensureConnection has to run
        // first. The executable form is run, and the loggable form goes only to log and error
        // messages.
        CmdLine loggablecmdLine = getCmdLine(cmdLines, true);

        return doExecute(executableCmdLine, loggablecmdLine);
    }

    public List<Object> executeCliCommandsWithoutDaemonViaFile(ExecutionContext context, String[] cmds) { //NOSONAR
        return executeCliCommandsWithoutDaemonViaFile(context, CmdLineUtil.convertStringArrayToCmdLineArray(cmds));
    }

    public List<Object> executeCliCommandsWithoutDaemonViaFile(ExecutionContext context, CmdLine[] cmds) { //NOSONAR
        ensureConnection(context);

        // The commands are joined with the remote host's line separator, one per line of the
        // command file; the connection must already exist to read the host OS.
        String LN = connection.getHostOperatingSystem().getLineSeparator();
        String loggablejoinedCmds = Joiner.on(LN).join(CmdLineUtil.convertCmdLineArrayToStringArray(cmds, true, connection));
        CmdLine cmdLine = getCmdLineForFile(Joiner.on(LN).join(CmdLineUtil.convertCmdLineArrayToStringArray(cmds, false, connection)), loggablejoinedCmds);

        return doExecute(cmdLine, cmdLine);
    }

    public Object executeCliCommand(ExecutionContext context, String cmd) {
        return executeCliCommand(context, new CmdLine().addRaw(cmd));
    }

    /**
     * Sends the command to the interactive process; a fresh handler collects the output until the
     * next prompt, and its result is returned.
     */
    public Object executeCliCommand(ExecutionContext context, CmdLine cmd) {
        ensureConnection(context);

        CliProcessOutputHandler handler = getCliProcessOutputHandler();
        executeCommand(handler, cmd);
        return handler.getResult();
    }

    public List<Object> executeCliCommands(ExecutionContext context, String[] cmds) { //NOSONAR
        Deprecations.deprecated("Generic String commands deprecated. Please use com.torrotro.overthere.CmdLine[] instead.");
        CmdLine[] cmdLines = CmdLineUtil.convertStringArrayToCmdLineArray(cmds);
        return executeCliCommands(context, cmdLines);
    }

    /**
     * Runs the commands one after another through the same interactive process, keeping the order
     * of the input; the first failing command throws and stops the rest.
     */
    public List<Object> executeCliCommands(ExecutionContext context, CmdLine[] cmds) { //NOSONAR
        List<Object> results = Lists.newArrayList();
        for (CmdLine cmd : cmds) {
            Object result = executeCliCommand(context, cmd);
            results.add(result);
        }
        return results;
    }

    /**
     * Destroys the process before closing the connection it runs on. Both fields are reset to
     * null, so a second call does nothing, and isConnected reports false afterwards.
     */
    public void disconnect() {
        if (process != null) {
            process.destroy();
            process = null;
        }

        if (connection != null) {
            connection.close();
            connection = null;
        }

    }

    /**
     * Replaces any existing process, starts the base CLI command line and blocks until the first
     * prompt. If that wait fails, disconnect nulls both fields so the next ensureConnection
     * retries instead of reusing a half-started process.
     */
    public void connect(ExecutionContext context) {
        disconnect();

        connection = connectingHost.getConnection();
        CmdLine cmdLine = createBasicCliCmdLine();
        process = connection.startProcess(cmdLine);
        try {
            waitForCliStart(context);
        } catch (RuntimeException exc) {
            disconnect();
            throw exc;
        }
    }

    @Override
    public void contextDestroyed() {
        logger.debug("CLIDAEMON: ExecutionContext destroyed");
        disconnect();
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    /**
     * Checks only the connection, unlike isConnected, which also needs a process.
     */
    public boolean isAlive() {
        return connection != null;
    }

    /**
     * Tears down the CLI once the task enters a state that is passive after executing, so the
     * process does not outlive the run.
     */
    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        TaskExecutionState currentState = event.currentState();
        if (isAlive() && currentState.isPassiveAfterExecuting()) {
            logger.debug("CLIDAEMON: ExecutionContext destroyed");
            disconnect();
        }
    }

    /**
     * Reads startup output one character at a time and logs it each time ']' arrives, returning
     * once the logged text contains a prompt. End of stream means the CLI exited: stderr is
     * logged, the exit code is collected, and the buffered stdout goes into the exception.
     */
    protected void waitForCliStart(final ExecutionContext context) {
        InputStreamReader stdout = new TimedoutInputStreamReader(process.getStdout(), daemonConnectTimeout);

        final StringBuilder stdoutLineBuffer = new StringBuilder();

        // Use an auto-flush timed task in case we don't have a complete line to log
        final long[] flushAfter = new long[1]; // array to force final
        // The deadline starts at 0, so the first run (5000 ms) flushes any buffered text and sets
        // a deadline 5000 ms ahead. Checks at 7000 and 9000 ms are still before 10000, so the next
        // flush comes at 11000 ms unless a ']' resets the deadline.
        TimerTask flushTimerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (stdoutLineBuffer) {
                    if (flushAfter[0] < System.currentTimeMillis()) {
                        if (stdoutLineBuffer.length() > 0) {
                            context.logOutput(stdoutLineBuffer.toString());
                            stdoutLineBuffer.setLength(0);
                        }
                        flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                    }
                }
            }
        };

        // Created as a daemon thread so it cannot keep the JVM alive; the finally block cancels
        // both the task and the timer on every exit path.
        Timer flushTimer = new Timer("CliDaemon-AutoFlushTimer", true);
        flushTimer.schedule(flushTimerTask, FLUSH_DELAY_MS, FLUSH_CHECK_INTERVAL_MS);

        // Read characters one by one. Log when we find the expected EOL regexp
        try {
            while (true) {
                int cInt = stdout.read();
                if (cInt == -1) {
                    captureStderr(context, process);
                    // Stays -1 in the message if the wait is interrupted.
                    int exitCode = -1;
                    try {
                        exitCode = process.waitFor();
                    } catch (InterruptedException exc) {
                        logger.error("Interrupted while waiting for " + process + " to complete");
                        // set the interrupt flag again for higher level processing to pick up
                        Thread.currentThread().interrupt();
                    }
                    throw new RuntimeIOException("Cannot start cli: exit code " + exitCode + ". " + stdoutLineBuffer.toString());
                }
                char c = (char) cInt;

                // Line breaks are dropped, so a prompt split across lines is still matched as one
                // run of text.
                if (c != '\r' && c != '\n') {
                    synchronized (stdoutLineBuffer) {
                        stdoutLineBuffer.append(c);
                    } 
                }

                // Send to log if end marker detected
                if (c == ']') {
                    // Every ']' pushes the flush deadline back and logs everything buffered since
                    // the last flush. Reading continues unless that text contains a prompt, so a
                    // bracketed message that is not a prompt does not end the wait.
                    synchronized (stdoutLineBuffer) {
                        flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                        String stdoutLine = stdoutLineBuffer.toString();
                        stdoutLineBuffer.setLength(0);
                        context.logOutput(stdoutLine);
                        Matcher m = REGEX_PATTERN.matcher(stdoutLine.trim());
                        if (m.find()) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException exc) {
            // Also covers read failures from the timed reader, wrapped as a runtime exception.
            throw new RuntimeIOException("Cannot start cli due to " + exc.getMessage(), exc);
        } finally {
            flushTimerTask.cancel();
            flushTimer.cancel();
        }
    }

    private CmdLine getCmdLine(String cmd) {
        String[] cmds = { cmd };
        return getCmdLine(cmds);
    }

    /**
     * For example, {"a", "b"} yields "--commands=a,b" after the base arguments.
     */
    private CmdLine getCmdLine(String[] cmds) { //NOSONAR
        CmdLine cmdLine = createBasicCliCmdLine();
        cmdLine.addArgument("--commands=" + Joiner.on(",").join(cmds));
        return cmdLine;
    }

    /**
     * Uses connection, so it is valid only after ensureConnection.
     */
    private CmdLine getCmdLine(CmdLine[] cmdLines, boolean isLoggable) { //NOSONAR
        return getCmdLine(CmdLineUtil.convertCmdLineArrayToStringArray(cmdLines, isLoggable, connection));
    }

    /**
     * Writes the commands in UTF-8 to a temp file on the remote host, then points the CLI at it
     * with --file; only the loggable text is logged.
     */
    private CmdLine getCmdLineForFile(String commands, String loggableCommands) {
        CmdLine cmdLine = createBasicCliCmdLine();

        OverthereFile commandFile = connection.getTempFile("jboss-commands");
        OverthereUtils.write(commands, "UTF-8", commandFile);
        logger.info("Executing commands {} from file {} on {} (without cli daemon)", new Object[] { loggableCommands, commandFile.getPath(), connection });

        cmdLine.addArgument("--file=" + commandFile.getPath());

        return cmdLine;
    }

    /**
     * Runs the one-shot command line with a fresh handler and checks the return code before
     * wrapping the handler's result in a one-element list.
     */
    private List<Object> doExecute(CmdLine executableCmdLine, CmdLine loggablecmdLine) throws RuntimeIOException {
        logger.info("Executing commands {} on {} (without cli daemon)", loggablecmdLine.toString(), connection);
        CliProcessOutputHandler handler = getCliProcessOutputHandler();

        logger.debug("About to execute {}", loggablecmdLine.toString());
        int rc = connection.execute(handler, executableCmdLine);
        handleExecuteResponse(loggablecmdLine, handler, rc);

        return Lists.newArrayList(new Object[] { handler.getResult() });
    }

    private CliProcessOutputHandler getCliProcessOutputHandler() {
        return new CliProcessOutputHandler();
    }

    /**
     * A return code of 0 returns silently. Any other value throws with the loggable command, the
     * handler's errors when present, and its result as details.
     */
    private void handleExecuteResponse(CmdLine cmdLine, CliProcessOutputHandler handler, int rc) throws RuntimeIOException {
        if (rc != 0) {
            String msg = String.format("Cli commands: '%s' failed with return code '%s'", cmdLine.toString(), rc);
            StringBuilder errMsg = new StringBuilder(msg);
            if (handler.hasErrors()) {
                errMsg.append(". Errors: ").append(handler.getErrors());
            }
            errMsg.append(". Details: ").append(handler.getResult());
            throw new RuntimeIOException(errMsg.toString());
        }
    }

    private boolean isConnected() {
        return connection != null && process != null;
    }

    /**
     * Connects lazily: if either the connection or the process is missing, a full connect replaces
     * both.
     */
    private void ensureConnection(ExecutionContext context) {
        if (!isConnected()) {
            connect(context);
        }
    }

    /**
     * For adminHost "localhost" and adminPort 9990, this gives "<cliExecutable> --connect
     * --controller=localhost:9990". User and password are appended only when non-blank after
     * trimming, and the password is added through addPassword.
     */
    private CmdLine createBasicCliCmdLine() {
        CmdLine cmdLine = new CmdLine();
        cmdLine.addArgument(cliExecutable).addArgument("--connect").addArgument("--controller=" + adminHost + ":" + adminPort);
        if (!Strings.nullToEmpty(username).trim().isEmpty()) {
            cmdLine.addArgument("--user=" + username);
        }
        if (!Strings.nullToEmpty(password).trim().isEmpty()) {
            cmdLine.addPassword("--password=" + password);
        }
        return cmdLine;
    }

    /**
     * Reads stderr to its end, one logError per line; it is called only after stdout has reached
     * end of stream.
     */
    private static void captureStderr(ExecutionContext context, OverthereProcess daemonProcess) throws IOException {
        BufferedReader stderr = new BufferedReader(new InputStreamReader(daemonProcess.getStderr()));
        String stderrLine;
        while ((stderrLine = stderr.readLine()) != null) {
            context.logError(stderrLine);
        }
    }

    /**
     * Writes the command as one line to the CLI's stdin, then reads stdout character by character.
     * Complete lines go to handler.handleOutputLine and single characters to handler.handleOutput,
     * until the current partial line matches the prompt.
     */
    private void executeCommand(CliProcessOutputHandler handler, CmdLine command) {

        try {
            logger.info("Executing command {} on {} (with cli daemon)", command, connection);

            String executableCommandString = command.toCommandLine(connection.getHostOperatingSystem(), false);
            // Exactly one trailing newline is stripped, so the daemon line below ends in a single
            // "\n" and the echo comparison uses the bare command.
            if (executableCommandString.charAt(executableCommandString.length() - 1) == '\n') {
                executableCommandString = executableCommandString.substring(0, executableCommandString.length() - 1);
            }

            String daemonLine = executableCommandString + "\n";

            OutputStream stdin = process.getStdin();
            stdin.write(daemonLine.getBytes());
            stdin.flush();

            InputStreamReader stdout = new InputStreamReader(process.getStdout());

            StringBuilder lineBuffer = new StringBuilder();
            while (true) {
                int iChar = stdout.read();
                if (iChar == -1) {
                    throw new EOFException("Unexpected end of file");
                }

                char c = (char) iChar;

                if (c == '\r') {
                    // Ignore carriage returns
                    continue;
                }

                String line = lineBuffer.toString();

                if (c == '\n') {
                    // CLI is cocky and will echo the command
                    // too... remove again
                    if (!line.equals(executableCommandString) && !line.replaceAll("\\s", "").equals(executableCommandString.replaceAll("\\s", ""))) {
                        handler.handleOutputLine(line);
                    }
                    lineBuffer = new StringBuilder();
                } else {
                    lineBuffer.append(c);

                    // The line checked excludes the character just appended. The break therefore
                    // happens on the character after the prompt: for "[standalone@localhost:9990
                    // /] " it is the trailing space, and the prompt characters before it have
                    // already reached handleOutput.
                    if (line.trim().matches(COMMAND_COMPLETE_REGEXP)) {
                        break;
                    }
                    handler.handleOutput(c);
                }
            }

        } catch (EOFException exc) {
            // End of stream means the CLI process stopped mid-command; any collected errors are
            // included with the hint about syntax.
            StringBuilder errMsg = new StringBuilder("Unexpected JBoss Cli termination when executing command ").append(command);
            if (handler.hasErrors()) {
                errMsg.append(". Errors: ").append(handler.getErrors());
            }
            errMsg.append(". Check that your Cli syntax is correct.");

            throw new RuntimeIOException(errMsg.toString(), exc);
        } catch (IOException exc) {
            StringBuilder errMsg = new StringBuilder("Cannot execute command: ").append(command);
            if (handler.hasErrors()) {
                errMsg.append(". Errors: ").append(handler.getErrors());
            }
            throw new RuntimeIOException(errMsg.toString(), exc);
        }
    }

}
