/*
 * Writes a CI's property values as rows of the properties table: one row for a single value, one
 * per collection element with its index, and one per map entry with its key. Each public insert
 * method passes the property name and its inserts, as a by-name block, to a PropertyErrorHandler,
 * which decides whether the block runs and what a failure does; the default `failing` simply runs
 * it. The private insert picks the value column from the PropertyKind and converts Calendar and
 * Long values first. PropertyInserter walks a type's non-transient properties, encrypts string
 * values of password properties and routes each value to the matching insert method.
 */
package com.torrotro.deployit.repository.sql.properties

import java.util.Calendar

import com.torrotro.deployit.core.sql.spring.Setter
import com.torrotro.deployit.core.sql.{Queries, SqlDialect}
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, PropertyKind, Type}
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.deployit.repository.sql.specific.TypeSpecificInserter
import com.torrotro.deployit.util.PasswordEncrypter
import org.joda.time.DateTime
import org.springframework.jdbc.core.JdbcTemplate

import scala.jdk.CollectionConverters._

/** Property values of a CI as rows of XLD_CI_PROPERTIES, in the columns SqlCiRepository reads them from; CI values are row keys. */
trait InsertCiPropertiesRepository extends Queries {
  def jdbcTemplate: JdbcTemplate
  def sqlDialect: SqlDialect
  /** Inserters of types stored outside XLD_CI_PROPERTIES: the built SQL repository has none, so the inserts below ask none. */
  def createTypeSpecificInserters(t: Type, ciId: CiPKType): List[TypeSpecificInserter]

  private val P = CI_PROPERTIES

  def insertProperty(ciPk: CiPKType, name: String, kind: PropertyKind, value: Any)(implicit handler: PropertyErrorHandler = InsertCiPropertiesRepository.failing): Unit =
    // A single value has a null key and Setter.NULL_INTEGER as its index.
    handler(name)(insert(ciPk, name, kind, value, null, Setter.NULL_INTEGER))

  def insertIndexedProperty(ciPk: CiPKType, name: String, kind: PropertyKind, values: java.util.Collection[_])(implicit handler: PropertyErrorHandler = InsertCiPropertiesRepository.failing): Unit =
    // Each element gets its zero-based position as idx, so List("a", "b") becomes rows with idx 0
    // and 1. All elements run inside one handler call, so a failure of any element is handled as a
    // failure of the whole property.
    handler(name)(values.asScala.zipWithIndex.foreach { case (v, i) => insert(ciPk, name, kind, v, null, i) })

  def insertMapProperty(ciPk: CiPKType, name: String, values: java.util.Map[String, String])(implicit handler: PropertyErrorHandler = InsertCiPropertiesRepository.failing): Unit =
    // Map values are always written as STRING into string_value, with the entry's key in the key
    // column and no index.
    handler(name)(values.asScala.foreach { case (k, v) => insert(ciPk, name, STRING, v, k, Setter.NULL_INTEGER) })

  private def insert(ciPk: CiPKType, name: String, kind: PropertyKind, value: Any, key: String, idx: Any): Unit = {
    // For example, INTEGER goes to integer_value, and all three CI kinds go to ci_ref_value; any
    // other kind, such as STRING, goes to string_value.
    val column = kind match {
      case BOOLEAN => P.boolean_value
      case INTEGER => P.integer_value
      case DATE => P.date_value
      case CI | SET_OF_CI | LIST_OF_CI => P.ci_ref_value
      case _ => P.string_value
    }
    val v = value match {
      case c: Calendar => new DateTime(c.getTimeInMillis)
      // toInt keeps only the low 32 bits, so a Long outside the Int range is stored as a different
      // number.
      case l: Long => l.toInt
      case other => other
    }
    jdbcTemplate.update(sqlb"insert into ${P.tableName} (${P.ci_id}, ${P.name}, ${sqlDialect.quoted(P.key)}, ${P.idx}, $column) values (?, ?, ?, ?, ?)",
      Setter(Seq(ciPk, name, key, idx, v)))
  }
}

object InsertCiPropertiesRepository {
  /** A failing insert fails the caller. */
  val failing: PropertyErrorHandler = _ => block => block
}

/** Inserts the stored (not as-containment) properties of a CI of a known type, password values encrypted as SqlCiRepository keeps them. */
trait PropertyInserter {
  def ciPropertiesRepository: InsertCiPropertiesRepository
  protected def getValue(pd: PropertyDescriptor): Option[Any]

  /**
   * Skips properties that are as-containment or for which getValue gives None.
   */
  def migrationInsertProperties(t: Type, ciPk: CiPKType, handler: PropertyErrorHandler): Unit = forAllNonTransientProperties(t) { pd =>
    // Only String values of password properties are encrypted; ensureEncrypted is used for them,
    // and every other value passes through unchanged.
    def secret(v: Any) = v match { case s: String if pd.isPassword => PasswordEncrypter.getInstance.ensureEncrypted(s) case other => other }
    val repository = ciPropertiesRepository
    if (!pd.isAsContainment) getValue(pd).foreach {
      // Keys and values are converted with toString after encryption, so each map entry is stored
      // as text.
      case m: java.util.Map[_, _] => repository.insertMapProperty(ciPk, pd.getName, m.asScala.map { case (k, v) => k.toString -> secret(v).toString }.asJava)(handler)
      case c: java.util.Collection[_] => repository.insertIndexedProperty(ciPk, pd.getName, pd.getKind, c.asScala.map(secret).asJavaCollection)(handler)
      case v => repository.insertProperty(ciPk, pd.getName, pd.getKind, secret(v))(handler)
    }
  }
}
