/*
 * Moves security data from the JCR repository into the SQL services, all inside one Spring
 * transaction. migrate first creates a SQL user from each JCR user's name and crypted password,
 * then copies role assignments, then the "global" permissions. Any throwable is logged, marks the
 * transaction rollback-only and is rethrown. The finally block then rolls back, and otherwise
 * commits, so a failure in either step leaves nothing half-migrated. The JCR helper services are
 * built once from the shared jcrTemplate.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.core.rest.api.{ DtoReader, DtoWriter }
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.security.{ JackrabbitUserService, JcrPermissionEditor, JcrRoleService }
import com.torrotro.deployit.security.sql.{ SqlPermissionService, SqlRoleService }
import org.apache.jackrabbit.api.JackrabbitSession
import org.apache.jackrabbit.api.security.user.User
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials
import org.springframework.transaction.{ PlatformTransactionManager, TransactionStatus }
import org.springframework.transaction.support.DefaultTransactionDefinition

import scala.collection.convert.ImplicitConversions._
import grizzled.slf4j.Logging

class SecurityJcrToSqlMigrator(val jcrTemplate: JcrTemplate, val sqlRoleService: SqlRoleService, val sqlPermissionService: SqlPermissionService, val migrationRepository: MigrationRepository, val transactionManager: PlatformTransactionManager) extends Logging {
  val jcrUserService = new JackrabbitUserService(jcrTemplate)
  val jcrRoleService = new JcrRoleService(jcrTemplate)
  var jcrPermissionEditor = new JcrPermissionEditor(jcrTemplate, jcrRoleService)

  private[migration] def migrate() {
    val transactionStatus: TransactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition)
    try {
      migrateUsers()
      migrateRolesAndPermissions()
    } catch {
      case t: Throwable =>
        logger.error("Error while migrating security information.", t)
        transactionStatus.setRollbackOnly()
        throw t
    } finally {
      // The rollback-only flag alone decides the outcome, so the rethrown error still ends in a
      // rollback before it leaves migrate.
      if (transactionStatus.isRollbackOnly) transactionManager.rollback(transactionStatus)
      else transactionManager.commit(transactionStatus)
    }
  }

  private def migrateUsers() {
    // The JCR built-in admin account is not migrated
    jcrUserService.listUsernames.filterNot(_ == "jcr_admin").toSet[String].foreach { userName =>
      jcrTemplate.execute { session =>
        // Casts assume each name resolves to a User with CryptedSimpleCredentials; any other
        // result throws, which rolls back the whole migration.
        val credentials = session.asInstanceOf[JackrabbitSession].getUserManager.getAuthorizable(userName).asInstanceOf[User].getCredentials.asInstanceOf[CryptedSimpleCredentials]
        migrationRepository.createUser(userName, credentials.getPassword)
      }
    }
  }

  private def migrateRolesAndPermissions(): Unit = {
    def transformPermissions(globals: java.util.Map[String, Boolean]): java.util.Map[String, java.util.List[String]] = {
      val permissions: java.util.List[String] = new DtoWriter().writeRolePermissions(globals)

      // Round-trips the JCR name-to-flag map through the REST DTO writer and reader to reach the
      // SQL map shape, resolving roles against those already in SQL.
      new DtoReader().readRolePermissions(permissions, sqlRoleService.getRoles)
    }

    // Must run before transformPermissions, so getRoles already sees the migrated roles.
    sqlRoleService.writeRoleAssignments(jcrRoleService.readRoleAssignments)
    val globals = jcrPermissionEditor.readPermissions("global")
    sqlPermissionService.editPermissions("global", transformPermissions(globals))
  }

}
