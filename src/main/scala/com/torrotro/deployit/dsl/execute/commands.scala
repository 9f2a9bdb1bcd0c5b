/*
 * Turns DSL actions into repository changes: each CiCommand writes one create, update, delete or
 * rename into a ChangeSet through addTo, while PermissionCommand only carries a CI string and its
 * role-to-permissions map.
 */
package com.torrotro.deployit.dsl.execute

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.ChangeSet
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.Role

sealed trait DslCommand

trait CiCommand extends DslCommand {
  def ci: ConfigurationItem
  def addTo( changeSet: ChangeSet )
}

case class CreateCiCommand( override val ci: ConfigurationItem ) extends CiCommand {
  override def addTo( changeSet: ChangeSet ) {
    changeSet.create( ci )
  }
}

case class UpdateCiCommand( override val ci: ConfigurationItem ) extends CiCommand {
  override def addTo( changeSet: ChangeSet ) {
    changeSet.update( ci )
  }
}

/**
 * addTo deletes by the id field, not by ci.getId, so the two can differ.
 */
case class DeleteCiCommand( override val ci: ConfigurationItem, id: String ) extends CiCommand {
  override def addTo( changeSet: ChangeSet ) {
    changeSet.delete( id )
  }
}

object DeleteCiCommand {
  /**
   * Takes the id from the CI itself.
   */
  def apply( ci: ConfigurationItem ): DeleteCiCommand = {
    DeleteCiCommand( ci, ci.getId )
  }
}
case class RenameCiCommand( oldId: String, newName: String, override val ci: ConfigurationItem ) extends CiCommand {
  /**
   * Only oldId and newName reach the change set; ci is not used here.
   */
  override def addTo( changeSet: ChangeSet ) {
    changeSet.rename( oldId, newName )
  }
}
case class PermissionCommand(ci: String, permissions: java.util.Map[Role, java.util.Set[Permission]]) extends DslCommand
