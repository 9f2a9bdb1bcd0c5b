/*
 * Holds a list of FullTaskInfo objects that JAXB writes as archived-tasks, with one task element
 * for each entry. The add methods, size and isEmpty all act on that one list.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE, JAXB maps only annotated members, so the task list is the only XML
 * content and size or isEmpty never become properties.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "archived-tasks")
public class FullTaskInfos extends AbstractDTO {

    private List<FullTaskInfo> fullTaskInfoList;

    public FullTaskInfos() {
        this.fullTaskInfoList = new ArrayList<FullTaskInfo>();
    }

    @XmlElement(name = "task")
    public List<FullTaskInfo> getTasks() {
        return fullTaskInfoList;
    }

    public void setTasks(List<FullTaskInfo> tasks) {
        this.fullTaskInfoList = tasks;
    }

    public boolean addTask(FullTaskInfo fullTaskInfo) {
        // A null task is skipped and gives false instead of being stored.
        return fullTaskInfo != null && fullTaskInfoList.add(fullTaskInfo);
    }

    public boolean addTasks(Collection<? extends FullTaskInfo> tasks) {
        // Gives false for a null collection. It also gives false for an empty one, because addAll
        // reports whether the list changed.
        return tasks != null && fullTaskInfoList.addAll(tasks);
    }

    public int size() {
        return fullTaskInfoList.size();
    }

    public boolean isEmpty() {
        return fullTaskInfoList.isEmpty();
    }
}
