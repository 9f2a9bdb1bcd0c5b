/*
 * Single-method callback that is handed an ArchivedTask through doWithTask.
 */
package com.torrotro.deployit.task.archive.jcr;

import com.torrotro.deployit.task.archive.ArchivedTask;

public interface TaskCallback {
    void doWithTask(ArchivedTask task);
}
