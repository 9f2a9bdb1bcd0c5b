package com.torrotro.deployit.core.events

import com.torrotro.deployit.engine.tasker.TaskId

/** One log line of a task step, in the given attempt of the step. */
case class TaskStepLogEvent(taskId: TaskId, stepPath: String, log: String, lineNumber: Int, logLevel: String, attempt: Int)
