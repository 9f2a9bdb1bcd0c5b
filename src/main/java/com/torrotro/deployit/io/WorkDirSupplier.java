/*
 * Returns the same work directory on every call, whatever thread asks, unlike the supplier that
 * looks it up on the current thread.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.repository.WorkDir;

import java.io.Serializable;
import java.util.function.Supplier;

/** Always the work directory it was given. */
class WorkDirSupplier implements Supplier<WorkDir>, Serializable {
    private final WorkDir workDir;

    WorkDirSupplier(WorkDir workDir) {
        this.workDir = workDir;
    }

    @Override
    public WorkDir get() {
        return workDir;
    }
}
