package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

/**
 * Runs work in the request's work directory and removes the directory afterwards: always, or only
 * when the work fails (a download registered from it still needs it).
 */
public final class WorkDirTemplate {

    private WorkDirTemplate() {
    }

    public interface Callback<T> {
        T doWithWorkdir(WorkDir workDir);
    }

    public static <T> T cleanOnException(Callback<T> callback) {
        WorkDir workDir = WorkdirHolder.get();
        try {
            return callback.doWithWorkdir(workDir);
        } catch (RuntimeException | Error e) {
            workDir.delete();
            throw e;
        }
    }

    public static <T> T cleanOnFinally(Callback<T> callback) {
        WorkDir workDir = WorkdirHolder.get();
        try {
            return callback.doWithWorkdir(workDir);
        } finally {
            workDir.delete();
        }
    }
}
