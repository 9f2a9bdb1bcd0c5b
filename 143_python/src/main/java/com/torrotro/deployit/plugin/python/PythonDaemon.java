/*
 * Keeps one long-running Python process on the container's host, so that several scripts can run
 * through it without starting a new interpreter for each one. start builds and uploads a daemon
 * script and launches it. It then reads stdout one character at a time until a line beginning with
 * the started marker appears, while a shared timer flushes partial lines that have stalled.
 * executePythonScript writes a run command to the process's stdin and reads stdout lines up to the
 * end-of-stdout marker, while a background thread copies stderr to the error log. The connection
 * and process fields are shared state that start sets and quit clears, and taskStateChanged calls
 * quit once the task ends.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.io.Closeables;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PythonDaemon implements ExecutionStateListener {

    /**
     * Resource loaded through ScriptUtils.loadScript and placed between the connect and disconnect
     * calls of the generated daemon script.
     */
    private static final String DAEMON_SCRIPT = "python/daemon/daemon.py";

    /**
     * Matched with startsWith against each complete stdout line during startup; the matching line
     * is still logged before the read loop ends.
     */
    private static final String DAEMON_STARTED = "DEPLOYIT-DAEMON-STARTED";
    /**
     * Prefix of a stdout line whose remainder is parsed as the script's integer exit code.
     */
    private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-VALUE: ";
    /**
     * Must equal a whole stdout line; it ends executePythonScript.
     */
    private static final String DAEMON_END_OF_STDOUT_MARKER = "DEPLOYIT-DAEMON-END-OF-STDOUT";
    /**
     * Ends the stderr reader when it appears on stderr, and interrupts that reader when it appears
     * on stdout.
     */
    private static final String DAEMON_END_OF_STDERR_MARKER = "DEPLOYIT-DAEMON-END-OF-STDERR";

    /**
     * If a partial line has been read and no new bytes have been
     * received in this many ms, the partial line will be flushed
     */
    private static final int FLUSH_DELAY_MS = 5000;

    /**
     * The flush task runs this often once its first delay has passed, so a stale partial line is
     * flushed up to about this much later than its deadline.
     */
    private static final int FLUSH_CHECK_INTERVAL_MS = 2000;

    /**
     * One timer shared by all instances; it runs as a daemon thread so it does not hold the JVM
     * open, and each startup cancels its own task.
     */
    private static final Timer flushTimer = new Timer("PythonDaemon-AutoFlushTimer", true);

    private final PythonManagingContainer container;
    /**
     * Transient, so Java serialization skips it; set by start, and set back to null by a failed
     * start or by quit.
     */
    private transient OverthereConnection connection;

    private transient OverthereProcess process;

    PythonDaemon(PythonManagingContainer container) {
        this.container = container;
    }

    /**
     * Both fields are set only after a successful start, and quit clears the connection even when
     * stopping fails, so this turns false after quit.
     */
    boolean isAlive() {
        return this.connection != null && this.process != null;
    }

    /**
     * The connection is opened before the try block, so a failure in getConnection leaves nothing
     * to close.
     */
    void start(ExecutionContext context) {
        context.logOutput("Starting Python daemon on " + container.getHost());
        this.connection = container.getHost().getConnection();
        logger.info("Starting Python daemon on {}", connection);
        // A failed start closes what it opened, since the daemon is never stored and stopped.
        try {
            OverthereFile uploadedDaemonScript = uploadDaemonScript();
            waitForDaemonStart(context, uploadedDaemonScript);
        } catch (RuntimeException exc) {
            // process is still null if the upload failed before startProcess ran.
            if (process != null) {
                process.destroy();
                process = null;
            }
            Closeables.closeQuietly(connection);
            connection = null;
            throw exc;
        }
    }

    private OverthereFile uploadDaemonScript() {
        String daemonScript = generateDaemonScript();
        // Writes a copy of the full generated script through the dedicated scripts logger before
        // uploading it.
        PythonStep.dumpPythonScript("daemon.py", daemonScript);
        return ScriptUtils.uploadScript(connection, "daemon.py", daemonScript);
    }

    /**
     * Runtime, container runtime and library scripts come first; the daemon body then sits between
     * the connectFromDaemon() and disconnectFromDaemon() calls.
     */
    private String generateDaemonScript() {
        final StringBuilder b = new StringBuilder();
        PythonStep.appendRuntimeScripts(container, b);
        b.append("#\n");
        b.append("connectFromDaemon()\n");
        b.append(ScriptUtils.loadScript(DAEMON_SCRIPT));
        b.append("#\n");
        b.append("disconnectFromDaemon()\n");
        return b.toString();
    }

    private void waitForDaemonStart(final ExecutionContext ctx, OverthereFile uploadedDaemonScript) {
        logger.trace("Waiting for Python daemon to start");
        process = connection.startProcess(container.getScriptCommandLine(uploadedDaemonScript));
        // Read one character at a time, so output without a trailing newline can still reach the
        // log through the timer task.
        final InputStreamReader stdout = new InputStreamReader(process.getStdout());
        final StringBuilder stdoutLineBuffer = new StringBuilder();
        // Stderr is drained while startup is awaited, so error output appears even if the started
        // marker never comes.
        final Thread stderrReaderThread = startStderrReaderThread(ctx, new BufferedReader(new InputStreamReader(process.getStderr())));

        try {
            // A one-element array lets the anonymous task change the deadline; it starts at 0, so
            // the first timer run always passes the deadline check; all access is under the
            // stdoutLineBuffer lock.
            final long[] flushAfter = new long[1];
            TimerTask flushTimerTask = new TimerTask() {

                @Override
                public void run() {

                    // The lock is shared with the read loop, so a flush never runs while a
                    // character is being appended or a line is being emitted.
                    synchronized (stdoutLineBuffer) {
                        if (flushAfter[0] < System.currentTimeMillis()) {
                            if (stdoutLineBuffer.length() > 0) {
                                logger.trace("Partial line has not been updated for " + FLUSH_DELAY_MS + "ms, automatically flushing line: [{}]", stdoutLineBuffer.toString());
                                ctx.logOutput(stdoutLineBuffer.toString());
                                stdoutLineBuffer.setLength(0);
                            }
                            // The deadline moves here and at each newline, not when a character
                            // arrives; with a deadline at T, a check at T+1500 flushes and sets
                            // the next deadline to T+6500.
                            flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                        }
                    }

                }
            };

            // First run after FLUSH_DELAY_MS, then every FLUSH_CHECK_INTERVAL_MS until it is
            // cancelled.
            flushTimer.schedule(flushTimerTask, FLUSH_DELAY_MS, FLUSH_CHECK_INTERVAL_MS);

            try {
                char prevC = '\0';
                breakloop:
                while (true) {
                    // Blocks until a character arrives; -1 means stdout has closed.
                    int cInt = stdout.read();
                    if (cInt == -1) {
                        // The daemon exited before signalling that it had started
                        captureStderr(ctx, process);
                        // Stays -1 if the wait is interrupted, and that value appears in the
                        // exception message.
                        int exitCode = -1;
                        try {
                            exitCode = process.waitFor();
                        } catch (InterruptedException exc) {
                            logger.error("Interrupted while waiting for " + process + " to complete");
                            Thread.currentThread().interrupt();
                        }
                        throw new PythonDaemonException("Cannot start python daemon: exit code " + exitCode);
                    }
                    char c = (char) cInt;
                    try {
                        // CR, LF and CRLF each end exactly one line: an LF directly after a CR is
                        // skipped, so "a\r\nb\n" emits "a" and then "b".
                        if (c == '\r' || c == '\n') {
                            if (c == '\n' && prevC == '\r') {
                                logger.trace("Skipping LF after CR");
                                continue;
                            }
                            synchronized (stdoutLineBuffer) {
                                // Pushes the timer deadline back, so the task does not flush a
                                // line that has just started.
                                flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                                String stdoutLine = stdoutLineBuffer.toString();
                                logger.trace("Newline found, flushing line: [{}]", stdoutLine);
                                ctx.logOutput(stdoutLine);
                                stdoutLineBuffer.setLength(0);
                                if (stdoutLine.startsWith(DAEMON_STARTED)) {
                                    break breakloop;
                                }
                            }
                        } else {
                            logger.trace("Adding char [{}] to line buffer", c);
                            synchronized (stdoutLineBuffer) {
                                stdoutLineBuffer.append(c);
                            }
                        }
                    } finally {
                        // Runs on continue and on break as well, so the CRLF check always sees the
                        // true previous character.
                        prevC = c;
                    }
                }
            } catch (IOException exc) {
                throw new PythonDaemonException("Cannot start python daemon", exc);
            } finally {
                // Cancels only this task; the shared timer keeps running for later startups.
                flushTimerTask.cancel();
            }
        } finally {
            // The reader thread checks the flag only between lines, so the join waits until it
            // sees the flag, reaches end of stream or reads the stderr marker.
            stderrReaderThread.interrupt();
            joinStderrReaderThread(stderrReaderThread);
        }

        logger.trace("Python daemon has started");
    }

    /**
     * Reads stderr to end of stream; used only after stdout has closed during startup.
     */
    private static void captureStderr(ExecutionContext context, OverthereProcess daemonProcess) throws IOException {
        BufferedReader stderr = new BufferedReader(new InputStreamReader(daemonProcess.getStderr()));
        while (true) {
            String stderrLine = stderr.readLine();
            if (stderrLine == null) break;
            context.logError(stderrLine);
        }
    }

    /**
     * Sends a runScriptFromDaemon call with the quoted path and relays stdout until the end
     * marker. The result stays 0 when no exit-code line arrives or it cannot be parsed. A null
     * line means the daemon's stdout closed, and it is reported as a lost connection.
     */
    int executePythonScript(final ExecutionContext ctx, OverthereFile script) {
        try {
            logger.info("Executing Python script {} on {} (with daemon)", script, connection);
            String daemonLine = "runScriptFromDaemon(" + PythonVarsConverter.toPythonString(script.getPath()) + ")\r\n";
            OutputStream stdin = process.getStdin();
            // getBytes uses the platform default charset.
            stdin.write(daemonLine.getBytes());
            stdin.flush();
            // New readers are made for every call, on the same process streams that startup used.
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getStdout()));
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getStderr()));
            Thread stderrReaderThread = startStderrReaderThread(ctx, stderr);
            int exitCode = 0;

            while (true) {
                String stdoutLine = stdout.readLine();
                if (stdoutLine == null) {
                    throw new RuntimeIOException("Cannot execute script " + script.getPath() + " on " + container.getHost() + ": lost connection to the python daemon");
                } else if (stdoutLine.startsWith(DAEMON_EXIT_CODE_MARKER)) {
                    try {
                        // For example "DEPLOYIT-DAEMON-EXIT-VALUE: 3" gives 3; a value that fails
                        // to parse keeps the previous exitCode.
                        exitCode = Integer.parseInt(stdoutLine.substring(DAEMON_EXIT_CODE_MARKER.length()));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (stdoutLine.equals(DAEMON_END_OF_STDOUT_MARKER)) {
                    // Waits for stderr to finish so that no error lines are logged after the step
                    // returns.
                    joinStderrReaderThread(stderrReaderThread);
                    return exitCode;
                } else if (stdoutLine.equals(DAEMON_END_OF_STDERR_MARKER)) {
                    stderrReaderThread.interrupt();
                } else {
                    ctx.logOutput(stdoutLine);
                }
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot execute script " + script.getPath() + " on " + container.getHost(), exc);
        }
    }

    /**
     * The thread logs each stderr line as an error until it is interrupted, reaches end of stream
     * or reads the end-of-stderr marker. It is a daemon thread, so it cannot keep the JVM alive.
     * An InterruptedIOException restores the interrupt flag on the reader thread.
     */
    private Thread startStderrReaderThread(final ExecutionContext ctx, final BufferedReader stderr) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        String stderrLine = stderr.readLine();
                        if (stderrLine == null) break;
                        if (stderrLine.equals(DAEMON_END_OF_STDERR_MARKER)) break;
                        ctx.logError(stderrLine);
                    }
                } catch (InterruptedIOException ignored) {
                    Thread.currentThread().interrupt();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }, "stderr reader for python daemon running on " + this);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Restores the caller's interrupt status if the wait is interrupted, so the interruption is
     * not lost.
     */
    private void joinStderrReaderThread(Thread t) {
        try {
            t.join();
        } catch (InterruptedException exc) {
            logger.error("Interrupted while waiting for " + t + " to complete");
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Sends QUIT and waits for the process to exit. process is cleared only if waitFor returns,
     * but the connection is closed and nulled in every case.
     */
    private void quit() {
        logger.info("Stopping Python daemon on {}", connection);
        OutputStream stdin = process.getStdin();
        try {
            stdin.write("QUIT\r\n".getBytes());
            stdin.flush();
            process.waitFor();
            process = null;
        } catch (IOException exc) {
            logger.error("Error stopping python daemon", exc);
        } catch (RuntimeException exc) {
            logger.error("Error stopping python daemon", exc);
        } catch (InterruptedException exc) {
            logger.error("Error stopping python daemon", exc);
        } finally {
            Closeables.closeQuietly(connection);
            connection = null;
        }
    }

    /**
     * Step-level events need no handling; only the task's state decides when the daemon stops.
     */
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    public void taskStateChanged(TaskExecutionStateEvent event) {
        // The isAlive guard stops a second quit after the connection has been cleared, for example
        // when EXECUTED is followed by a final state.
        if (isAlive() && (event.currentState().isFinal() || event.currentState() == TaskExecutionState.EXECUTED || event.currentState() == TaskExecutionState.STOPPED)) {
            quit();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(PythonDaemon.class);

}
