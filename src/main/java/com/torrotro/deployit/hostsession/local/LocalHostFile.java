/*
 * Implements HostFile over a java.io.File on this machine, paired with its LocalHostSession.
 * Queries delegate straight to File, while listing, directory creation and stream opening turn
 * failures into RuntimeIOException. The transfer variants sit on the stream methods: put(File) and
 * put(Resource) open an input stream and call put(InputStream, long), which writes through
 * put(long).
 */
package com.torrotro.deployit.hostsession.local;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * A file on the local host.
 */
public class LocalHostFile implements HostFile {

	private final LocalHostSession session;
	private final File file;

	public LocalHostFile(LocalHostSession session, File file) {
		this.session = session;
		this.file = file;
	}

	public HostSession getSession() {
		return session;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getName() {
		return file.getName();
	}

	public String getParent() {
		return file.getParent();
	}

	/**
	 * Resolves against the absolute path first, so a relative name such as a.txt still gets the
	 * working directory as its parent instead of a null File.
	 */
	public HostFile getParentFile() {
		return new LocalHostFile(session, file.getAbsoluteFile().getParentFile());
	}

	public HostFile getFile(String name) {
		return new LocalHostFile(session, new File(file, name));
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public long length() {
		return file.length();
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		return file.canWrite();
	}

	public boolean canExecute() {
		return file.canExecute();
	}

	public List<String> list() {
		// File.list returns null when the path is not a directory or cannot be read. That case
		// becomes an exception, while an empty directory gives an empty list.
		String[] names = file.list();
		if (names == null)
			throw new RuntimeIOException("Cannot list " + file);
		return Arrays.asList(names);
	}

	public List<HostFile> listFiles() {
		List<HostFile> files = new ArrayList<HostFile>();
		for (String each : list())
			files.add(getFile(each));
		return files;
	}

	/**
	 * Unlike mkdirs, this fails when the directory already exists or its parent is missing.
	 */
	public void mkdir() {
		if (!file.mkdir())
			throw new RuntimeIOException("Cannot create directory " + file);
	}

	public void mkdirs() {
		// mkdirs returns false for a directory that already exists, so the isDirectory check keeps
		// that case from counting as a failure.
		if (!file.mkdirs() && !file.isDirectory())
			throw new RuntimeIOException("Cannot create directory " + file);
	}

	public boolean delete() {
		return file.delete();
	}

	/**
	 * Passing null as the exclusion matches no name, so everything is deleted and the result
	 * reflects the real outcome.
	 */
	public boolean deleteRecursively() {
		return deleteRecursively(null);
	}

	/**
	 * Deletes children depth-first, skipping every entry named exclusion, with its whole subtree,
	 * at any level. Failures of child deletions are not reported.
	 */
	public boolean deleteRecursively(String exclusion) {
		if (file.isDirectory())
			for (HostFile each : listFiles())
				if (!each.getName().equals(exclusion))
					each.deleteRecursively(exclusion);
		// True when the file is gone or its deletion succeeded, and always true when an exclusion
		// is given, since a kept entry can leave its directory non-empty. With exclusion keep and
		// tree d/{keep, x/{keep, y}}, only y is removed, x and d stay, and the result is true.
		return !file.exists() || file.delete() || exclusion != null;
	}

	/**
	 * The caller must close the returned stream.
	 */
	public InputStream get() {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot read " + file, e);
		}
	}

	/**
	 * Closes only the stream it opened; out stays open for the caller.
	 */
	public void get(OutputStream out) {
		try (InputStream in = get()) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot read " + file, e);
		}
	}

	/**
	 * Copies through commons-io straight from the file, without going through get.
	 */
	public void get(File target) {
		try {
			FileUtils.copyFile(file, target);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot copy " + file + " to " + target, e);
		}
	}

	/**
	 * The length is ignored. FileOutputStream creates or truncates the file, and the caller must
	 * close the stream.
	 */
	public OutputStream put(long length) {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot write " + file, e);
		}
	}

	/**
	 * Try-with-resources closes only the output; the input stream stays with the caller.
	 */
	public void put(InputStream in, long length) {
		try (OutputStream out = put(length)) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot write " + file, e);
		}
	}

	/**
	 * Passes the source file's length. An IOException from opening or closing the source is
	 * reported as a read failure, while write failures arrive already wrapped from
	 * put(InputStream, long).
	 */
	public void put(File source) {
		try (InputStream in = new FileInputStream(source)) {
			put(in, source.length());
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot read " + source, e);
		}
	}

	/**
	 * Passes -1 as the unknown length, which this class ignores.
	 */
	public void put(Resource resource) {
		try (InputStream in = resource.getInputStream()) {
			put(in, -1);
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot read " + resource, e);
		}
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
