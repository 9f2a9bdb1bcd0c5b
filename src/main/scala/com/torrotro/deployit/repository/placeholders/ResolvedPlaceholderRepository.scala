package com.torrotro.deployit.repository.placeholders

import com.torrotro.deployit.core.sql.{Queries, SqlDialect}
import com.torrotro.deployit.repository.sql.base.{CI_PROPERTIES => P, CIS, idToPath}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

/**
 * The placeholder values that deployments resolved, as the repository keeps them: the `placeholders` map entries of the
 * deployeds that an environment's deployed applications hold.
 */
@Component
class ResolvedPlaceholderRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                                   (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends Queries {
  import CIS._

  /** Counts them for the environment, narrowed by placeholder key and value, container, deployed application name and deployed where given. */
  def countAllResolvedPlaceholdersForEnvironment(environmentId: String, key: Option[String], value: Option[String], containerId: Option[String],
                                                 deployedApplicationName: Option[String], deployedId: Option[String]): Int = {
    val filters = Seq(s"p.${sqlDialect.quoted(P.key)}" -> key, sqlb"p.${P.string_value}" -> value, sqlb"c.$path" -> containerId.map(idToPath),
      sqlb"a.$name" -> deployedApplicationName, sqlb"d.$path" -> deployedId.map(idToPath)).collect { case (column, Some(v)) => (column, v) }
    jdbcTemplate.queryForObject(sqlb"select count(*) from ${P.tableName} p join $tableName d on p.${P.ci_id} = d.$ID join $tableName c on d.$parent_id = c.$ID " +
      sqlb"join ${P.tableName} r on r.${P.ci_ref_value} = d.$ID join $tableName a on r.${P.ci_id} = a.$ID join $tableName e on a.$parent_id = e.$ID " +
      sqlb"where p.${P.name} = 'placeholders' and r.${P.name} = 'deployeds' and e.$path = ?" + filters.map(f => s" and ${f._1} = ?").mkString,
      classOf[Integer], idToPath(environmentId) +: filters.map(_._2): _*)
  }
}
