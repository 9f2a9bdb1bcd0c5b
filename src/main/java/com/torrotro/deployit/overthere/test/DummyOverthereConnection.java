/*
 * Implements OverthereConnection without a real host. It reports a UNIX system and hands out a new
 * DummyOverthereFile bound to itself for every path, temp file or working-directory request. Every
 * command execution answers exit code 0 without running anything. Started processes are
 * DummyOverthereProcess instances, though canStartProcess reports false. The connection keeps no
 * state, so setWorkingDirectory and close have no effect.
 */
package com.torrotro.deployit.overthere.test;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.OverthereProcessOutputHandler;
import com.torrotro.overthere.RuntimeIOException;

public class DummyOverthereConnection implements OverthereConnection {
	@Override
	public OperatingSystemFamily getHostOperatingSystem() {
		return OperatingSystemFamily.UNIX;
	}

	/**
	 * The requested path is ignored; getPath on the result returns the same fixed text whatever
	 * was asked for.
	 */
	@Override
	public OverthereFile getFile(String hostPath) {
		return new DummyOverthereFile(this);
	}

	@Override
	public OverthereFile getFile(OverthereFile parent, String child) {
		return new DummyOverthereFile(this);
	}

	@Override
	public OverthereFile getTempFile(String nameTemplate) {
		return new DummyOverthereFile(this);
	}

	@Override
	public OverthereFile getTempFile(String prefix, String suffix) throws RuntimeIOException {
		return new DummyOverthereFile(this);
	}


	@Override
	public OverthereFile getWorkingDirectory() {
		return new DummyOverthereFile(this);
	}

	@Override
	public void setWorkingDirectory(OverthereFile workingDirectory) {
	}

	@Override
	public int execute(OverthereProcessOutputHandler handler, CmdLine commandLine) {
		return 0;
	}

	@Override
	public int execute(CmdLine commandLine) {
		return 0;
	}

	@Override
	public int execute(OverthereExecutionOutputHandler stdoutHandler, OverthereExecutionOutputHandler stderrHandler, CmdLine commandLine) {
		return 0;
	}

	@Override
	public OverthereProcess startProcess(CmdLine commandLine) {
		return new DummyOverthereProcess();
	}

	@Override
	public boolean canStartProcess() {
		return false;
	}

	@Override
	public void close() {
	}

	/**
	 * Returns null, so callers get no options object to read.
	 */
	@Override
	public ConnectionOptions getOptions() {
		return null;
	}


}
