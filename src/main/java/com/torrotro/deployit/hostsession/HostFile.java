/*
 * Abstracts a file or directory on a host reached through a HostSession. It offers File-like
 * queries, listing, creation and deletion, plus transfer both ways. get reads content out as a
 * stream, into a stream or into a local file, and put writes it from a stream, a local file or a
 * Spring Resource. Failures surface as the unchecked RuntimeIOException.
 */
package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * A file or directory on the host of a {@link HostSession}.
 */
public interface HostFile {
	HostSession getSession();

	String getPath();

	String getName();

	String getParent();

	HostFile getParentFile();

	HostFile getFile(String name) throws RuntimeIOException;

	boolean exists() throws RuntimeIOException;

	boolean isDirectory() throws RuntimeIOException;

	long length() throws RuntimeIOException;

	boolean canRead() throws RuntimeIOException;

	boolean canWrite() throws RuntimeIOException;

	boolean canExecute() throws RuntimeIOException;

	List<String> list() throws RuntimeIOException;

	List<HostFile> listFiles() throws RuntimeIOException;

	void mkdir() throws RuntimeIOException;

	void mkdirs() throws RuntimeIOException;

	boolean delete() throws RuntimeIOException;

	boolean deleteRecursively() throws RuntimeIOException;

	/** Deletes the directory tree except entries named {@code exclusion}. */
	boolean deleteRecursively(String exclusion) throws RuntimeIOException;

	/**
	 * The caller owns the returned stream and must close it.
	 */
	InputStream get() throws RuntimeIOException;

	void get(OutputStream out) throws RuntimeIOException;

	void get(File file) throws RuntimeIOException;

	/**
	 * Returns a stream that writes this file; length is the byte count the caller intends to
	 * write, and LocalHostFile ignores it.
	 */
	OutputStream put(long length) throws RuntimeIOException;

	/**
	 * The length may be -1 when unknown, as LocalHostFile.put(Resource) passes it.
	 */
	void put(InputStream in, long length) throws RuntimeIOException;

	void put(File file) throws RuntimeIOException;

	void put(Resource resource) throws RuntimeIOException;
}
