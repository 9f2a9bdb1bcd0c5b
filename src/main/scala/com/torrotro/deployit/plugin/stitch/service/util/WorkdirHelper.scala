/*
 * Runs a block in a freshly initialised work directory, then deletes that directory and clears the
 * holder in finally, even if the block throws.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder

object WorkdirHelper {
  def manageWorkDir[T](workdirPrefix: String)(blockOfCode: => T): T = {
    WorkdirHolder.initWorkdir(workdirPrefix)
    try blockOfCode
    finally {
      WorkdirHolder.get().delete()
      WorkdirHolder.clear()
    }
  }
}
