package com.torrotro.deployit.hostsession;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handle to a command that is still running. The caller feeds stdin, reads stdout and stderr, then
 * calls waitFor for the exit code.
 */
public interface CommandExecution {

    /**
     * Retrieves a stream which feeds the stdin of the command.
     *
     * @return an output stream which will feed the command stdin
     */
    OutputStream getStdin();

    /**
     * Retrieves a stream which feeds the stdout of the command.
     *
     * @return an input stream backed by the command stdout
     */
    InputStream getStdout();

    /**
     * Retrieves a stream which feeds the stderr of the command.
     *
     * @return an input stream backed by the command stderr
     */
    InputStream getStderr();

    /**
     * Waits for the command to complete execution and obtains its exit code.
     *
     * @return the exit code of the command
     */
    int waitFor();
}
