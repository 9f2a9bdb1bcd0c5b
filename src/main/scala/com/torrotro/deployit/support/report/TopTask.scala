package com.torrotro.deployit.support.report

/**
  * Data structure for:
  * - task id
  * - task duration
  * - number of task steps and the slowest ones
  */
case class TopTask(durationMillis: Long,
                   numberOfSteps: Int,
                   slowestSteps: Seq[Long],
                   taskId: String) {
  /**
   * Only taskId and durationMillis are printed; numberOfSteps and slowestSteps are left out.
   */
  override def toString: String = s"Top task [taskId [${taskId}] duration [${durationMillis}] millis"
}
