/*
 * Records every written version of a CI as one JSON row in XLD_CI_HISTORY and rebuilds a CI from
 * such a row. insert turns the CI's non-transient properties into an ordered map and stores it
 * with the time, the user and the CI's internal id; in that map, references become id and type,
 * dates become epoch milliseconds, and password values are encrypted. Reading takes the rows of a
 * CI's path in the order of SELECT_REVISIONS, numbers them, picks one and sets each property back
 * by its kind.
 */
package com.torrotro.deployit.repository.sql

import java.sql.ResultSet
import java.util

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.core.sql.spring.Setter
import com.torrotro.deployit.core.rest.json.ConfigurationItemJsonReaderWriter.isSecret
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter.encryptsMapValuesOf
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.{DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.deployit.repository.{ConfigurationItemRevision, HistoryService}
import com.torrotro.deployit.security.Permissions
import com.torrotro.deployit.util.PasswordEncrypter
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

object HistorySchema {
  val tableName = TableName("XLD_CI_HISTORY")
  val ID = ColumnName("ID")
  val ci_id = ColumnName("ci_id")
  val created_at = ColumnName("created_at")
  val created_by = ColumnName("created_by")
  val json = ColumnName("json")
}

trait HistoryQueries extends Queries {

  import HistorySchema._

  val INSERT: String = sqlb"insert into $tableName ($ci_id, $created_at, $created_by, $json) values (?, ?, ?, ?)"
  /**
   * Rows that share a created_at are put in ID order, which fixes the revision numbers that
   * revisions assigns by position.
   */
  val SELECT_REVISIONS: String = sqlb"select h.$ID, h.$created_at, h.$created_by, h.$json from $tableName h join ${CIS.tableName} c on h.$ci_id = c.${CIS.ID} where c.${CIS.path} = ? order by h.$created_at, h.$ID"
}

/**
 * Every version of a CI the repository writes, as JSON of its id, type and stored property values and its parent
 * reference (references as {id, type} objects, passwords as stored). Revisions are numbered from 1.0 up in the order they
 * were written (versions migrated from a JCR repository at their modification time, with dates as text).
 */
@Component
@Transactional("mainTransactionManager")
class CiHistoryRepository(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate) extends HistoryService with HistoryQueries {
  private val mapper = new ObjectMapper()

  def insert(ci: ConfigurationItem): Unit = {
    val snapshot = new util.LinkedHashMap[String, Any]()
    snapshot.put("id", ci.getId)
    snapshot.put("type", ci.getType.toString)
    def ref(c: ConfigurationItem) = Map("id" -> c.getId, "type" -> c.getType.toString).asJava
    forAllNonTransientProperties(ci.getType) { pd =>
      // Containment collections are left out, while a containment CI property is kept as a
      // reference; a null value writes no key.
      Option(pd.get(ci)).filterNot(_ => pd.isAsContainment && pd.getKind != CI).foreach { value =>
        snapshot.put(pd.getName, pd.getKind match {
          case CI => ref(value.asInstanceOf[ConfigurationItem])
          case SET_OF_CI | LIST_OF_CI => value.asInstanceOf[util.Collection[ConfigurationItem]].asScala.map(ref).asJava
          // Stored as a number; readRevision treats a text date as a migrated one.
          case DATE => value.asInstanceOf[java.util.Date].getTime
          case ENUM => value.toString
          case STRING if pd.isPassword => PasswordEncrypter.getInstance.ensureEncrypted(value.toString)
          // An entry is encrypted when the CI encrypts all its map values or when the entry counts
          // as secret.
          case MAP_STRING_STRING => value.asInstanceOf[util.Map[String, String]].asScala.map { case (k, v) => k -> (if (encryptsMapValuesOf(ci) || isSecret(pd, value, k)) PasswordEncrypter.getInstance.ensureEncrypted(v) else v) }.asJava
          case _ => value
        })
      }
    }
    // ci_id is the CI's internal id, so the CI must already hold the primary key of its XLD_CIS
    // row.
    jdbcTemplate.update(INSERT, Setter(Seq(ci.get$internalId, DateTime.now, Permissions.getAuthenticatedUserName, mapper.writeValueAsString(snapshot))))
  }

  private def revisions(id: String): Seq[(ConfigurationItemRevision, String)] =
    // The row index gives the revision id: three rows become 1.0, 1.1 and 1.2. The time is read in
    // UTC_CALENDAR.
    jdbcTemplate.query(SELECT_REVISIONS, (rs: ResultSet, i: Int) =>
      new ConfigurationItemRevision(s"1.$i", new DateTime(rs.getTimestamp(2, UTC_CALENDAR).getTime).toGregorianCalendar, rs.getString(3)) -> rs.getString(4), idToPath(id)).asScala.toSeq

  override def getVersionRevisions(itemId: String): util.List[ConfigurationItemRevision] = revisions(itemId).map(_._1).asJava

  /** The CI as it was written in that revision; references are items of their type carrying only their id. */
  override def readRevision[T <: ConfigurationItem](itemId: String, revision: String): T = {
    val all = revisions(itemId)
    // CURRENT_REVISION takes the latest row; a CI with no rows, or an unknown revision id, raises
    // NotFoundException.
    val json = (if (revision == HistoryService.CURRENT_REVISION) all.lastOption else all.find(_._1.getRevisionId == revision))
      .getOrElse(throw new NotFoundException("No revision [%s] of [%s]", revision, itemId))._2
    val node = mapper.readTree(json)
    // The type comes from the JSON, so the CI is rebuilt, under the given id, with the type it had
    // then.
    val ciType = Type.valueOf(node.get("type").asText)
    val ci: ConfigurationItem = ciType.getDescriptor.newInstance(itemId)
    forAllNonTransientProperties(ciType) { pd =>
      // Properties absent from the JSON keep the defaults of the new instance.
      Option(node.get(pd.getName)).foreach { v =>
        // Uses the recorded type when it is still registered, otherwise the property's referenced
        // type. The id comes from an object's id field or from plain text.
        def refTo(v: JsonNode): ConfigurationItem = Option(v.get("type")).map(t => Type.valueOf(t.asText)).filter(DescriptorRegistry.exists)
          .getOrElse(pd.getReferencedType).getDescriptor.newInstance(if (v.isObject) v.get("id").asText else v.asText)
        val values = v.elements.asScala.toSeq
        pd.set(ci, (pd.getKind match {
          case BOOLEAN => v.asBoolean
          case INTEGER => v.asInt
          case STRING if pd.isPassword => PasswordEncrypter.getInstance.ensureDecrypted(v.asText)
          case STRING | ENUM => v.asText
          // Text is a migrated date parsed with MIGRATED_DATE; a number is epoch milliseconds, as
          // insert writes it.
          case DATE => if (v.isTextual) CiHistoryRepository.MIGRATED_DATE.parse(v.asText) else new java.util.Date(v.asLong)
          case CI => refTo(v)
          case SET_OF_CI => new util.LinkedHashSet(values.map(refTo).asJava)
          case LIST_OF_CI => new util.ArrayList(values.map(refTo).asJava)
          case SET_OF_STRING => new util.LinkedHashSet(values.map(_.asText).asJava)
          case LIST_OF_STRING => new util.ArrayList(values.map(_.asText).asJava)
          // Values are read as text, and convertMap is told whether they are stored encrypted.
          case MAP_STRING_STRING => convertMap(new util.LinkedHashMap(v.fields.asScala.map(e => e.getKey -> e.getValue.asText).toMap.asJava), pd.isPassword || encryptsMapValuesOf(ci), PasswordEncrypter.getInstance)
        }).asInstanceOf[AnyRef])
      }
    }
    ci.asInstanceOf[T]
  }
}

object CiHistoryRepository {
  /** Whether the versions of a CI are kept: the repository keeps those of every CI it writes. */
  def shouldVersion(id: String, ciType: Type): Boolean = true

  /**
   * A def, so each call makes its own formatter; SimpleDateFormat keeps mutable state while it
   * parses.
   */
  private def MIGRATED_DATE = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
}
