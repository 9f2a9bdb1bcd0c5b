package com.torrotro.deployit.migration

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException
import com.torrotro.deployit.event.{EventBusHolder, ShutdownEvent}
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.repository.RepositoryMetadataService
import com.torrotro.deployit.repository.sql.base.pathToId
import com.torrotro.deployit.repository.sql.commands.CiLengthValidation
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService
import grizzled.slf4j.Logging
import javax.jcr.{Node, Session}
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

/** Moves the JCR repository's content into the SQL repository. */
trait JcrToSqlMigrator {
  def migrate(): Unit
}

/** A first run: after the checks, the SQL CIs and users are cleared and everything is migrated, the CIs last. */
class NewJcrToSqlMigrator(validator: CiValidatorMigrationStep, cleanUp: CleanUpMigrationStep, metadata: MetadataJcrToSqlMigrationStep,
                          version: VersionJcrToSqlMigrationStep, security: SecurityJcrToSqlMigrationStep, cis: CiJcrToSqlMigrationStep) extends JcrToSqlMigrator {
  override def migrate(): Unit = {
    validator.migrate(); cleanUp.migrate(); metadata.migrate(); version.migrate(); security.migrate(); cis.migrate()
  }
}

/** A run after an interrupted one: the CI step goes on from its state file. */
class RestartJcrToSqlMigrator(cis: CiJcrToSqlMigrationStep) extends JcrToSqlMigrator {
  override def migrate(): Unit = cis.migrate()
}

/** Visits the CI nodes in a stable order, a batch of them per JCR session and SQL transaction; `commit` runs after each committed batch. */
abstract class AbstractCiMigrationStep(jcrTemplate: JcrTemplate, transactionManager: PlatformTransactionManager, batchSize: Int) extends Logging {
  private val QUERY = "SELECT ci.* FROM [deployit:configurationItem] AS ci order by [jcr:id]"

  protected def withAllCis(phase: String, commit: () => Unit)(block: Node => Unit): Unit = {
    val count = jcrTemplate.execute((s: Session) => s.getWorkspace.getQueryManager.createQuery(QUERY, "JCR-SQL2").execute().getRows.getSize)
    logger.info(s"Running migration phase: $phase on $count nodes in batches of $batchSize.")
    var (offset, more) = (0L, true)
    while (more) more = jcrTemplate.execute { (session: Session) =>
      val query = session.getWorkspace.getQueryManager.createQuery(QUERY, "JCR-SQL2")
      query.setLimit(batchSize)
      query.setOffset(offset)
      val nodes = query.execute().getNodes
      nodes.hasNext && {
        val status = transactionManager.getTransaction(new DefaultTransactionDefinition())
        try nodes.forEachRemaining(n => block(n.asInstanceOf[Node]))
        catch { case e: Throwable => transactionManager.rollback(status); throw e }
        transactionManager.commit(status)
        commit()
        offset += batchSize
        logger.info(s"Completed batch ${offset / batchSize} of phase $phase.")
        true
      }
    }
  }
}

/** Stops the upgrade before anything changes when a CI's id or name doesn't fit the SQL repository. */
class CiValidatorMigrationStep(jcrTemplate: JcrTemplate, transactionManager: PlatformTransactionManager, batchSize: Int)
  extends AbstractCiMigrationStep(jcrTemplate, transactionManager, batchSize) with CiLengthValidation {
  private[migration] def migrate(): Unit = withAllCis("CI validation", () => ()) { node =>
    try validateCiNameAndIdLengths(pathToId(node.getPath)) catch {
      case e: IncorrectArgumentException =>
        logger.error(e.getMessage)
        EventBusHolder.publish(new ShutdownEvent())
        throw new UpgradeRejectedException(s"${e.getMessage}: the CI data can't be migrated, shutting down.")
    }
  }
}

class CleanUpMigrationStep(migrationRepository: MigrationRepository) {
  private[migration] def migrate(): Unit = migrationRepository.clearUsersAndCis()
}

/** The repository id of the JCR repository, kept for the license. */
class MetadataJcrToSqlMigrationStep(jcrTemplate: JcrTemplate, repositoryMetadataService: RepositoryMetadataService) {
  private[migration] def migrate(): Unit = new JcrRepositoryMetadataService(jcrTemplate).getRepositoryId.foreach(repositoryMetadataService.validateAndStoreRepositoryId)
}
