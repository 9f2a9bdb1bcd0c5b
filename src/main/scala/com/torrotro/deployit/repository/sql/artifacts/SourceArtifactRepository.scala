package com.torrotro.deployit.repository.sql.artifacts

import java.sql.ResultSet

import com.torrotro.deployit.core.sql.{Queries, SqlDialect}
import com.torrotro.deployit.repository.sql.ArtifactsSchema
import com.torrotro.deployit.repository.sql.artifacts.model.ArtifactFileInfo
import com.torrotro.deployit.repository.sql.base._
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Which stored artifact files to find: those below the parents (any, when none), whose file name ends in one of the
 * extensions (any, when none), of the CIs (any, when none); a page (page from 1, results per page; all when not
 * positive) in the order of (field, ascending) with fields "filename" and "path" (the CI's id). The unique filter
 * counts each CI once.
 */
case class SourceArtifactQueryParams(parentIds: List[String] = Nil, extensions: List[String] = Nil, paging: Option[(Int, Int)] = None,
                                     ordering: List[(String, Boolean)] = Nil, ciIds: List[String] = Nil, withUniqueFilterApplied: Boolean = false)

/** The artifact files the repository holds (XLD_ARTIFACTS) with their CIs (XLD_CIS). */
@Component
class SourceArtifactRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                              (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends Queries {
  private val A = ArtifactsSchema
  private val sortColumns = Map("filename" -> sqlb"a.${A.filename}", "path" -> sqlb"c.${CIS.path}")

  private def from(p: SourceArtifactQueryParams): (String, Seq[Any]) = {
    def any(values: List[String], condition: String, value: String => Any) =
      if (values.isEmpty) None else Some(values.map(_ => condition).mkString("(", " or ", ")") -> values.map(value))
    val escaped = (s: String) => s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    val conditions = Seq(
      any(p.parentIds, sqlb"c.${CIS.path} like ?${sqlDialect.likeEscape}", id => escaped(idToPath(id)) + "/%"),
      any(p.extensions, sqlb"a.${A.filename} like ?${sqlDialect.likeEscape}", ext => "%." + escaped(ext)),
      any(p.ciIds, sqlb"c.${CIS.path} = ?", idToPath)).flatten
    (sqlb" from ${A.tableName} a join ${CIS.tableName} c on a.${A.ci_id} = c.${CIS.ID}" + (if (conditions.isEmpty) "" else conditions.map(_._1).mkString(" where ", " and ", "")),
      conditions.flatMap(_._2))
  }

  def list(p: SourceArtifactQueryParams): List[ArtifactFileInfo] = {
    val (query, args) = from(p)
    val order = p.ordering.map { case (field, asc) =>
      sortColumns.getOrElse(field, throw new IllegalArgumentException(s"Ordering field must be one of ${sortColumns.keys.mkString(", ")}")) + (if (asc) "" else " desc")
    }
    val page = p.paging.filter(_._2 > 0)
    jdbcTemplate.query(sqlb"select c.${CIS.path}, c.${CIS.ci_type}, a.${A.filename}" + query +
      (if (order.isEmpty) page.fold("")(_ => sqlDialect.defaultOrderBy) else order.mkString(" order by ", ", ", "")) + page.fold("")(_ => sqlDialect.pagingClause),
      (rs: ResultSet, _: Int) => ArtifactFileInfo(pathToId(rs.getString(1)), rs.getString(2), rs.getString(3)),
      (args ++ page.toSeq.flatMap { case (n, size) => sqlDialect.pagingParameters((n - 1).max(0) * size, size) }).map(_.asInstanceOf[AnyRef]): _*).asScala.toList
  }

  def count(p: SourceArtifactQueryParams): Int = {
    val (query, args) = from(p)
    jdbcTemplate.queryForObject(sqlb"select count(${if (p.withUniqueFilterApplied) "distinct " else ""}a.${A.ci_id})" + query, classOf[Integer], args.map(_.asInstanceOf[AnyRef]): _*)
  }
}
