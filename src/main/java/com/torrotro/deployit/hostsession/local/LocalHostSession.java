/*
 * Works with files and runs commands on the local machine for a host of the given operating system
 * family. Temporary files go into one directory per session, created on the first getTempFile call
 * and deleted recursively by close; a later call creates a new directory. Commands start through
 * ProcessBuilder with extra environment entries. execute pumps stdout on the calling thread and
 * stderr on a second thread into the callback handler, then waits for the exit code.
 */
package com.torrotro.deployit.hostsession.local;

import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CmdLine;
import com.torrotro.deployit.hostsession.CommandExecution;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.springframework.core.io.Resource;

/**
 * A session on the machine this server runs on: files through java.io, commands through ProcessBuilder.
 * Temporary files live in a directory of the session, removed on close.
 */
public class LocalHostSession implements HostSession {

	private final OperatingSystemFamily os;
	/**
	 * Null until the first temporary file is requested, and again after close.
	 */
	private File tempDir;

	public LocalHostSession(OperatingSystemFamily os) {
		this.os = os;
	}

	public OperatingSystemFamily getHostOperatingSystem() {
		return os;
	}

	public void close() {
		if (tempDir != null)
			new LocalHostFile(this, tempDir).deleteRecursively();
		// Cleared even when deletion fails, so the session drops the old directory either way.
		tempDir = null;
	}

	public HostFile getFile(String filePath) {
		return new LocalHostFile(this, new File(filePath));
	}

	public HostFile getFile(HostFile parent, String filePath) {
		// Uses only the parent's path string, so any HostFile is treated as a local path.
		return new LocalHostFile(this, new File(parent.getPath(), filePath));
	}

	public HostFile getTempFile(String prefix) {
		return getTempFile(prefix, "");
	}

	public HostFile getTempFile(String prefix, String suffix) {
		try {
			if (tempDir == null)
				tempDir = Files.createTempDirectory("deployit-session").toFile();
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot create a temporary directory", e);
		}
		// Picks the first free name: prefix+suffix, then prefix1+suffix, prefix2+suffix and so on.
		// For prefix app and suffix .war with app.war present, it gives app1.war. The file is not
		// created here, so the name is free only at the moment of the check.
		File f = new File(tempDir, prefix + suffix);
		for (int i = 1; f.exists(); i++)
			f = new File(tempDir, prefix + i + suffix);
		return new LocalHostFile(this, f);
	}

	public int execute(CommandExecutionCallbackHandler handler, String... commandPieces) {
		return execute(handler, Collections.<String, String>emptyMap(), commandPieces);
	}

	public int execute(CommandExecutionCallbackHandler handler, CmdLine cmdLine) {
		return execute(handler, cmdLine.toCommandArray());
	}

	public int execute(CommandExecutionCallbackHandler handler, Map<String, String> environment, CmdLine cmdLine) {
		return execute(handler, environment, cmdLine.toCommandArray());
	}

	/**
	 * Stdout is read on the calling thread while stderr drains on its own thread, so neither pipe
	 * fills up and blocks the process. As a result, the handler receives calls from two threads at
	 * once.
	 */
	public int execute(final CommandExecutionCallbackHandler handler, Map<String, String> environment, String... commandPieces) {
		final CommandExecution ce = start(environment, commandPieces);
		Thread err = new Thread(new Runnable() {
			public void run() {
				pump(ce.getStderr(), handler, true);
			}
		});
		err.start();
		pump(ce.getStdout(), handler, false);
		// Runs only after stdout reaches end of stream. Joining the stderr thread afterwards
		// ensures every error line is handled before the exit code returns. An interrupt during
		// the join restores the flag and still returns rc.
		int rc = ce.waitFor();
		try {
			err.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return rc;
	}

	private static void pump(InputStream in, CommandExecutionCallbackHandler handler, boolean error) {
		// Lines are decoded with the platform default charset.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (error)
					handler.handleErrorLine(line);
				else
					handler.handleOutputLine(line);
			}
		} catch (IOException e) {
			// In the stderr thread this ends only that thread. On the calling thread it aborts
			// execute before waitFor.
			throw new RuntimeIOException(e);
		}
	}

	public CommandExecution startExecute(String... cmdLine) {
		return start(Collections.<String, String>emptyMap(), cmdLine);
	}

	public CommandExecution startExecute(CmdLine cmdLine) {
		return startExecute(cmdLine.toCommandArray());
	}

	private CommandExecution start(Map<String, String> environment, String... command) {
		ProcessBuilder pb = new ProcessBuilder(command);
		// The given entries go on top of the environment inherited from this process, replacing
		// variables of the same name.
		pb.environment().putAll(environment);
		try {
			final Process p = pb.start();
			// The returned handle exposes the process's raw streams; the caller must drain stdout
			// and stderr itself.
			return new CommandExecution() {
				public OutputStream getStdin() {
					return p.getOutputStream();
				}

				public InputStream getStdout() {
					return p.getInputStream();
				}

				public InputStream getStderr() {
					return p.getErrorStream();
				}

				public int waitFor() {
					try {
						return p.waitFor();
					} catch (InterruptedException e) {
						// Restores the interrupt flag before turning the interruption into a
						// RuntimeIOException.
						Thread.currentThread().interrupt();
						throw new RuntimeIOException("Interrupted while waiting for " + String.join(" ", command), e);
					}
				}
			};
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot execute " + String.join(" ", command), e);
		}
	}

	public HostFile copyToTemporaryFile(File file) {
		// Named after the source file, with a counter inserted when that name is already taken in
		// the session's temporary directory.
		HostFile f = getTempFile(file.getName());
		f.put(file);
		return f;
	}

	public HostFile copyToTemporaryFile(Resource resource) {
		// A resource without a file name gets the prefix resource.
		HostFile f = getTempFile(resource.getFilename() == null ? "resource" : resource.getFilename());
		f.put(resource);
		return f;
	}
}
