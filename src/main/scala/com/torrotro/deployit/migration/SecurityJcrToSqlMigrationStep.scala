/*
 * Copies users, role assignments and global permissions from JCR-backed security services into
 * their SQL counterparts. migrate runs both parts in one transaction, users first, then roles and
 * permissions. Any throwable marks the transaction rollback-only, is logged and rethrown.
 */
package com.torrotro.deployit.migration

import org.apache.jackrabbit.api.JackrabbitSession
import org.apache.jackrabbit.api.security.user.User
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

import com.torrotro.deployit.core.rest.api.{DtoReader, DtoWriter}
import com.torrotro.deployit.jcr.{JcrCallback, JcrTemplate}
import com.torrotro.deployit.security.{JackrabbitUserService, JcrPermissionEditor, JcrRoleService, Role, RoleService}
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.sql.SqlPermissionService

import grizzled.slf4j.Logging

import javax.jcr.Session
import scala.collection.JavaConverters._

class SecurityJcrToSqlMigrationStep(
    val jcrTemplate: JcrTemplate,
    val sqlRoleService: RoleService,
    val sqlPermissionService: SqlPermissionService,
    val migrationRepository: MigrationRepository,
    val transactionManager: PlatformTransactionManager) extends Logging {

  /**
   * The JCR-side readers are all built over the same jcrTemplate passed to this step.
   */
  val jcrUserService = new JackrabbitUserService(jcrTemplate)
  val jcrRoleService = new JcrRoleService(jcrTemplate)
  var jcrPermissionEditor = new JcrPermissionEditor(jcrTemplate, jcrRoleService)

  /**
   * The finally block ends the transaction in every case: it rolls back if the transaction is
   * rollback-only and commits otherwise.
   */
  private[migration] def migrate(): Unit = {
    val transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition)
    try {
      migrateUsers()
      migrateRolesAndPermissions()
    } catch {
      // The error is rethrown after marking rollback, so the caller still sees the original
      // failure.
      case t: Throwable =>
        logger.error("Error while migrating security information.", t)
        transactionStatus.setRollbackOnly()
        throw t;
    } finally {
      if (transactionStatus.isRollbackOnly) {
        transactionManager.rollback(transactionStatus)
      } else {
        transactionManager.commit(transactionStatus)
      }
    }
  }

  private def migrateUsers() {
    // The "jcr_admin" account is excluded from migration.
    val userNamesFromJcr = jcrUserService.listUsernames().asScala.filterNot(_ == "jcr_admin")
    // toSet drops duplicate names, so each user is created once.
    userNamesFromJcr.toSet foreach { userName: String =>
      jcrTemplate.execute(new JcrCallback[Unit] {
        override def doInJcr(session: Session): Unit = {
          val jcrSession = session.asInstanceOf[JackrabbitSession]
          // Each user is looked up in its own JCR callback, and its stored password hash is passed
          // on unchanged to createUser.
          val user = jcrSession.getUserManager.getAuthorizable(userName).asInstanceOf[User]
          val credentials = user.getCredentials.asInstanceOf[CryptedSimpleCredentials]
          migrationRepository.createUser(userName, credentials.getPassword)
        }
      })
    }
  }

  private def migrateRolesAndPermissions(): Unit = {
    // Passing null for all three arguments asks for the assignments without any filter, and they
    // are written in a single call.
    sqlRoleService.writeRoleAssignments(jcrRoleService.readRoleAssignments(null, null, null))

    val scope = "global"
    val globals = jcrPermissionEditor.readPermissions(scope)

    // The permissions are written to DTO form and read back against the roles already in SQL,
    // which is why role assignments are migrated first.
    def transformPermissions(globals: java.util.Map[Role, java.util.Set[Permission]]) = {
      //quick and dirty way to convert to new structure
      val permissions = (new DtoWriter).writeRolePermissions(globals)
      (new DtoReader).readRolePermissions(permissions, sqlRoleService.getRoles())
    }

    sqlPermissionService.editPermissions(scope, transformPermissions(globals))
  }

}
