package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

import java.io.File;

/**
 * The work directory of the request being handled on this thread. Directories are made under the
 * server's "work" directory, on first use.
 */
public final class WorkdirHolder {
    static final File BASE = new File("work");

    private static final ThreadLocal<WorkDir> WORKDIR = new ThreadLocal<>();

    private WorkdirHolder() {
    }

    public static void initWorkdir() {
        initWorkdir("");
    }

    public static void initWorkdir(String prefix) {
        WORKDIR.set(new WorkDir(BASE, prefix));
    }

    /** The request's work directory; one without a prefix when none was set up for it. */
    public static WorkDir get() {
        if (WORKDIR.get() == null) {
            initWorkdir();
        }
        return WORKDIR.get();
    }

    /** Forgets the directory (without removing it: a download may still need it). */
    public static void clear() {
        WORKDIR.remove();
    }
}
