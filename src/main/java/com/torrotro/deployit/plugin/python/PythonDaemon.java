/*
 * Runs one long-lived remote Python process built from the daemon script and feeds it commands
 * over stdin, one line per command. Two background reader threads split its stdout and stderr into
 * lines. They route each line to the current execution context, or treat it as a checkpoint,
 * exit-code or prompt line. Callers block on a count-two latch that checkpoint lines or stream
 * loss count down, so start and executePythonScript return only after the daemon reports back. The
 * shared currentContext and lastExitCode carry output and results from the reader threads to the
 * waiting caller. The process is stopped when the task turns passive after executing.
 */
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Manages an instance of the 'daemon.py' script that is used to execute
 * python scripts in {@link PythonStep}s.
 */
public class PythonDaemon implements ExecutionStateListener {
    /**
     * Upload name for the assembled script; the script body itself is loaded from the
     * classpath-style path below.
     */
    private static final String DAEMON_SCRIPT_NAME = "daemon.py";
    private static final String DAEMON_SCRIPT_PATH = "python/daemon/daemon.py";

    /**
     * Prefixes recognised at the start of an output line by lineReceived; such lines are consumed,
     * not logged.
     */
    private static final String DAEMON_CHECKPOINT = "DEPLOYIT-DAEMON-CHECKPOINT";
    private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-CODE:";

    /**
     * A partial line with no newline is flushed after 5000 ms without a line break, checked every
     * 1000 ms.
     */
    private static final int FLUSH_DELAY_MS = 5000;
    private static final int FLUSH_CHECK_INTERVAL_MS = 1000;

    /**
     * One timer thread shared by every daemon instance; it is a daemon thread, so it does not keep
     * the JVM running.
     */
    private static final Timer flushTimer = new Timer("Daemon-AutoFlushTimer", true);

    private final PythonManagingContainer container;
    /**
     * Trimmed prompt line to response text; null turns auto-responses off.
     */
    private final Map<String, String> interactivePromptResponses;
    private transient OverthereConnection connection;
    private transient OverthereProcess process;
    private transient OutputStream stdin;
    private transient Thread stdoutT;
    private transient Thread stderrT;

    /**
     * Released only after two count-downs. These come from checkpoint lines or from end-of-stream
     * or read errors in either reader thread. For example, if both streams close, each reader
     * counts down once and the waiter is released.
     */
    private transient AtomicReference<CountDownLatch> checkpoint = new AtomicReference<CountDownLatch>(new CountDownLatch(2));

    /**
     * Context of the call currently waiting on the daemon; null between calls, so output then is
     * dropped.
     */
    private transient AtomicReference<ExecutionContext> currentContext = new AtomicReference<>();

    /**
     * Stays -1 unless an exit-code line is parsed after the last reset.
     */
    private transient AtomicInteger lastExitCode = new AtomicInteger(-1);

    private static Logger logger = LoggerFactory.getLogger(PythonDaemon.class);

    /**
     * Creates a new PythonDaemon. The daemon will not be started immediately.
     */
    public PythonDaemon(PythonManagingContainer container) {
        this.container = container;
        this.interactivePromptResponses = null;
    }

    public PythonDaemon(PythonManagingContainer container, Map<String, String> interactivePromptResponses) {
        this.container = container;
        this.interactivePromptResponses = interactivePromptResponses;
    }

    /**
     * True only when every one of the five handles has been set by start.
     */
    public boolean isAlive() {
        return connection != null && process != null && stdin != null && stdoutT != null && stderrT != null;
    }

    /**
     * Start a new daemon. The daemon must not be already running.
     */
    public void start(ExecutionContext context) {
        // Precondition: not already running. On any RuntimeException the process is destroyed and
        // the connection closed before rethrowing, so a failed start leaves no open connection.
        context.logOutput("Starting the daemon on [" + container.getHost() + "]");
        // Opened here and closed in stop(), or here if starting fails.
        connection = container.getHost().getConnection();

        try {
            OverthereFile uploadedDaemonScript = uploadDaemonScript();
            waitForDaemonStart(context, uploadedDaemonScript);
        } catch (RuntimeException exc) {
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
        PythonStep.dumpPythonScript(DAEMON_SCRIPT_NAME, daemonScript);
        logger.debug("Uploading the daemon script {}", DAEMON_SCRIPT_NAME);
        return ScriptUtils.uploadScript(connection, DAEMON_SCRIPT_NAME, daemonScript);
    }

    /**
     * Assembles the script in this order: runtime scripts, then a call to the connect function,
     * the daemon body, and a call to the disconnect function. Each call is preceded by a "#" line.
     */
    private String generateDaemonScript() {
        StringBuilder b = new StringBuilder();
        PythonStep.appendRuntimeScripts(container, b);
        b.append("#\n").append(PythonManagingContainer.CONNECT_FROM_DAEMON).append("()\n");
        b.append(ScriptUtils.loadScript(DAEMON_SCRIPT_PATH));
        b.append("#\n").append(PythonManagingContainer.DISCONNECT_FROM_DAEMON).append("()\n");
        return b.toString();
    }

    /**
     * The context is set for the duration of startup so startup output reaches it, and cleared in
     * finally so later stray output is not logged into this step.
     */
    private void waitForDaemonStart(ExecutionContext ctx, OverthereFile uploadedDaemonScript) {
        currentContext.set(ctx);
        try {
            logger.debug("Starting the daemon");
            process = connection.startProcess(container.getScriptCommandLine(uploadedDaemonScript));
            logger.debug("Starting the daemon stream stdout and stderr handler threads");
            // stdin is taken before the readers start, because a reader may write prompt responses
            // to it.
            stdin = process.getStdin();
            startStdoutReaderThread();
            startStderrReaderThread();
            logger.debug("Waiting for the daemon to finish starting");
            waitForCheckpoints();
            logger.debug("The daemon has started");
        } finally {
            currentContext.set(null);
        }
    }

    /**
     * Marked as daemon threads so a blocked read never prevents JVM exit.
     */
    private void startStdoutReaderThread() {
        String stdoutTname = "Daemon stdout for " + container.getId();
        stdoutT = new Thread(new StdoutThread(process.getStdout()), stdoutTname);
        stdoutT.setDaemon(true);
        stdoutT.start();
    }

    private void startStderrReaderThread() {
        String stderrTname = "Daemon stderr for " + container.getId();
        stderrT = new Thread(new StderrThread(process.getStderr()), stderrTname);
        stderrT.setDaemon(true);
        stderrT.start();
    }

    /**
     * Use the running daemon to execute a script and return its exit code.
     *
     * @throws RuntimeIOException if there was an error communicating with the daemon
     */
    public int executePythonScript(ExecutionContext ctx, OverthereFile script) {
        currentContext.set(ctx);
        try {
            logger.debug("Resetting countdown latch to 2");
            // The fresh latch must be in place before the command is sent; otherwise an early
            // checkpoint would hit the old, already released latch and the wait below would return
            // at once.
            checkpoint.set(new CountDownLatch(2));
            logger.debug("Resetting last exit code to -1");
            lastExitCode.set(-1);

            logger.info("Executing uploaded script [{}] on [{}] (with daemon)", script.getPath(), connection);
            // The command is the run function name called with the script path, converted by
            // PythonVarsConverter.toPythonString, as its one argument.
            sendLine(PythonManagingContainer.RUN_SCRIPT_FROM_DAEMON + "(" + PythonVarsConverter.toPythonString(script.getPath()) + ")");
            logger.debug("Waiting for the daemon to finish executing the command");
            waitForCheckpoints();
            int exitCode = lastExitCode.get();
            logger.debug("Returning last exit code [{}]", exitCode);
            return exitCode;
        } catch (IOException exc) {
            // Only a write failure in sendLine lands here; it is wrapped with the script path and
            // host.
            throw new RuntimeIOException(String.format("Cannot execute script [%s] on [%s]", script.getPath(), container.getHost()), exc);
        } finally {
            currentContext.set(null);
        }
    }

    /**
     * Sends the EXIT command and waits for the process to end. Failures are only logged, and the
     * connection is closed in every case.
     */
    private void stop() {
        logger.info("Stopping the daemon on [{}]", container.getHost());
        try {
            sendLine("EXIT");
            process.waitFor();
            process = null;
        } catch (IOException | RuntimeException | InterruptedException exc) {
            logger.error("Error stopping daemon", exc);
        } finally {
            Closeables.closeQuietly(connection);
            connection = null;
        }
    }

    private void sendLine(String line) throws IOException {
        logger.debug("Sending line [{}] to the daemon", line);
        // The host OS line separator ends each line; String.getBytes uses the JVM default charset.
        stdin.write((line + container.getHost().getOs().getLineSeparator()).getBytes());
        stdin.flush();
    }

    private void countdownCheckpointLatch() {
        logger.debug("Counting down the checkpoint latch");
        checkpoint.get().countDown();
        logger.debug("Done counting down the checkpoint latch");
    }

    /**
     * Blocks until the current latch reaches zero; an interrupt is rethrown unchecked.
     */
    private void waitForCheckpoints() {
        try {
            logger.debug("Waiting for the checkpoint latch");
            checkpoint.get().await();
            logger.debug("Done waiting for the checkpoint latch");
        } catch (InterruptedException exc) {
            throw new RuntimeException("Interrupted waiting for checkpoints", exc);
        }
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Stops the daemon at most once per run, since stop() nulls the process and connection and
        // isAlive then returns false.
        if (isAlive() && event.currentState().isPassiveAfterExecuting()) {
            stop();
        }
    }

    /**
     * Returns true only when a map is configured, a context is active, the trimmed line is a key,
     * and the response was written. For example, "  Continue? " becomes "Continue?" for lookup. On
     * a write failure it returns false, so the line is then logged as normal output.
     */
    private boolean handleInteractivePrompt(String line) {
        if (interactivePromptResponses == null) return false;

        ExecutionContext ctx = currentContext.get();
        if (ctx == null) return false;

        String cleanLine = line.trim();
        String response = interactivePromptResponses.get(cleanLine);
        if (response == null) {
            return false;
        }

        try {
            stdin.write((response + container.getHost().getOs().getLineSeparator()).getBytes());
            stdin.flush();
            ctx.logOutput("Response sent for prompt \"" + cleanLine + "\"");
            return true;
        } catch (IOException e) {
            logger.error("Failed to send interactive response", e);
            ctx.logError("Failed to send response for prompt: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads one stream char by char into lines and passes each to lineReceived; subclasses decide
     * whether a plain line goes to output or error.
     */
    private abstract class StreamThread implements Runnable {
        private Reader out;
        /**
         * The buffer is also used as the lock shared with the flush timer task, so appends,
         * newline flushes and timed flushes never interleave.
         */
        private final StringBuffer lineBuffer;

        StreamThread(InputStream out) {
            this.out = new InputStreamReader(out);
            this.lineBuffer = new StringBuffer();
        }


        @Override
        public void run() {
            cleanMDC();
            // One-element array holding the flush deadline in millis, so the anonymous timer task
            // can update it.
            final long[] flushAfter = new long[1];
            TimerTask flushTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (lineBuffer) {
                        // The deadline starts at 0, so the first check at 5000 ms always flushes.
                        // A prompt such as "Password: " sent without a newline is thus passed on
                        // after about 5 s and can still match a prompt response.
                        if (flushAfter[0] < System.currentTimeMillis()) {
                            if (lineBuffer.length() > 0) {
                                String line = lineBuffer.toString();
                                lineBuffer.setLength(0);
                                logger.debug("Partial line has not been updated for {}ms, flushing line: [{}]", FLUSH_DELAY_MS, line);
                                lineReceived(line);
                            }
                            // Whether or not anything was flushed, the next timed flush is pushed
                            // 5000 ms ahead.
                            flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                        }
                    }
                }
            };
            flushTimer.schedule(flushTimerTask, FLUSH_DELAY_MS, FLUSH_CHECK_INTERVAL_MS);

            try {
                int cInt;
                char prevC = 0;
                try {
                    while ((cInt = out.read()) != -1) {
                        char c = (char) cInt;
                        try {
                            // CR, LF and CR LF each end exactly one line. Two LFs in a row yield
                            // an empty line between them.
                            if (c == '\r' || c == '\n') {
                                if (c == '\n' && prevC == '\r') {
                                    logger.trace("Skipping LF after CR");
                                    continue;
                                }
                                synchronized (lineBuffer) {
                                    // A real line break resets the deadline, so the timer only
                                    // fires for text idle for 5000 ms.
                                    flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                                    String line = lineBuffer.toString();
                                    lineBuffer.setLength(0);
                                    logger.trace("Newline found, flushing line: [{}]", line);
                                    lineReceived(line);
                                }
                            } else {
                                logger.trace("Adding char [{}] to line buffer", c);
                                synchronized (lineBuffer) {
                                    lineBuffer.append(c);
                                }
                            }
                        } finally {
                            // Set in finally so the skipped LF still becomes the previous char,
                            // and a following LF then ends a new, empty line.
                            prevC = c;
                        }
                    }
                    // End of stream counts down the latch so a caller waiting on checkpoints is
                    // not left blocked forever.
                    connectionLost();
                } catch (IOException exc) {
                    exceptionReceived(exc);
                }
            } finally {
                // Stops the timer from checking this buffer after the reader exits.
                flushTimerTask.cancel();
            }
        }

        /**
         * Removes every MDC entry on this thread except username and taskId.
         */
        private void cleanMDC() {
            String username = MDC.get("username");
            String taskId = MDC.get("taskId");
            MDC.clear();
            if (username != null) {
                MDC.put("username", username);
            }
            if (taskId != null) {
                MDC.put("taskId", taskId);
            }
        }

        void lineReceived(String line) {
            // Checkpoint lines are tested first. For "DEPLOYIT-DAEMON-EXIT-CODE:3", the text after
            // the marker parses to 3. A value with a space, such as ": 3", fails to parse and
            // leaves the exit code unchanged.
            if (line.startsWith(DAEMON_CHECKPOINT)) {
                logger.debug("Detected checkpoint.");
                countdownCheckpointLatch();
            } else if (line.startsWith(DAEMON_EXIT_CODE_MARKER)) {
                logger.debug("Detected exit code. Parsing it.");
                String exitCodeStr = line.substring(DAEMON_EXIT_CODE_MARKER.length());
                try {
                    int exitCode = Integer.parseInt(exitCodeStr);
                    logger.debug("Exit code parsed: {}", exitCode);
                    lastExitCode.set(exitCode);
                } catch (NumberFormatException ignored) {
                    logger.debug("Cannot parse exit code [" + exitCodeStr + "]");
                }
            } else if (handleInteractivePrompt(line)) {
                logger.debug("Line handled as interactive prompt, skipping logging");
                // Logging already done in handleInteractivePrompt, don't log twice
            } else {
                log(line);
            }
        }

        abstract void log(String line);

        /**
         * Reports the read error to the active context if there is one, then counts down like end
         * of stream.
         */
        void exceptionReceived(IOException exc) {
            logger.debug("Error in connection to the daemon", exc);
            ExecutionContext c = currentContext.get();
            if (c != null) {
                c.logError("Error in connection to the daemon", exc);
            }
            connectionLost();
        }

        void connectionLost() {
            logger.debug("Lost connection to the daemon");
            countdownCheckpointLatch();
        }

    }


    private class StdoutThread extends StreamThread {
        StdoutThread(InputStream out) {
            super(out);
        }

        @Override
        void log(String line) {
            ExecutionContext c = currentContext.get();
            if (c != null) {
                c.logOutput(line);
            }
        }
    }


    private class StderrThread extends StreamThread {
        StderrThread(InputStream out) {
            super(out);
        }

        @Override
        void log(String line) {
            ExecutionContext c = currentContext.get();
            if (c != null) {
                c.logError(line);
            }
        }
    }

}
