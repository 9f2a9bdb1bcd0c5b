/*
 * XML wrapper archived-tasks that holds FullTaskInfo entries as repeated task elements, with
 * null-tolerant add methods and size checks.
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
 * Access type NONE binds only annotated members, so size and isEmpty never become XML properties
 * and the list is bound through getTasks.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "archived-tasks")
public class FullTaskInfos extends AbstractDTO {

	private List<FullTaskInfo> fullTaskInfoList = new ArrayList<>();

	@XmlElement(name = "task")
	public List<FullTaskInfo> getTasks() {
		return fullTaskInfoList;
	}

	public void setTasks(List<FullTaskInfo> taskInfoList) {
		this.fullTaskInfoList = taskInfoList;
	}

	/**
	 * A null task is ignored and returns false instead of being added to the list; addTasks treats
	 * a null collection the same way.
	 */
	public boolean addTask(FullTaskInfo taskInfo) {
		return taskInfo != null ? fullTaskInfoList.add(taskInfo) : false;
	}

	public boolean addTasks(Collection<? extends FullTaskInfo> taskInfos) {
		return taskInfos != null ? fullTaskInfoList.addAll(taskInfos) : false;
	}

	public int size() {
		return fullTaskInfoList.size();
	}

	public boolean isEmpty() {
		return fullTaskInfoList.isEmpty();
	}
}
