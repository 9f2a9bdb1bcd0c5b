/*
 * Binds a sequence of values, in order, to the parameters of a JDBC PreparedStatement, choosing
 * the setter by each value's runtime type. Typed SQL NULLs are requested through the sentinel
 * objects, because a plain null can only be bound as VARCHAR.
 */
package com.torrotro.deployit.core.sql

import org.joda.time.DateTime
import org.springframework.jdbc.core.PreparedStatementSetter

import java.sql.PreparedStatement
import java.sql.Types._

object Setter {
  /**
   * Each sentinel is a distinct bare Object, so a pattern match can only hit it by passing that
   * exact instance.
   */
  final val NULL_INTEGER = new Object
  final val NULL_BOOLEAN = new Object
  final val NULL_DATETIME = new Object
  final val NULL_LONG = new Object
  final val NULL_DOUBLE = new Object
  /**
   * DummyImplicit keeps this varargs apply apart from the case-class apply(Seq[Any]) after
   * erasure, so Setter(1, "a") spreads its arguments.
   */
  def apply(params: Any*)(implicit d: DummyImplicit): Setter = new Setter(params)
}

case class Setter(params: Seq[Any]) extends PreparedStatementSetter {
  override def setValues(ps: PreparedStatement) = {
    params.zipWithIndex foreach { case (value, idx) =>
      // JDBC parameters are 1-based, so element 0 binds to parameter 1.
      val index = idx + 1
      value match {
        case e: Enum[_]           => ps.setString(index, e.toString())
        case i: Int               => ps.setInt(index, i)
        case s: String            => ps.setString(index, s)
        case d: Double            => ps.setDouble(index, d)
        case d: DateTime          => ps.setTimestamp(index, toTimestamp(d), toCalendar(d))
        case b: Boolean           => ps.setBoolean(index, b)
        case l: Long              => ps.setLong(index, l)
        // Any value matching none of these cases throws a MatchError.
        case Setter.NULL_INTEGER  => ps.setNull(index, INTEGER)
        case Setter.NULL_BOOLEAN  => ps.setNull(index, BOOLEAN)
        case Setter.NULL_DATETIME => ps.setNull(index, TIMESTAMP)
        case Setter.NULL_LONG     => ps.setNull(index, BIGINT)
        case Setter.NULL_DOUBLE   => ps.setNull(index, DOUBLE)
        // An untyped null falls back to VARCHAR.
        case null                 => ps.setNull(index, VARCHAR)
      }
    }
  }
}
