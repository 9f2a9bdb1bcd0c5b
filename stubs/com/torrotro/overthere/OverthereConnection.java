// Stand-in for the overthere library, written for this build: a connection to a host that runs
// commands and hands out files; close() removes the connection's temporary directory.
package com.torrotro.overthere;

import java.io.Closeable;

public interface OverthereConnection extends Closeable {
    OperatingSystemFamily getHostOperatingSystem();

    OverthereFile getFile(String hostPath);

    OverthereFile getFile(OverthereFile parent, String child);

    /** A not yet existing file with this name in a new directory under the connection's temporary directory. */
    OverthereFile getTempFile(String nameTemplate);

    /** A not yet existing file named prefix + unique part + suffix in the connection's temporary directory. */
    OverthereFile getTempFile(String prefix, String suffix) throws RuntimeIOException;

    OverthereFile getWorkingDirectory();

    void setWorkingDirectory(OverthereFile workingDirectory);

    int execute(OverthereProcessOutputHandler handler, CmdLine commandLine);

    int execute(CmdLine commandLine);

    int execute(OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler, CmdLine commandLine);

    OverthereProcess startProcess(CmdLine commandLine);

    boolean canStartProcess();

    @Override
    void close();

    ConnectionOptions getOptions();
}
