/*
 * Archives a task with only the shared create-and-fill steps, adding no type-specific properties.
 */
package com.torrotro.deployit.task.archive.jcr

import javax.jcr.Node

import com.torrotro.deployit.engine.api.execution.TaskWithBlock

class DefaultTaskArchiver(val task: TaskWithBlock) extends TaskArchiver {

  override def save(rootNode: Node): Unit = {
    val taskNode = createTaskNode(rootNode)
    fillTaskNode(taskNode)
  }

}
