/*
 * Runs one long-lived Python process on a container's host and feeds it scripts one at a time over
 * stdin. start uploads a daemon script built from the runtime libraries plus the daemon loop,
 * launches it, and echoes its stdout until a started marker line appears. executePythonScript then
 * writes a run command for each script and relays stdout and stderr until their end markers,
 * returning the exit value the daemon reports. The connection and process fields are shared by
 * these calls, so start must succeed before any script runs; contextDestroyed sends QUIT and
 * closes the connection.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PythonDaemon implements ExecutionContextListener {
    private static final String DAEMON_SCRIPT = "python/daemon/daemon.py";
    /**
     * Marker lines exchanged with daemon.py: the started line ends startup, the exit value line
     * carries an integer status, and each end-of-stream line closes one script's output on that
     * stream.
     */
    private static final String DAEMON_STARTED = "DEPLOYIT-DAEMON-STARTED";
    private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-VALUE: ";
    private static final String DAEMON_END_OF_STDOUT_MARKER = "DEPLOYIT-DAEMON-END-OF-STDOUT";
    private static final String DAEMON_END_OF_STDERR_MARKER = "DEPLOYIT-DAEMON-END-OF-STDERR";
    private static final int FLUSH_DELAY_MS = 5000;
    private static final int FLUSH_CHECK_INTERVAL_MS = 2000;
    /**
     * One timer thread shared by every instance; as a daemon thread it does not keep the JVM
     * alive, and each startup schedules its own flush task on it.
     */
    private static final Timer flushTimer = new Timer("PythonDaemon-AutoFlushTimer", true);

    private final PythonManagingContainer container;
    /**
     * Set by start and nulled again on a failed start; it stays open until contextDestroyed closes
     * it.
     */
    private OverthereConnection connection;
    private OverthereProcess process;

    PythonDaemon(PythonManagingContainer container) {
        this.container = container;
    }

    void start(final ExecutionContext context) {
        context.logOutput("Starting Python daemon on " + container.getHost());
        connection = container.getHost().getConnection();
        logger.info("Starting Python daemon on {}", connection);

        // A failed start closes what it opened, since the daemon is never stored and stopped.
        try {
            final OverthereFile scriptFile = uploadDaemonScript();
            waitForDaemonStart(context, scriptFile);
        } catch (RuntimeException exc) {
            // Process is still null if the upload failed before waitForDaemonStart launched it.
            if (process != null) {
                process.destroy();
                process = null;
            }
            Closeables.closeQuietly(connection);
            connection = null;
            throw exc;
        }
    }

    protected OverthereFile uploadDaemonScript() {
        String script = generateDaemonScript();
        PythonStep.dumpPythonScript("daemon.py", script);
        return ScriptUtils.uploadScript(connection, "daemon.py", script);
    }

    /**
     * Layout is standard runtime, container runtime, connectFromDaemon(), the daemon loop, then
     * disconnectFromDaemon(); because the libraries live here, scripts sent to the daemon are
     * built without them in PythonStep.aggregateScript.
     */
    private String generateDaemonScript() {
        StringBuilder sb = new StringBuilder();
        sb.append(ScriptUtils.loadScriptDir(PythonStep.STANDARD_RUNTIME_PATH));
        sb.append(ScriptUtils.loadScriptDir(container.getRuntimePath()));
        sb.append("#\n");
        sb.append("connectFromDaemon()\n");
        sb.append(ScriptUtils.loadScript(DAEMON_SCRIPT));
        sb.append("#\n");
        sb.append("disconnectFromDaemon()\n");
        return sb.toString();
    }

    protected void waitForDaemonStart(final ExecutionContext context, OverthereFile scriptFile) {
        process = connection.startProcess(container.getScriptCommandLine(scriptFile));
        InputStreamReader stdout = new InputStreamReader(process.getStdout());

        final StringBuilder stdoutLineBuffer = new StringBuilder();
        // A one-element array because the anonymous task can only capture final locals but must
        // move the deadline; starting at 0 makes the first tick flush whatever is buffered.
        final long[] flushAfter = new long[1];
        TimerTask flushTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (stdoutLineBuffer) {
                    if (flushAfter[0] < System.currentTimeMillis()) {
                        // Auto-flush if deadline reached
                        if (stdoutLineBuffer.length() > 0) {
                            context.logOutput(stdoutLineBuffer.toString());
                            stdoutLineBuffer.setLength(0);
                        }
                        // Reset deadline
                        flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
                    }
                }
            }
        };
        // Example: the first tick at 5000 ms sees deadline 0, flushes and sets the deadline to
        // 10000; the ticks at 7000 and 9000 skip, and the one at 11000 flushes again, so a partial
        // line waits about 7 s at most.
        flushTimer.schedule(flushTask, FLUSH_DELAY_MS, FLUSH_CHECK_INTERVAL_MS);

        try {
            while (true) {
                // Reads one char at a time so an unfinished line stays in the buffer where the
                // timer task can flush it.
                int c = stdout.read();
                if (c == -1) {
                    break;
                }

                // Write to the line buffer (skipping newlines)
                if (c != '\r' && c != '\n') {
                    // Both this thread and the timer thread touch the buffer and deadline, so
                    // every access is under the buffer's lock.
                    synchronized (stdoutLineBuffer) {
                        stdoutLineBuffer.append((char) c);
                    }
                }

                // A complete line pushes the deadline forward so the timer does not also flush
                // right after it.
                if (c == '\n') {
                    // Flush line if it ends in a newline
                    synchronized (stdoutLineBuffer) {
                        // Reset deadline
                        flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;

                        String line = stdoutLineBuffer.toString();
                        context.logOutput(line);
                        stdoutLineBuffer.setLength(0);

                        // The marker line itself is logged before returning, and the finally still
                        // cancels the flush task.
                        if (line.startsWith(DAEMON_STARTED)) {
                            return;
                        }
                    }
                }
            }
            // If the stream has ended, we assume the daemon has exited
            captureStderr(context, process);
            // Stays -1 in the message when the wait is interrupted; the interrupt flag is restored
            // rather than swallowed.
            int result = -1;
            try {
                result = process.waitFor();
            } catch (InterruptedException e) {
                logger.error("Interrupted while waiting for " + process + " to complete");
                Thread.currentThread().interrupt();
            }
            throw new PythonDaemonException("Cannot start python daemon: exit code " + result);
        } catch (IOException e) {
            throw new PythonDaemonException("Cannot start python daemon", e);
        } finally {
            flushTask.cancel();
        }
    }

    /**
     * Reads stderr until end of stream, sending each line to the error log; it blocks until the
     * stream is closed.
     */
    private void captureStderr(final ExecutionContext context, OverthereProcess process) throws IOException {
        BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getStderr()));
        String line;
        while ((line = stderr.readLine()) != null) {
            context.logError(line);
        }
    }

    /**
     * Requires a started daemon; sends one run command and reads both streams until their end
     * markers, so calls must not overlap on the same daemon.
     */
    int executePythonScript(final ExecutionContext context, OverthereFile scriptFile) {
        try {
            logger.info("Executing Python script {} on {} (with daemon)", scriptFile, connection);

            // Write the command to the daemon
            String command = "runScriptFromDaemon(" + PythonVarsConverter.toPythonString(scriptFile.getPath()) + ")\n";
            OutputStream stdin = process.getStdin();
            stdin.write(command.getBytes());
            stdin.flush();

            // Capture the commands output
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getStdout()));
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getStderr()));
            // stderr is read on its own thread so the daemon cannot stall on a full stderr pipe
            // while this thread reads stdout; it stops at its end marker or at end of stream.
            Thread stderrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line;
                        while (!Thread.interrupted()) {
                            line = stderr.readLine();
                            if (line == null || line.equals(DAEMON_END_OF_STDERR_MARKER)) {
                                return;
                            }
                            context.logError(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "stderr printer for python daemon running on " + this);
            stderrThread.start();

            // Stays 0 when no exit value line arrives or its number does not parse; for example
            // "DEPLOYIT-DAEMON-EXIT-VALUE: 3" yields 3.
            int result = 0;
            String line;
            while (true) {
                line = stdout.readLine();
                // End of stream before the end marker means the daemon process went away
                // mid-script.
                if (line == null) {
                    throw new RuntimeIOException("Cannot execute script " + scriptFile.getPath() + " on " + container.getHost() + ": lost connection to the python daemon");
                }
                if (line.startsWith(DAEMON_EXIT_CODE_MARKER)) {
                    try {
                        result = Integer.parseInt(line.substring(DAEMON_EXIT_CODE_MARKER.length()));
                    } catch (NumberFormatException e) {
                        // Malformed exit code is ignored
                    }
                } else if (line.equals(DAEMON_END_OF_STDOUT_MARKER)) {
                    break;
                } else {
                    context.logOutput(line);
                }
            }
            // Waits until this script's stderr has been fully relayed, so the next call's reader
            // thread is the only one on the stream.
            try {
                stderrThread.join();
            } catch (InterruptedException e) {
                logger.error("Interrupted while waiting for " + stderrThread + " to complete");
                Thread.currentThread().interrupt();
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot execute script " + scriptFile.getPath() + " on " + container.getHost(), e);
        }
    }

    @Override
    public void contextDestroyed() {
        // Sends QUIT and waits for the process to exit; any failure is only logged, and the
        // connection is closed in finally either way.
        OutputStream stdin = process.getStdin();
        try {
            stdin.write("QUIT\r\n".getBytes());
            stdin.flush();
            process.waitFor();
        } catch (IOException e) {
            logger.error("Error stopping python daemon", e);
        } catch (RuntimeException e) {
            logger.error("Error stopping python daemon", e);
        } catch (InterruptedException e) {
            logger.error("Error stopping python daemon", e);
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(PythonDaemon.class);
}
