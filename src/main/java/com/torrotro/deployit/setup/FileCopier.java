package com.torrotro.deployit.setup;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Copies a file or a directory tree from the previous installation into the server home. */
public class FileCopier {

    public void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            FileUtils.copyDirectory(from, to);
        } else {
            FileUtils.copyFile(from, to);
        }
    }
}
