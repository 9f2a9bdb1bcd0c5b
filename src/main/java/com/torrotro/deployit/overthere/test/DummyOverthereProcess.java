/*
 * Stands in for a process that has already finished with exit code 0. Stdout and stderr each yield
 * a single zero byte, stdin is a new buffer on every call, and destroy does nothing.
 */
package com.torrotro.deployit.overthere.test;

import com.torrotro.overthere.OverthereProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DummyOverthereProcess implements OverthereProcess {
	@Override
	public OutputStream getStdin() {
		return new ByteArrayOutputStream();
	}

	@Override
	public InputStream getStdout() {
		return new ByteArrayInputStream(new byte[1]);
	}

	@Override
	public InputStream getStderr() {
		return new ByteArrayInputStream(new byte[1]);
	}

	@Override
	public int waitFor() throws InterruptedException {
		return 0;
	}

	@Override
	public void destroy() {
	}

	@Override
	public int exitValue() throws IllegalThreadStateException {
		return 0;
	}
}
