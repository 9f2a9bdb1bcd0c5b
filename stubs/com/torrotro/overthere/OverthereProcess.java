// Stand-in for the overthere library, written for this build: a running command on a host.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;

public interface OverthereProcess {
    OutputStream getStdin();

    InputStream getStdout();

    InputStream getStderr();

    int waitFor() throws InterruptedException;

    void destroy();

    int exitValue() throws IllegalThreadStateException;
}
