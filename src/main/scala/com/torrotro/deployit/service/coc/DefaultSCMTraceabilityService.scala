/*
 * Stores and reads SCM traceability records through Spring's JdbcTemplate, using SQL text from
 * SCMTraceabilityDataQueries. Insert and update share one binder that fills placeholders 1 to 7 in
 * a fixed field order, and update adds the row id as placeholder 8. Reads turn the first matching
 * row's column map back into an SCMTraceabilityData. Every method runs in the
 * "mainTransactionManager" transaction.
 */
package com.torrotro.deployit.service.coc

import java.sql.PreparedStatement

import com.torrotro.deployit.core.sql.{ SchemaInfo, setTimestamp }
import com.torrotro.deployit.core.sql.spring.MapRowMapper
import com.torrotro.deployit.core.sql.spring.Setter._
import com.torrotro.deployit.repository.sql.base.{ SCMTraceabilityDBData, SCMTraceabilityDataQueries }
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData
import com.torrotro.xlplatform.coc.service.SCMTraceabilityService
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{ Autowired, Qualifier }
import org.springframework.jdbc.core.{ JdbcTemplate, PreparedStatementCreator }
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

@Transactional("mainTransactionManager")
@Service
class DefaultSCMTraceabilityService(
  @Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)(implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo
) extends SCMTraceabilityService with SCMTraceabilityDataQueries {

  /**
   * Binds kind, commit, author, date, message, remote and file name to positions 1 to 7, so the
   * insert and update SQL must list their columns in this order; date and message go through the
   * imported setTimestamp and setString helpers.
   */
  private def fillInTraceabilityParams(ps: PreparedStatement, scmData: SCMTraceabilityData): PreparedStatement = {
    ps.setString(1, scmData.getKind)
    ps.setString(2, scmData.getCommit)
    ps.setString(3, scmData.getAuthor)
    setTimestamp(ps)(4, scmData.getDate)
    setString(ps)(5, scmData.getMessage)
    ps.setString(6, scmData.getRemote)
    ps.setString(7, scmData.getFileName)
    ps
  }

  /**
   * No matching row gives None, and with several rows only the first is used; each column is
   * fetched by its SCMTraceabilityDBData name and cast.
   */
  override def getById(id: Integer): Option[SCMTraceabilityData] = {
    jdbcTemplate.query(SCM_TRACEABILITY_DATA_SELECT_BY_ID, MapRowMapper, id).asScala.headOption.map(map => new SCMTraceabilityData(
      map.get(SCMTraceabilityDBData.kind.name).asInstanceOf[String],
      map.get(SCMTraceabilityDBData.commit.name).asInstanceOf[String],
      map.get(SCMTraceabilityDBData.author.name).asInstanceOf[String],
      map.get(SCMTraceabilityDBData.date.name).asInstanceOf[DateTime],
      map.get(SCMTraceabilityDBData.message.name).asInstanceOf[String],
      map.get(SCMTraceabilityDBData.remote.name).asInstanceOf[String],
      map.get(SCMTraceabilityDBData.file_name.name).asInstanceOf[String]
    ))
  }

  override def insert(scmData: SCMTraceabilityData): Option[Integer] = {
    val keyHolder = new GeneratedKeyHolder
    jdbcTemplate.update(new PreparedStatementCreator {
      override def createPreparedStatement(conn: java.sql.Connection): PreparedStatement = {
        // Naming the ID column as the generated key lets keyHolder capture the new row's id after
        // the update runs.
        val ps = conn.prepareStatement(SCM_TRACEABILITY_DATA_INSERT, Array[String](SCMTraceabilityDBData.ID.name))
        fillInTraceabilityParams(ps, scmData)
      }
    }, keyHolder)
    Some(keyHolder.getKey.intValue)
  }

  override def update(traceabilityId: Integer, scmData: SCMTraceabilityData): Option[Integer] = {
    jdbcTemplate.update(new PreparedStatementCreator {
      override def createPreparedStatement(con: java.sql.Connection): PreparedStatement = {
        val ps = con.prepareStatement(SCM_TRACEABILITY_DATA_UPDATE)
        fillInTraceabilityParams(ps, scmData)
        // The id takes placeholder 8, so the update SQL's id parameter must come after the seven
        // data fields.
        ps.setInt(8, traceabilityId.intValue())
        ps
      }
    })

    // The result is the id passed in; the update count is not read.
    Some(traceabilityId)
  }

  override def delete(id: Integer): Option[Integer] = {
    jdbcTemplate.update(SCM_TRACEABILITY_DATA_DELETE, id)
    // The delete count is discarded and the result is always None.
    None
  }
}
