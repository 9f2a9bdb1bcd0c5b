/*
 * Keeps banner content in a SQL table, with rows keyed by the name of the banner kind.
 * BannerSchema names the table and columns, and BannerQueries builds SQL text from them with the
 * sqlb interpolator. The Spring component runs those statements through the main JdbcTemplate, in
 * transactions under the main transaction manager. update writes a kind's content, and get reads
 * it back as a BannerInfo.
 */
package com.torrotro.deployit.banner.sql

import java.sql.ResultSet

import com.torrotro.deployit.core.api.dto.BannerInfo
import com.torrotro.deployit.core.api.dto.BannerInfo.BannerKind
import com.torrotro.deployit.core.sql.{ColumnName, Queries, SqlDialect, TableName}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

object BannerSchema {
  val tableName = new TableName("XLD_BANNER")
  val kind = new ColumnName("kind")
  val content = new ColumnName("content")
}

trait BannerQueries extends Queries {
  import BannerSchema._

  val SELECT: String = sqlb"select $kind, $content from $tableName where $kind = ?"
  val INSERT: String = sqlb"insert into $tableName ($kind, $content) values (?, ?)"
  val UPDATE: String = sqlb"update $tableName set $content = ? where $kind = ?"
  val EXISTS: String = sqlb"select count(*) from $tableName where $kind = ?"
}

/**
  * Repository service for storing {@link com.torrotro.deployit.core.api.dto.BannerInfo}.
  */
trait SqlRepositoryBannerService {

  /**
    * Updates or inserts the content with specified {@code kind}.
    */
  def update(bannerInfo: BannerInfo): Unit

  /**
    * Retrieves the banner with specified {@code kind}, if any.
    */
  def get(kind: BannerKind): Option[BannerInfo]
}

@Component
@Transactional(value = "mainTransactionManager")
class SqlRepositoryBannerServiceImpl(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)(implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends SqlRepositoryBannerService with BannerQueries {
  override def update(bannerInfo: BannerInfo): Unit = {
    // A count of 0 inserts a new row. Any other count, such as 1, rewrites the content of the
    // existing rows for that kind.
    if (jdbcTemplate.queryForObject(EXISTS, classOf[java.lang.Number], bannerInfo.getKind.name).intValue == 0) {
      jdbcTemplate.update(INSERT, bannerInfo.getKind.name, bannerInfo.getContent)
    } else {
      // The arguments run content then kind, to match the placeholder order in UPDATE.
      jdbcTemplate.update(UPDATE, bannerInfo.getContent, bannerInfo.getKind.name)
    }
    ()
  }

  private def bannerMapper: RowMapper[BannerInfo] = (rs: ResultSet, _: Int) => {
    // The stored kind text must exactly match a BannerKind constant name for valueOf to succeed.
    new BannerInfo(BannerKind.valueOf(rs.getString(BannerSchema.kind.name)), rs.getString(BannerSchema.content.name))
  }

  override def get(kind: BannerKind): Option[BannerInfo] = {
    // The first mapped row becomes Some, and no rows give None.
    jdbcTemplate.query(SELECT, bannerMapper, kind.name).asScala.headOption
  }
}
