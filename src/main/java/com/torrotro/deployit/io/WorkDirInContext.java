package com.torrotro.deployit.io;

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.repository.WorkDir;

import java.io.Serializable;
import java.util.function.Supplier;

/** The work directory of the work being done on the current thread when asked. */
class WorkDirInContext implements Supplier<WorkDir>, Serializable {
    @Override
    public WorkDir get() {
        return WorkdirHolder.get();
    }
}
