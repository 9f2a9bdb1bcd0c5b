package com.torrotro.deployit.repository.sql

import java.sql.ResultSet

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.engine.api.dto.{ConfigurationItemId, DeploymentInfo, Ordering, Paging}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.sql.base._
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * How environments, hosts, deployed applications and satellites relate: XLD_CIS rows and the references between them
 * in XLD_CI_PROPERTIES (an environment's `members`, a deployed application's `deployeds`, a host's `satellite`).
 * A host holds the containers and deployeds below its path. Name patterns match a part of the name, in any case.
 */
abstract class CiRelations(jdbcTemplate: JdbcTemplate)(implicit sqlDialect: SqlDialect) extends Queries {

  import CIS._

  private val P = CI_PROPERTIES

  protected case class Ci(path: String, ciType: Type, name: String, modifiedAt: DateTime, modifiedBy: String) {
    def is(t: String): Boolean = ciType.instanceOf(Type.valueOf(t))
  }

  private val COLUMNS = sqlb"c.$path, c.$ci_type, c.$name, c.$modified_at, c.$modified_by"

  private val mapper: RowMapper[Ci] = (rs: ResultSet, _: Int) => Ci(rs.getString(1), Type.valueOf(rs.getString(2)), rs.getString(3),
    Option(rs.getTimestamp(4, UTC_CALENDAR)).map(new DateTime(_)).orNull, rs.getString(5))

  private def cis(sql: String, args: String*): Seq[Ci] = jdbcTemplate.query(sql, mapper, args: _*).asScala.toSeq

  /** The CIs whose property refers to the CI at the path or to one below it. */
  protected def referrers(property: String, p: String): Seq[Ci] = cis(sqlb"select distinct $COLUMNS from ${P.tableName} v join $tableName c on v.${P.ci_id} = c.$ID " +
    sqlb"join $tableName r on v.${P.ci_ref_value} = r.$ID where v.${P.name} = ? and (r.$path = ? or r.$path like ?${sqlDialect.likeEscape})", property, p, below(p))

  /** The CIs that the property of the CI at the path refers to. */
  protected def references(property: String, p: String): Seq[Ci] = cis(sqlb"select $COLUMNS from ${P.tableName} v join $tableName o on v.${P.ci_id} = o.$ID " +
    sqlb"join $tableName c on v.${P.ci_ref_value} = c.$ID where v.${P.name} = ? and o.$path = ?", property, p)

  protected def children(p: String): Seq[Ci] = cis(sqlb"select $COLUMNS from $tableName c join $tableName o on c.$parent_id = o.$ID where o.$path = ?", p)

  /** The nearest host among the CI at the path and its ancestors. */
  protected def hostOf(p: String): Option[Ci] = {
    val paths = p.split('/').toSeq.drop(1).scanLeft("")(_ + "/" + _).drop(1)
    cis(sqlb"select $COLUMNS from $tableName c where c.$path in (${paths.map(_ => "?").mkString(", ")})", paths: _*).filter(_.is(HOST)).maxByOption(_.path.length)
  }

  /** The CI shown with the last deployment of an application of the environment that has deployeds on the host. */
  protected def info(shown: Ci, env: String, host: String): DeploymentInfo = {
    val last = children(env).filter(_.is(DEPLOYED_APPLICATION))
      .filter(a => references("deployeds", a.path).exists(d => d.path == host || d.path.startsWith(host + "/"))).maxByOption(_.modifiedAt.getMillis)
    new DeploymentInfo(pathToId(shown.path), shown.ciType, last.map(_.modifiedAt.toString).orNull, last.map(_.modifiedBy).orNull)
  }

  protected def matching(found: Seq[Ci], pattern: String): Seq[Ci] =
    Option(pattern).map(_.trim.toLowerCase).filter(_.nonEmpty).fold(found)(n => found.filter(_.name.toLowerCase.contains(n)))

  /** The requested page (from 1; every CI without a page size), by id or by name. */
  protected def page(found: Seq[Ci], paging: Paging, order: Ordering): Seq[Ci] = {
    Option(order).foreach(_.validate(Set("id", "name").asJava))
    val byId = found.sortBy(_.path)
    val sorted = Option(order).fold(byId)(o => if (o.field == "name") byId.sortBy(_.name) else byId)
    val ordered = if (Option(order).forall(_.isAscending)) sorted else sorted.reverse
    Option(paging).filter(_.resultsPerPage > 0).fold(ordered) { p => p.validate(); ordered.slice((p.page - 1) * p.resultsPerPage, p.page * p.resultsPerPage) }
  }

  protected def ids(found: Seq[Ci]): List[ConfigurationItemId] = found.map(c => new ConfigurationItemId(pathToId(c.path), c.ciType)).toList

  protected val HOST = "overthere.Host"
  protected val ENVIRONMENT = "udm.Environment"
  protected val DEPLOYED_APPLICATION = "udm.DeployedApplication"
}

@Component
class SqlDeployedApplicationsRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                                       (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends CiRelations(jdbcTemplate) {

  private def ofEnvironment(envId: String, pattern: String) = matching(children(idToPath(envId)).filter(_.is(DEPLOYED_APPLICATION)), pattern)

  private def ofHost(hostId: String, pattern: String) = matching(referrers("deployeds", idToPath(hostId)).filter(_.is(DEPLOYED_APPLICATION)), pattern)

  def findByEnvironment(envId: String, pattern: String, paging: Paging, order: Ordering): List[ConfigurationItemId] = ids(page(ofEnvironment(envId, pattern), paging, order))

  def countByEnvironment(envId: String, pattern: String): Int = ofEnvironment(envId, pattern).size

  def findByHost(hostId: String, pattern: String, paging: Paging, order: Ordering): List[ConfigurationItemId] = ids(page(ofHost(hostId, pattern), paging, order))

  def countByHost(hostId: String, pattern: String): Int = ofHost(hostId, pattern).size
}

/** The hosts of an environment: those that hold its members. */
@Component
class SqlHostRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                       (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends CiRelations(jdbcTemplate) {

  private def hosts(envId: String, pattern: String) = matching(references("members", idToPath(envId)).flatMap(m => hostOf(m.path)).distinct, pattern)

  def findByEnvironment(envId: String, pattern: String, paging: Paging, order: Ordering): List[DeploymentInfo] =
    page(hosts(envId, pattern), paging, order).map(h => info(h, idToPath(envId), h.path)).toList

  def countByEnvironment(envId: String, pattern: String): Int = hosts(envId, pattern).size
}

/** The environments of a host: those with a member that the host holds. */
@Component
class EnvironmentRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                           (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends CiRelations(jdbcTemplate) {

  private def environments(hostId: String, pattern: Option[String]) = matching(referrers("members", idToPath(hostId)).filter(_.is(ENVIRONMENT)), pattern.orNull)

  def listEnvironmentsByHost(hostId: String, pattern: Option[String], paging: Paging, order: Ordering): java.util.List[DeploymentInfo] =
    page(environments(hostId, pattern), paging, order).map(e => info(e, e.path, idToPath(hostId))).asJava

  def count(hostId: String, pattern: Option[String]): Long = environments(hostId, pattern).size
}

/** The hosts that name the satellite. */
@Component
class SatelliteRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                         (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends CiRelations(jdbcTemplate) {

  private def hosts(id: String, name: String) = matching(referrers("satellite", idToPath(id)).filter(_.is(HOST)), name)

  def countHosts(id: String, name: String): Int = hosts(id, name).size

  def listHosts(id: String, name: String, paging: Paging, order: Ordering): java.util.List[ConfigurationItemId] = ids(page(hosts(id, name), paging, order)).asJava
}
