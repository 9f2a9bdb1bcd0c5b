/*
 * Keeps one repository id as a name/value row keyed by "repository_id" in the XL_METADATA table,
 * and rejects any attempt to register a different id. validateAndStoreRepositoryId compares the
 * given id with getRepositoryId, which reads the row with SELECT and caches it; INSERT writes the
 * row when none exists, within a main-transaction-manager transaction.
 */
package com.torrotro.deployit.metadata.sql

import com.torrotro.deployit.core.sql.{ColumnName, Queries, SqlDialect, TableName}
import com.torrotro.deployit.metadata.sql.MetadataSchema.{name, value, tableName}
import com.torrotro.deployit.repository.RepositoryMetadataService
import com.torrotro.license.LicenseRepositoryIdException
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Scope, ScopedProxyMode}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.collection.convert.ImplicitConversions._

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional(value = "mainTransactionManager")
class SqlRepositoryMetadataService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)(implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
    extends RepositoryMetadataService with MetadataQueries {
  /**
   * Stays None until a row is found, so while the table has no id every read queries it again.
   */
  protected var storedRepoId: Option[String] = None

  override def validateAndStoreRepositoryId(repositoryId: String): Unit = {
    (Option(repositoryId), getRepositoryId) match {
      // A non-null id that differs from the stored one, e.g. stored "a" and given "b", throws;
      // equal ids and a null argument reach the no-op case.
      case (Some(newRepoId), Some(current)) if current != newRepoId => throw new LicenseRepositoryIdException(repositoryId)
      // The cache is not set here, so the next read fetches the newly inserted row.
      case (Some(_), None) => saveRepositoryId(repositoryId)
      case _ =>
    }
  }

  def getRepositoryId: Option[String] = {
    storedRepoId match {
      case None => storedRepoId = queryRepositoryId()
      case Some(_) =>
    }
    storedRepoId
  }

  private[sql] def queryRepositoryId(): Option[String] = {
      // Takes the first matching row; an empty result gives None.
      jdbcTemplate.queryForList(SELECT, classOf[String], SqlRepositoryMetadataService.repositoryIdName).headOption
  }

  private[sql] def saveRepositoryId(repositoryId: String): Unit = {
      jdbcTemplate.update(INSERT, SqlRepositoryMetadataService.repositoryIdName, repositoryId)
  }

}

object SqlRepositoryMetadataService {
  final val repositoryIdName = "repository_id"
}

object MetadataSchema {
  val tableName = new TableName("XL_METADATA")
  val name = new ColumnName("name")
  val value = new ColumnName("value")
}

trait MetadataQueries extends Queries {
  // format: off
  val SELECT: String = sqlb"select $value from $tableName where $name = ?"
  val INSERT: String = sqlb"insert into $tableName ($name, $value) values (?, ?)"
  // format: on
}
