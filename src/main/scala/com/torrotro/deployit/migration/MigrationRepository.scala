/*
 * Writes migrated data straight to the main database through JDBC. It inserts CI rows and returns
 * their generated keys, sets a child's parent from two known keys, adds users, and can empty the
 * user, CI and CI history tables in one transaction. It reuses the INSERT and UPDATE_PARENT
 * statements from CiQueries and the statements from MigrationQueries. It also gives
 * InsertCiPropertiesRepository the property inserters built by the injected factories. A CI's key
 * only exists once insert has run, so insert comes before updateParent or property inserts for
 * that CI.
 */
package com.torrotro.deployit.migration

import java.sql.Connection

import com.torrotro.deployit.core.sql.{setTimestamp, SqlDialect}
import com.torrotro.deployit.plugin.api.reflect.{Type => DeployitType}
import com.torrotro.deployit.repository.sql.base.{CiPKType, CiQueries}
import com.torrotro.deployit.repository.sql.properties.InsertCiPropertiesRepository
import com.torrotro.deployit.repository.sql.specific.{TypeSpecificInserter, TypeSpecificPersisterFactory}
import com.torrotro.deployit.sql.base.schema.CIS
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Scope, ScopedProxyMode}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.stereotype.Repository
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.Transactional

@Repository
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class MigrationRepository(@Autowired(required = false) val typeSpecificInserterFactories: java.util.List[TypeSpecificPersisterFactory],
                          @Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate,
                          @Autowired @Qualifier("mainTransactionManager") val transactionManager: PlatformTransactionManager)
                         (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
  extends InsertCiPropertiesRepository with MigrationQueries with CiQueries {

  import scala.collection.JavaConverters._

  /**
   * Create the TypeSpecificInserters used to store a CIs properties.
   */
  override def createTypeSpecificInserters(t: DeployitType, ciId: CiPKType): List[TypeSpecificInserter] = {
    // Each factory may give zero or more inserters for the type, and flatMap joins them in factory
    // order.
    typeSpecificInserterFactories.asScala.flatMap(_.createInserter(t, ciId)).toList
  }

  def insert(ciType: String, name: String, token: String, createdAt: DateTime, createdBy: String, modifiedAt: DateTime, modifiedBy: String, path: String): CiPKType = {
    val keyHolder = new GeneratedKeyHolder()

    jdbcTemplate.update({ (con: Connection) =>
      // Naming the ID column tells the driver to return the generated key, which the key holder
      // then captures.
      val preparedStatement = con.prepareStatement(INSERT, Array[String](CIS.ID.name))

      preparedStatement.setString(1, ciType)
      preparedStatement.setString(2, name)
      preparedStatement.setString(3, token)
      setTimestamp(preparedStatement, 4, createdAt)
      preparedStatement.setString(5, createdBy)
      setTimestamp(preparedStatement, 6, modifiedAt)
      preparedStatement.setString(7, modifiedBy)
      preparedStatement.setString(8, path)
      // The nine positional values must follow INSERT's column order, and the ninth is always
      // bound as an integer NULL.
      preparedStatement.setNull(9, java.sql.Types.INTEGER)

      preparedStatement
    }, keyHolder)

    // The driver may return the key as any Number subtype, so it is turned into an Int here.
    keyHolder.getKey.intValue()
  }

  def updateParent(childId: CiPKType, parentId: CiPKType) {
    // UPDATE_PARENT takes the parent id first and the child id second, and both are boxed to pass
    // through JdbcTemplate's varargs.
    jdbcTemplate.update(UPDATE_PARENT, parentId.asInstanceOf[AnyRef], childId.asInstanceOf[AnyRef])
  }

  def createUser(userName: String, password: String) {
    jdbcTemplate.update(INSERT_USER, userName, password)
  }

  /**
   * The three deletes share one transaction, so a failure in any of them rolls back all three.
   */
  @Transactional("mainTransactionManager")
  def clearUsersAndCis() {
    jdbcTemplate.update(DELETE_ALL_USERS)
    jdbcTemplate.update(DELETE_ALL_CI_HISTORY)
    jdbcTemplate.update(DELETE_ALL_CIS)
  }

}
