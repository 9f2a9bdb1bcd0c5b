/*
 * Package-private in-memory map from task id to Task, backed by a ConcurrentHashMap. It can write
 * its deployment tasks to an object stream and load tasks back from one.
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
        // Registering an id that is already present throws IllegalStateException and keeps the
        // existing task.
        Preconditions.checkState(reg.putIfAbsent(task.getId(), task) == null);
    }

    public Task retrieve(String id) {
        return reg.get(id);
    }

    public void remove(String id) {
        reg.remove(id);
    }

    public Collection<Task> tasks() {
        return reg.values();
    }

    public void writeRecovery(ObjectOutputStream recoveryOut) throws IOException {
        // Only DeploymentTask instances are copied into an ArrayList and written, so other task
        // kinds are left out of the recovery stream.
        Collection<Task> values = Lists.newArrayList(Collections2.filter(reg.values(),
                new Predicate<Task>() {
                    @Override
                    public boolean apply(Task input) {
                        return input instanceof DeploymentTask;
                    }
                })
        );
        recoveryOut.writeObject(values);
    }

    public void recover(ObjectInputStream recoveryIn) throws IOException, ClassNotFoundException {
        Object o = recoveryIn.readObject();
        // A stream object that is not a Collection is ignored; recovered tasks overwrite any entry
        // with the same id, unlike register.
        if (o instanceof Collection) {
            for (Task task : (Collection<Task>) o) {
                reg.put(task.getId(), task);
            }
        }
    }

    /**
     * True as soon as any task is registered, whatever its state.
     */
    public boolean hasInProgressTasks() {
        return !reg.isEmpty();
    }
}
