/*
 * Wraps the list of FullTaskInfo that FullTaskInfo.asFullList builds from the given tasks, and
 * exposes that list with its size, emptiness and string form.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

public class FullTaskInfos {

    private final List<FullTaskInfo> fullTaskInfoList;

    /**
     * The conversion happens once, here, and later calls all read the same stored list.
     */
    public FullTaskInfos(List<TaskWithSteps> tasks) {
        this.fullTaskInfoList = FullTaskInfo.asFullList(tasks);
    }

    public List<FullTaskInfo> getTasks() {
        return fullTaskInfoList;
    }

    public int size() {
        return fullTaskInfoList.size();
    }

    public boolean isEmpty() {
        return fullTaskInfoList.isEmpty();
    }

    @Override
    public String toString() {
        return fullTaskInfoList.toString();
    }
}
