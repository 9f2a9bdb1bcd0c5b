/*
 * Models the commands that a deployfile run yields. CI commands each record one change on a
 * ChangeSet through addTo; permission and deployment commands only carry data. The sealed root
 * lets matches over these kinds be checked for exhaustiveness.
 */
package com.torrotro.deployit.deployfile.execute

import com.torrotro.deployit.plugin.api.udm
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.ChangeSet
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.permission.Permission

sealed trait DeployfileCommand

trait CiCommand extends DeployfileCommand {
  def ci: udm.ConfigurationItem
  def addTo(changeSet: ChangeSet)
}

case class CreateCiCommand(override val ci: ConfigurationItem) extends CiCommand {
  override def addTo(changeSet: ChangeSet): Unit = {
    changeSet.create(ci)
  }
}

case class UpdateCiCommand(override val ci: ConfigurationItem) extends CiCommand {
  override def addTo(changeSet: ChangeSet): Unit = {
    changeSet.update(ci)
  }
}

/**
 * The delete goes by the explicit id, not by ci; the companion apply fills id from ci.getId.
 */
case class DeleteCiCommand(override val ci: ConfigurationItem, id: String) extends CiCommand {
  override def addTo(changeSet: ChangeSet): Unit = {
    changeSet.delete(id)
  }
}

object DeleteCiCommand {
  def apply(ci: ConfigurationItem): DeleteCiCommand = DeleteCiCommand(ci, ci.getId)
}

/**
 * addTo passes only oldId and newName; ci is not used there.
 */
case class RenameCiCommand(oldId: String, newName: String, override val ci: ConfigurationItem) extends CiCommand {
  override def addTo(changeSet: ChangeSet): Unit = {
    changeSet.rename(oldId, newName)
  }
}

/**
 * Here ci is a String, unlike the ConfigurationItem on CiCommand.
 */
case class PermissionCommand(ci: String, permissions: java.util.Map[Role, java.util.Set[Permission]]) extends DeployfileCommand

case class DeploymentCommand(appId: String, version: String, environmentId: String) extends DeployfileCommand
