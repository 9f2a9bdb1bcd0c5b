/*
 * Applies DSL commands in two phases: all non-permission commands are folded into one ChangeSet
 * for a single repository execute call, and only after that are the permission commands applied
 * one by one.
 */
package com.torrotro.deployit.dsl.execute

import com.torrotro.deployit.repository.{ChangeSet, RepositoryService}
import com.torrotro.deployit.security.PermissionEditor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CommandExecutor @Autowired()(service: RepositoryService, permissionEditor: PermissionEditor) {

  def execute(commands: List[DslCommand]): Unit = {
    // Every command that is not a PermissionCommand must be a CiCommand, because that list is cast
    // to CiCommand below.
    val (permissionCommands, ciCommands) = commands.partition(_.isInstanceOf[PermissionCommand])

    service.execute(ciCommands.asInstanceOf[List[CiCommand]].foldLeft(new ChangeSet()) { (cs, command) =>
      command.addTo(cs)
      cs
    })

    permissionCommands.asInstanceOf[List[PermissionCommand]].foreach { command =>
      permissionEditor.editPermissions(command.ci, command.permissions)
    }
  }
}
