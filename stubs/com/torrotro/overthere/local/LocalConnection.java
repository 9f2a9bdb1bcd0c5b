// Stand-in for the overthere library, written for this build: connection to the machine this JVM
// runs on; commands run through the OS shell with ProcessBuilder.
package com.torrotro.overthere.local;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.BaseOverthereConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalConnection extends BaseOverthereConnection {

    public LocalConnection(ConnectionOptions options) {
        super(options, System.getProperty("os.name").toLowerCase().startsWith("windows") ? OperatingSystemFamily.WINDOWS
                : System.getProperty("os.name").equalsIgnoreCase("z/OS") ? OperatingSystemFamily.ZOS : OperatingSystemFamily.UNIX);
    }

    /** A new local connection; closing it removes only its own temporary directory. */
    public static LocalConnection getLocalConnection() {
        return new LocalConnection(new ConnectionOptions());
    }

    @Override
    protected String defaultTemporaryDirectoryPath() {
        return System.getProperty("java.io.tmpdir");
    }

    @Override
    public OverthereFile getFile(String hostPath) {
        return new LocalFile(this, new File(hostPath));
    }

    @Override
    public OverthereProcess startProcess(CmdLine commandLine) {
        String line = commandLine.toCommandLine(os, false);
        ProcessBuilder builder = os == OperatingSystemFamily.WINDOWS ? new ProcessBuilder("cmd", "/c", line) : new ProcessBuilder("sh", "-c", line);
        if (getWorkingDirectory() != null) {
            builder.directory(new File(getWorkingDirectory().getPath()));
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot start " + commandLine + " on " + this, e);
        }
        return new OverthereProcess() {
            @Override
            public OutputStream getStdin() {
                return process.getOutputStream();
            }

            @Override
            public InputStream getStdout() {
                return process.getInputStream();
            }

            @Override
            public InputStream getStderr() {
                return process.getErrorStream();
            }

            @Override
            public int waitFor() throws InterruptedException {
                return process.waitFor();
            }

            @Override
            public void destroy() {
                process.descendants().forEach(ProcessHandle::destroy); // a shell's commands end with it
                process.destroy();
            }

            @Override
            public int exitValue() {
                return process.exitValue();
            }
        };
    }

    @Override
    public String toString() {
        return "local";
    }
}
