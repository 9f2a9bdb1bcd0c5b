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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A python "daemon".
 * <p/>
 * Uploads {@value #DAEMON_SCRIPT} together with the runtime, starts it and then issues a {@code runScriptFromDaemon()} call for every script to execute.
 */
class PythonDaemon implements ExecutionContextListener {

	private static final Logger logger = LoggerFactory.getLogger(PythonDaemon.class);

	private static final String DAEMON_SCRIPT = "python/daemon/daemon.py";

	/**
	 * Marker written by {@link #DAEMON_SCRIPT the python script} to indicate that it is ready to accept input.
	 */
	private static final String DAEMON_STARTED = "DEPLOYIT-DAEMON-STARTED";

	/**
	 * Marker written by python daemon to report the exit code of the script.
	 */
	private static final String DAEMON_EXIT_CODE_MARKER = "DEPLOYIT-DAEMON-EXIT-VALUE: ";

	/**
	 * Marker written by {@link #DAEMON_SCRIPT the python daemon} to signal the end of script stdout.
	 */
	private static final String DAEMON_END_OF_STDOUT_MARKER = "DEPLOYIT-DAEMON-END-OF-STDOUT";

	/**
	 * Marker written by {@link #DAEMON_SCRIPT the python daemon} to signal the end of script stderr.
	 */
	private static final String DAEMON_END_OF_STDERR_MARKER = "DEPLOYIT-DAEMON-END-OF-STDERR";

	/**
	 * After this many milliseconds, any incomplete output is sent over the wire.
	 */
	private static final int FLUSH_DELAY_MS = 5000;

	/**
	 * Timer that flushes everything every {@value #FLUSH_CHECK_INTERVAL_MS} milliseconds if it has been dormant for more than {@link #FLUSH_DELAY_MS} milliseconds.
	 * This ensures the user gets to see this output at some point
	 */
	private static final int FLUSH_CHECK_INTERVAL_MS = 2000;
	
	/**
	 * One timer thread serves every daemon, and it is a daemon thread, so it never keeps the JVM
	 * alive. Each start schedules its own task and cancels only that task, never the shared Timer.
	 */
	private static final Timer flushTimer = new Timer("PythonDaemon-AutoFlushTimer", true);

	private final PythonManagingContainer container;

	private OverthereConnection connection;

	private OverthereProcess process;

	PythonDaemon(PythonManagingContainer container) {
		this.container = container;
	}

	/**
	 * Starts this python daemon.
	 */
	void start(final ExecutionContext context) {
		context.logOutput("Starting Python daemon on " + container.getHost());
		connection = container.getHost().getConnection();
		logger.info("Starting Python daemon on {}", connection);
		// A failed start closes what it opened, since the daemon is never stored and stopped.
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

	/**
	 * Uploads {@value #DAEMON_SCRIPT} to the target host.
	 */
	protected OverthereFile uploadDaemonScript() {
		String daemonScript = generateDaemonScript();
		PythonStep.dumpPythonScript("daemon.py", daemonScript);
		return ScriptUtils.uploadScript(connection, "daemon.py", daemonScript);
	}

	/**
	 * Order matters: the standard runtime, then the container runtime (a later top-level
	 * definition with the same name replaces an earlier one), then connect, the daemon loop
	 * itself, then disconnect.
	 */
	private String generateDaemonScript() {
		StringBuilder b = new StringBuilder();
		b.append(ScriptUtils.loadScriptDir(PythonStep.STANDARD_RUNTIME_PATH));
		b.append(ScriptUtils.loadScriptDir(container.getRuntimePath()));
		b.append("#\nconnectFromDaemon()\n");
		b.append(ScriptUtils.loadScript(DAEMON_SCRIPT));
		b.append("#\ndisconnectFromDaemon()\n");
		return b.toString();
	}

	/**
	 * Waits for the daemon to have started. This is signaled by the {@value #DAEMON_STARTED} line on stdout.
	 */
	protected void waitForDaemonStart(final ExecutionContext context, OverthereFile uploadedDaemonScript) {
		// This process is kept for the lifetime of the daemon; executePythonScript and
		// contextDestroyed use its streams.
		process = connection.startProcess(container.getScriptCommandLine(uploadedDaemonScript));
		final InputStreamReader stdout = new InputStreamReader(process.getStdout());

		final StringBuilder stdoutLineBuffer = new StringBuilder();

		// One-element array so the anonymous TimerTask can move the deadline. It is read and
		// written only while holding the stdoutLineBuffer lock.
		final long[] flushAfter = new long[1];

		// Flushes a partial line (one with no newline yet) once the deadline has passed. Example:
		// a line completes at t, giving a deadline of t+5000; the checks at t+2000 and t+4000
		// skip, and the check at t+6000 flushes.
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
		// The first run comes after FLUSH_DELAY_MS. flushAfter starts at 0, so that first check
		// always flushes whatever is buffered.
		flushTimer.schedule(flushTimerTask, FLUSH_DELAY_MS, FLUSH_CHECK_INTERVAL_MS);
		try {
			for (;;) {
				// Reads one character at a time so that text without a newline can still be picked
				// up by the flush task.
				int cInt = stdout.read();
				if (cInt == -1)
					break;
				char c = (char) cInt;

				// '\r' is dropped so CRLF output logs without a trailing carriage return. Only
				// '\n' ends a line.
				if (c != '\r' && c != '\n') {
					synchronized (stdoutLineBuffer) {
						stdoutLineBuffer.append(c);
					}
				}
				if (c == '\n') {
					synchronized (stdoutLineBuffer) {
						// Pushing the deadline forward on every complete line stops the timer from
						// flushing the start of the next line straight away.
						flushAfter[0] = System.currentTimeMillis() + FLUSH_DELAY_MS;
						String stdoutLine = stdoutLineBuffer.toString();
						context.logOutput(stdoutLine);
						stdoutLineBuffer.setLength(0);
						// Returns on the marker with the process still running. The finally block
						// still cancels the flush task.
						if (stdoutLine.startsWith(DAEMON_STARTED)) {
							return;
						}
					}
				}
			}

			// Reaching this point means stdout hit end of stream before the marker, so the daemon
			// has died. Stderr is drained to show why before reading the exit code.
			captureStderr(context, process);

			// Stays -1 if the wait is interrupted.
			int exitCode = -1;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException exc) {
				logger.error("Interrupted while waiting for " + process + " to complete");
				Thread.currentThread().interrupt();
			}
			throw new PythonDaemonException("Cannot start python daemon: exit code " + exitCode);
		} catch (IOException exc) {
			throw new PythonDaemonException("Cannot start python daemon", exc);
		} finally {
			flushTimerTask.cancel();
		}
	}

	private void captureStderr(final ExecutionContext context, OverthereProcess daemonProcess) throws IOException {
		// capture stderr
		BufferedReader stderr = new BufferedReader(new InputStreamReader(daemonProcess.getStderr()));
		for (;;) {
			String stderrLine = stderr.readLine();
			if (stderrLine == null)
				break;
			context.logError(stderrLine);
		}
	}


	/**
	 * Execute a python script using the running daemon. Stdout is read until the end-of-stdout marker, stderr is printed by a separate thread.
	 */
	int executePythonScript(final ExecutionContext ctx, OverthereFile script) {
		try {
			logger.info("Executing Python script {} on {} (with daemon)", script, connection);

			String daemonLine = "runScriptFromDaemon(" + PythonVarsConverter.toPythonString(script.getPath()) + ")\n";
			OutputStream stdin = process.getStdin();
			stdin.write(daemonLine.getBytes());
			stdin.flush();

			final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getStdout()));
			final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getStderr()));

			Thread stderrThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.interrupted()) {
							String stderrLine = stderr.readLine();
							// The thread ends at the end-of-stderr marker or at end of stream. The
							// marker itself is never logged.
							if (stderrLine == null || stderrLine.equals(DAEMON_END_OF_STDERR_MARKER)) {
								return;
							}
							ctx.logError(stderrLine);
						}
					} catch (InterruptedIOException ie) {
						Thread.currentThread().interrupt();
					} catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}, "stderr printer for python daemon running on " + this);
			stderrThread.start();

			// Stays 0 if no exit-code marker arrives or its number does not parse, so such a run
			// counts as success.
			int exitCode = 0;
			for (;;) {
				String stdoutLine = stdout.readLine();
				if (stdoutLine == null) {
					// A null line means the daemon closed stdout before sending the end-of-stdout
					// marker.
					throw new RuntimeIOException("Cannot execute script " + script.getPath() + " on " + container.getHost() + ": lost connection to the python daemon");
				}
				if (stdoutLine.startsWith(DAEMON_EXIT_CODE_MARKER)) {
					try {
						exitCode = Integer.parseInt(stdoutLine.substring(DAEMON_EXIT_CODE_MARKER.length()));
					} catch (NumberFormatException ignored) {
					}
					// The exit-code line is protocol only and is never logged as output.
					continue;
				}
				if (stdoutLine.equals(DAEMON_END_OF_STDOUT_MARKER)) {
					try {
						// Waiting here ensures every stderr line of this script is logged before
						// returning. It also keeps this thread from reading the next script's
						// stderr.
						stderrThread.join();
					} catch (InterruptedException exc) {
						logger.error("Interrupted while waiting for " + stderrThread + " to complete");
						Thread.currentThread().interrupt();
					}
					return exitCode;
				}
				if (stdoutLine.equals(DAEMON_END_OF_STDERR_MARKER)) {
					// When this marker shows up on stdout, it stops the stderr thread instead of
					// being logged.
					stderrThread.interrupt();
					continue;
				}
				ctx.logOutput(stdoutLine);
			}
		} catch (IOException exc) {
			throw new RuntimeIOException("Cannot execute script " + script.getPath() + " on " + container.getHost(), exc);
		}
	}

	/**
	 * Shuts down the python daemon.
	 */
	@Override
	public void contextDestroyed() {
		// Asks the daemon to quit and waits for it. The connection is closed whatever the outcome.
		OutputStream stdin = process.getStdin();
		try {
			stdin.write("QUIT\r\n".getBytes());
			stdin.flush();
			process.waitFor();
		} catch (IOException exc) {
			logger.error("Error stopping python daemon", exc);
		} catch (RuntimeException exc) {
			logger.error("Error stopping python daemon", exc);
		} catch (InterruptedException exc) {
			logger.error("Error stopping python daemon", exc);
		} finally {
			Closeables.closeQuietly(connection);
		}
	}

}
