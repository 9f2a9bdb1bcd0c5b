/*
 * Creates uniquely named scratch directories under one base directory and wraps each in a WorkDir.
 * postConstruct must run before newWorkDir, because the base File is set only there. A static
 * Monitor serialises the existence check and the mkdir across all instances in the JVM, so two
 * callers cannot claim the same name.
 */
package com.torrotro.deployit.repository;

import com.google.common.util.concurrent.Monitor;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkDirFactory {

	@Autowired
	private String baseWorkDirPath;

	private File baseWorkDir;

	private static final Monitor monitor = new Monitor();

	public WorkDirFactory() {
		// no-arg constructor, for Spring
	}

	@PostConstruct
	public void postConstruct() {
		baseWorkDir = new File(baseWorkDirPath);
		// mkdirs returns false when the directory already exists, so exists() accepts that case
		// too.
		if (baseWorkDir.mkdirs() || baseWorkDir.exists()) {
			// ok
		} else {
			throw new RuntimeIOException("Couldn't create the base work directory: " + baseWorkDirPath);
		}
	}

	/**
	 * This constructor sets only the path. Callers must still invoke postConstruct before
	 * newWorkDir.
	 */
	public WorkDirFactory(String baseWorkDirPath) {
		this.baseWorkDirPath = baseWorkDirPath;
	}

	/**
	 * Names are "workdir-" plus a millisecond timestamp, then no suffix, then -1, -2 and so on up
	 * to -98, plus ".tmp". That is at most 99 attempts before giving up.
	 */
	public WorkDir newWorkDir() {
		OverthereFile baseWorkDirOf = LocalFile.valueOf(baseWorkDir);
		AtomicInteger counter = new AtomicInteger(1);
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS");
		String prefix = "workdir-" + dateFormat.format(new Date());
		String numberedPrefix = "";
		String postfix = ".tmp";
		while(counter.get() < 100) {
			final OverthereFile workdir = baseWorkDirOf.getFile(prefix + numberedPrefix + postfix);
			monitor.enter();

			try {
				if (!workdir.exists()) {
					try {
						// Failures propagate out of newWorkDir, and the finally block still
						// releases the monitor.
						workdir.mkdir();
					} catch (RuntimeIOException e) {// NOSONAR
						throw e;
					}
					logger.debug("Created WorkDir {}", workdir);
					return new WorkDir(((LocalFile) workdir));
				}
			} finally {
				monitor.leave();
			}

			numberedPrefix = "-" + counter.getAndIncrement();
		}
		throw new RuntimeIOException("Cannot create WorkDir " + prefix);
	}


	private static final Logger logger = LoggerFactory.getLogger(WorkDirFactory.class);
}
