// Stand-in for the overthere library, written for this build: shared parts of connections
// (temporary files, working directory, running a command and feeding its output to handlers).
package com.torrotro.overthere.spi;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.OverthereProcessOutputHandler;
import com.torrotro.overthere.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.LoggerFactory;

public abstract class BaseOverthereConnection implements OverthereConnection {
    protected final ConnectionOptions options;
    protected final OperatingSystemFamily os;
    private OverthereFile workingDirectory;
    private OverthereFile tempDirectory;

    protected BaseOverthereConnection(ConnectionOptions options, OperatingSystemFamily os) {
        this.options = options == null ? new ConnectionOptions() : options;
        this.os = os;
    }

    /** Directory under which this connection makes its own temporary directory (option "tmp"). */
    protected abstract String defaultTemporaryDirectoryPath();

    @Override
    public OperatingSystemFamily getHostOperatingSystem() {
        return os;
    }

    @Override
    public ConnectionOptions getOptions() {
        return options;
    }

    @Override
    public OverthereFile getFile(OverthereFile parent, String child) {
        return parent.getFile(child);
    }

    @Override
    public OverthereFile getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public void setWorkingDirectory(OverthereFile workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    public boolean canStartProcess() {
        return true;
    }

    private synchronized OverthereFile tempDirectory() {
        if (tempDirectory == null) {
            OverthereFile root = getFile(String.valueOf(options.<Object>get("tmp", defaultTemporaryDirectoryPath())));
            tempDirectory = unique(root, "ot-", ".tmp");
            tempDirectory.mkdirs();
        }
        return tempDirectory;
    }

    private static OverthereFile unique(OverthereFile dir, String prefix, String suffix) {
        OverthereFile f;
        do {
            // Names are drawn again and again until one is free, with no limit on the number of
            // tries, whereas the library gives up after the count in its tmpFileCreationRetries
            // option.
            f = dir.getFile(prefix + Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36) + suffix);
        } while (f.exists());
        return f;
    }

    @Override
    public OverthereFile getTempFile(String nameTemplate) {
        OverthereFile holder = unique(tempDirectory(), "", "");
        holder.mkdir();
        return holder.getFile(nameTemplate == null || nameTemplate.trim().isEmpty() ? "tmp" : nameTemplate);
    }

    @Override
    public OverthereFile getTempFile(String prefix, String suffix) {
        return unique(tempDirectory(), prefix == null ? "" : prefix, suffix == null ? "" : suffix);
    }

    @Override
    public int execute(CmdLine commandLine) {
        return execute((OverthereExecutionOutputHandler) null, null, commandLine);
    }

    @Override
    public int execute(OverthereProcessOutputHandler handler, CmdLine commandLine) {
        return execute(new ToProcessHandler(handler, false), new ToProcessHandler(handler, true), commandLine);
    }

    @Override
    public int execute(OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler, CmdLine commandLine) {
        OverthereProcess process = startProcess(commandLine);
        // both outputs are pumped in threads of their own, so that this thread waits interruptibly (an abort destroys the command)
        Thread stdoutPump = new Thread(() -> pump(process.getStdout(), stdoutHandler), "stdout of " + commandLine);
        Thread stderrPump = new Thread(() -> pump(process.getStderr(), stderrHandler), "stderr of " + commandLine);
        stdoutPump.start();
        stderrPump.start();
        try {
            try {
                process.getStdin().close();
            } catch (IOException ignored) {
                // the command does not read its input
            }
            int exitCode = process.waitFor();
            stdoutPump.join();
            stderrPump.join();
            return exitCode;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            throw new RuntimeIOException("Interrupted while executing " + commandLine + " on " + this, e);
        }
    }

    private static void pump(InputStream in, OverthereExecutionOutputHandler handler) {
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(in)) {
            for (int c; (c = reader.read()) != -1; ) {
                if (handler == null) {
                    continue;
                }
                handler.handleChar((char) c);
                if (c == '\n') {
                    handler.handleLine(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (handler != null && line.length() > 0) {
                handler.handleLine(line.toString());
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read command output", e);
        }
    }

    /** Deletes this connection's temporary directory, if one was made; a failure is only logged. */
    @Override
    public void close() {
        OverthereFile dir;
        synchronized (this) {
            dir = tempDirectory;
            tempDirectory = null;
        }
        try {
            // The temporary directory is removed on every close, and no option can keep it,
            // whereas the library deletes it on disconnect only while its tmpDeleteOnDisconnect
            // option is true, which is the default.
            if (dir != null && dir.exists()) {
                dir.deleteRecursively();
            }
        } catch (RuntimeIOException e) {
            LoggerFactory.getLogger(getClass()).warn("Cannot remove temporary directory {}", dir, e);
        }
    }

    private static final class ToProcessHandler implements OverthereExecutionOutputHandler {
        private final OverthereProcessOutputHandler handler;
        private final boolean stderr;

        ToProcessHandler(OverthereProcessOutputHandler handler, boolean stderr) {
            this.handler = handler;
            this.stderr = stderr;
        }

        @Override
        public void handleLine(String line) {
            if (handler != null) {
                if (stderr) {
                    handler.handleErrorLine(line);
                } else {
                    handler.handleOutputLine(line);
                }
            }
        }

        @Override
        public void handleChar(char c) {
            if (handler != null && !stderr) {
                handler.handleOutput(c);
            }
        }
    }
}
