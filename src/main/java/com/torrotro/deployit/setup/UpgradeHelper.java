/*
 * Brings an older installation's files into the current working directory in a fixed order.
 * Mandatory entries come first, each checked just before it is copied, so a missing one throws
 * after the earlier ones were already copied. Then come the optional entries and directories that
 * exist, and finally a printed reminder for each file to be checked by hand. Every copy goes
 * through one private method that asks before replacing an existing regular file unless forced,
 * and hands the work to the given copier.
 */
package com.torrotro.deployit.setup;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Copies the data of a previous installation into this server home: the mandatory files (which must
 * exist there), the optional ones that exist, and the given directories. Unless forced, an existing
 * file is not overwritten without a yes.
 */
public class UpgradeHelper {

    private final File previousInstallation;
    private final boolean force;
    private final FileCopier copier;

    public UpgradeHelper(String previousInstallation, boolean force, FileCopier copier) {
        this.previousInstallation = new File(previousInstallation);
        this.force = force;
        this.copier = copier;
        // Checked once the fields are set, so a wrong path fails at construction rather than at
        // the first copy.
        if (!this.previousInstallation.isDirectory()) {
            throw new IllegalArgumentException("The previous installation " + previousInstallation + " is not a directory");
        }
    }

    public void copyData(List<String> mandatory, List<String> dirs, List<String> filesToMention, List<String> optional) {
        for (String file : mandatory) {
            if (!new File(previousInstallation, file).exists()) {
                throw new IllegalStateException("The previous installation lacks " + file);
            }
            copy(file);
        }
        for (String file : optional) {
            if (new File(previousInstallation, file).exists()) {
                copy(file);
            }
        }
        for (String dir : dirs) {
            if (new File(previousInstallation, dir).isDirectory()) {
                copy(dir);
            }
        }
        for (String file : filesToMention) {
            System.out.println("Please check " + file + " of the previous installation by hand.");
        }
    }

    private void copy(String path) {
        // The target path is resolved against the process's working directory, not against the
        // previous installation or any stored home.
        File target = new File(path);
        // Only an existing regular file triggers the question. An existing directory is copied
        // into without asking. A no skips just this entry.
        if (target.isFile() && !force) {
            System.out.println(path + " exists. Overwrite it with the one of the previous installation?");
            if (!SetupHelperMethods.getBooleanResponse(false)) {
                return;
            }
        }
        try {
            copier.copy(new File(previousInstallation, path), target);
            System.out.println("Copied " + path);
        } catch (IOException e) {
            // An I/O failure stops the whole run, and entries copied before it are not undone.
            throw new IllegalStateException("Cannot copy " + path, e);
        }
    }
}
