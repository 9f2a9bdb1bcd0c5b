/*
 * Starts a "synchronizeSource" control task for one source and branch, run as the given user,
 * inside a managed "task" work directory.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.util.WorkdirHelper
import com.torrotro.deployit.service.controltask.ControlTaskService
import org.springframework.security.core.Authentication

object BranchSyncStarter {
  def scanBranchesSource(
    service: ControlTaskService,
    source: BaseSource,
    branch: String,
    withUser: Authentication
  ): Unit = {

    WorkdirHelper.manageWorkDir("task") {
      val control = service.prepare("synchronizeSource", source.getId)
      // Set on the prepared control before create reads it, so the task knows which branch to
      // sync.
      control.getParameters.setProperty("branchName", branch)
      val task = service.create(control, withUser, WorkdirHolder.get)
      // The trailing () makes the block yield Unit whatever start returns.
      service.start(task)
      ()
    }
  }
}
