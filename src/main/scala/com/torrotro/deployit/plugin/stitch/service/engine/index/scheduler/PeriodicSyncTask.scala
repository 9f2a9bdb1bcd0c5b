package com.torrotro.deployit.plugin.stitch.service.engine.index.scheduler

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.util.WorkdirHelper
import com.torrotro.deployit.service.controltask.ControlTaskService
import com.torrotro.deployit.task.AdminAuthenticationToken
import grizzled.slf4j.Logging

/**
  * A PeriodicSyncTask object represents a task for a source that has automatic sync enabled.
  * The task, once scheduled by the scheduler, would start the "synchronizeSource" control task for that source.
  */
case class PeriodicSyncTask(source: BaseSource, controlTaskService: ControlTaskService) extends Runnable with Logging {

  /**
    * Triggers the "synchronizeSource" control task for the stored source.
    */
  override def run(): Unit = {
    // createAndStart runs inside this block so that WorkdirHolder.get() returns the work directory
    // this block manages for the run.
    WorkdirHelper.manageWorkDir("task") {
      logger.info(s"Starting automatic periodic source sync process")
      // A scheduled run has no calling user, so the task is started with an admin token.
      controlTaskService.createAndStart("synchronizeSource", source.getId, new AdminAuthenticationToken(), WorkdirHolder.get())
    }
  }
}
