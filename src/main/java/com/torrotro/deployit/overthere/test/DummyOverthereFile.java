/*
 * Provides an in-memory OverthereFile that behaves as one readable, writable, non-existent regular
 * file with a fixed path and name. Moving to a parent or child yields a new instance on the same
 * connection. Reads return a one-byte stream, writes go to a byte buffer no one else holds, and
 * every mutating operation does nothing. The connection passed in is the only state kept.
 */
package com.torrotro.deployit.overthere.test;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.spi.BaseOverthereFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DummyOverthereFile extends BaseOverthereFile implements OverthereFile {
	/**
	 * Handed on to each file created by getParentFile and getFile, so navigation stays on one
	 * connection.
	 */
	private OverthereConnection connection;


	public DummyOverthereFile(OverthereConnection connection) {
		this.connection = connection;
	}

	@Override
	public String getPath() {
		return "path";
	}

	@Override
	public String getName() {
		return "name";
	}

	@Override
	public OverthereFile getParentFile() {
		return new DummyOverthereFile(connection);
	}

	@Override
	public OverthereFile getFile(String child) {
		return new DummyOverthereFile(connection);
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	/**
	 * The stream holds a single zero byte, so a reader sees one byte and then end of stream, while
	 * length still reports 0.
	 */
	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(new byte[1]);
	}

	@Override
	public OutputStream getOutputStream() {
		return new ByteArrayOutputStream();
	}

	@Override
	public void setExecutable(boolean executable) {
	}

	@Override
	public void delete() {
	}

	@Override
	public void deleteRecursively() {
	}

	@Override
	public List<OverthereFile> listFiles() {
		return new ArrayList<OverthereFile>();
	}

	@Override
	public void mkdir() {
	}

	@Override
	public void mkdirs() {
	}

	@Override
	public void renameTo(OverthereFile dest) {
	}

	@Override
	public String toString() {
		return "DummyOverthereFile";
	}
}
