/*
 * Keeps tasks keyed by id in a concurrent map and saves and restores them with Java serialization.
 * register needs a set id that is not already present. retrieve, remove and tasks read the map
 * directly. writeRecovery writes only DeploymentTask instances as one list, and recover reads that
 * list back and puts each task under its id, replacing any entry with the same id.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class Registry {
    private ConcurrentMap<String, Task> reg = new ConcurrentHashMap<String, Task>();

    void register(Task task) {
        Preconditions.checkArgument(task.getId() != null, "task ID should have been set.");
        // putIfAbsent returns the existing task for a duplicate id, which fails the check with
        // IllegalStateException and keeps the first task.
        Preconditions.checkState(reg.putIfAbsent(task.getId(), task) == null);
    }

    public Task retrieve(String id) {
        return reg.get(id);
    }

    public void remove(String taskId) {
        reg.remove(taskId);
    }

    public Collection<Task> tasks() {
        // Returns the map's live values view, so later registrations and removals show through it.
        return reg.values();
    }

    public void writeRecovery(ObjectOutputStream objectOutputStream) throws IOException {
        // The filtered view is copied into a list, so a snapshot is written rather than a view
        // over the live map.
        Collection<Task> deploymentTasks = Lists.newArrayList(Collections2.filter(reg.values(), new Predicate<Task>() {
            @Override
            public boolean apply(Task task) {
                return task instanceof DeploymentTask;
            }}));

        objectOutputStream.writeObject(deploymentTasks);
    }

    public void recover(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        Object task = objectInputStream.readObject();
        // Input that is not a Collection is ignored without error.
        if (task instanceof Collection<?>) {
            @SuppressWarnings("unchecked")
            Collection<Task> tasks = (Collection<Task>) task;
            for (Task t: tasks) {
                reg.put(t.getId(), t);
            }
        }
    }

    public boolean hasInProgressTasks() {
        // True whenever any task is registered, whatever its state.
        return !reg.isEmpty();
    }
}
