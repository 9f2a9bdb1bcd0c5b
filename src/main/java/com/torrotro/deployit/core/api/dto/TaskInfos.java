/*
 * XML wrapper task-infos that holds TaskInfo entries as repeated task-info elements.
 */
package com.torrotro.deployit.core.api.dto;

import static com.google.common.collect.Lists.newArrayList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "task-infos")
public class TaskInfos extends AbstractDTO {
    /**
     * Initialised empty so add works at once; setTasks replaces the list, and passing null there
     * makes later add calls throw.
     */
    private List<TaskInfo> tasks = newArrayList();

    @XmlElement(name = "task-info")
    public List<TaskInfo> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskInfo> objects) {
        tasks = objects;
    }

    public void add(TaskInfo object) {
        tasks.add(object);
    }
}
