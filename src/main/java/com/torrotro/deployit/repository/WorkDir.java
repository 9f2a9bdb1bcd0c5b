/*
 * Gives out files under a working directory that is either supplied ready-made or created on first
 * demand under a base directory with a prefixed, timestamped name. newFile, getPath, delete and
 * toString all go through the synchronized workDir accessor. Because of that, even logging or
 * deleting an unused instance triggers the directory's initialization.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Preconditions;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a single, lazily created directory under a fixed root and creates new files
 * in unique folders below that directory.
 */
public class WorkDir implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(WorkDir.class);

    /**
     * Set only by the first constructor; with the second constructor it stays null and is read
     * only if workDir is null.
     */
    private LocalFile baseWorkDir;
    private String prefix;
    private LocalFile workDir;

    public WorkDir(File baseWorkDir, String workDirPrefix) {
        this.baseWorkDir = LocalFile.from(baseWorkDir);
        this.prefix = workDirPrefix;
    }

    public WorkDir(LocalFile workDir) {
        this.workDir = workDir;
    }

    /**
     * Synchronized so that concurrent first calls initialize a single folder.
     */
    private synchronized LocalFile workDir() {
        if (this.workDir == null) {
            this.workDir = initWorkDir(baseWorkDir, this.prefix);
        }
        return workDir;
    }

    public LocalFile newFile(String filename) {
        LocalFile workDir = workDir();
        // Fails with IllegalStateException when the directory is gone, for example after delete,
        // since delete does not clear the field.
        Preconditions.checkState(workDir.exists(), "Cannot create a new file when workDir [%s] does not exist.", workDir);
        // Each call gets its own unique folder named from "artifact", so two files with the same
        // name do not collide.
        return (LocalFile) OverthereUtils.getUniqueFolder(workDir, "artifact").getFile(filename);
    }

    public String getPath() {
        return workDir().getPath();
    }

    public void delete() {
        logger.debug("Deleting workDir {}", this);
        LocalFile workDir = workDir();
        if (workDir.exists()) {
            try {
                workDir.deleteRecursively();
            } catch (Exception e) {
                logger.warn("Could not delete [{}]; you can do this manually.", workDir.getPath());
                logger.debug(String.format("The reason is: %s", e.getMessage()), e);
            }
        } else {
            logger.debug("Workdirectory {} already deleted.", this);
        }
    }

    @Override
    public String toString() {
        return "WorkDir[" + getPath() + "]";
    }

    private static LocalFile initWorkDir(LocalFile baseWorkDir, String baseName) {
        // A null or blank prefix falls back to "workdir"; for example, a prefix of "  " gives
        // "workdir-" followed by the timestamp.
        OverthereFile uniqueFolder = OverthereUtils.getUniqueFolder(baseWorkDir, workDirPrefix(isBlank(baseName) ? "workdir" : baseName));
        logger.info("Working directory initialized in {}", uniqueFolder);
        return (LocalFile) uniqueFolder;
    }

    private static String workDirPrefix(String baseName) {
        // A new instance is made on each call because SimpleDateFormat is not safe to share across
        // threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS");
        return baseName + "-" + dateFormat.format(new Date());
    }

    private static boolean isBlank(String workdirPrefix) {
        return workdirPrefix == null || workdirPrefix.trim().isEmpty();
    }
}
