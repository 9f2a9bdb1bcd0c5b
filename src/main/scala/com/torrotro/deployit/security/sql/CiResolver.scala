package com.torrotro.deployit.security.sql

import java.sql.ResultSet
import java.util.concurrent.atomic.AtomicReference

import com.torrotro.deployit.core.sql.{Queries, SqlDialect}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.sql.base.{CIS, idToPath, pathToId}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

/**
 * CI ids and row keys, and the secured CI of each CI: the nearest CI up its tree (itself included) that
 * carries permissions of its own.
 */
@Component
@Transactional("mainTransactionManager")
class CiResolver(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends Queries {

  import CIS._

  CiResolver.instance.set(this)

  private def one[T](query: String, arg: AnyRef)(f: ResultSet => T): Option[T] =
    jdbcTemplate.query(query, (rs: ResultSet, _: Int) => f(rs), arg).asScala.headOption

  def exists(id: String): Boolean = one(sqlb"select $ID from $tableName where $path = ?", idToPath(id))(_.getInt(1)).isDefined

  def getPkAndTypeFromId(id: String): (Number, Type) =
    one(sqlb"select $ID, $ci_type from $tableName where $path = ?", idToPath(id))(rs => (Int.box(rs.getInt(1)): Number, Type.valueOf(rs.getString(2))))
      .getOrElse(throw new NotFoundException("Repository entity [%s] not found", id))

  def getPkFromId(id: String): Number = getPkAndTypeFromId(id)._1

  def getIdFromPk(pk: Number): String =
    one(sqlb"select $path from $tableName where $ID = ?", Int.box(pk.intValue))(rs => pathToId(rs.getString(1)))
      .getOrElse(throw new NotFoundException("No CI with key [%s]", pk))

  def getIdsFromPks(pks: List[Integer]): Map[Integer, String] = pks.distinct.map(pk => pk -> getIdFromPk(pk)).toMap

  def getSecuredCiId(id: String): Option[Number] =
    one(sqlb"select $secured_ci from $tableName where $path = ?", idToPath(id))(rs => Option(rs.getObject(1)).map(_ => Int.box(rs.getInt(1)): Number)).flatten

  /** The CI now carries permissions: it secures itself and the CIs below that it secured before. */
  def setSecuredCiId(pk: Number): Unit = resecure(pk, Int.box(pk.intValue))

  /** The CI carries no permissions any more: it and the CIs it secured take its parent's secured CI. */
  def removeSecuredCi(pk: Number): Unit = resecure(pk,
    one(sqlb"select p.$secured_ci from $tableName c join $tableName p on c.$parent_id = p.$ID where c.$ID = ?", Int.box(pk.intValue))(_.getObject(1)).orNull)

  private def resecure(pk: Number, securedBy: AnyRef): Unit = {
    val (p, old) = one(sqlb"select $path, $secured_ci from $tableName where $ID = ?", Int.box(pk.intValue))(rs => (rs.getString(1), rs.getObject(2))).get
    jdbcTemplate.update(sqlb"update $tableName set $secured_ci = ? where ($ID = ? or $path like ?${sqlDialect.likeEscape}) and ($secured_ci = ? or $secured_ci is null)",
      securedBy, Int.box(pk.intValue), p.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%", Option(old).getOrElse(Int.box(-1)))
  }
}

object CiResolver {
  private val instance = new AtomicReference[CiResolver]()

  /** Whether a CI is stored, for code outside the Spring context (permission handlers). */
  def isStored(id: String): Boolean = Option(instance.get).exists(_.exists(id))
}
