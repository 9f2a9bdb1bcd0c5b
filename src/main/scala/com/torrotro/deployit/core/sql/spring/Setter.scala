/*
 * Binds a sequence of values to JDBC PreparedStatement parameters for Spring JDBC, choosing the
 * setter by each value's runtime type. The companion object holds sentinel objects that mark typed
 * SQL nulls. It also holds string setters that switch to setNString for non-ASCII text when the
 * configured database is SQL Server. The case class walks the values in order, sending strings and
 * enums through a pluggable string handler.
 */
package com.torrotro.deployit.core.sql.spring

import java.nio.charset.StandardCharsets._
import java.sql.{PreparedStatement, Types}

import com.torrotro.deployit.core.sql.config.DatabaseDriverConfiguration._
import com.torrotro.deployit.core.sql.{toCalendar, toTimestamp}
import org.joda.time.DateTime
import org.springframework.jdbc.core.PreparedStatementSetter

object Setter {
  /**
   * Each sentinel is a distinct plain Object matched by identity, so passing one in params binds a
   * SQL NULL of the matching JDBC type.
   */
  final val NULL_INTEGER = new Object
  final val NULL_BOOLEAN = new Object
  final val NULL_DATETIME = new Object
  final val NULL_LONG = new Object
  final val NULL_DOUBLE = new Object

  def setString(ps: PreparedStatement, index: Int, text: String) = {
    // For example, "café" cannot be encoded as US-ASCII, so on SQL Server it goes to setNString,
    // while "cafe" goes to setString; null text always takes setString.
    if(text != null && isMainDatabaseMSSqlServer && !US_ASCII.newEncoder().canEncode(text)) {
      ps.setNString(index, text)
    } else ps.setString(index, text)
  }
  /**
   * Partially applied form of setString with the statement fixed.
   */
  def setString(ps: PreparedStatement): (Int, String) => Unit = setString(ps, _, _)
  def setStringForReporting(ps: PreparedStatement, index: Int, text: String) = {
    if(text != null && isReportingDatabaseMSSqlServer && !US_ASCII.newEncoder().canEncode(text)) {
      ps.setNString(index, text)
    } else ps.setString(index, text)
  }

}

/**
 * stringHandler defaults to the main-database check; pass Setter.setStringForReporting to use the
 * reporting-database check instead.
 */
case class Setter(params: Seq[Any], stringHandler: (PreparedStatement, Int, String) => Unit = Setter.setString) extends PreparedStatementSetter {
  override def setValues(ps: PreparedStatement): Unit = {
    params.zipWithIndex foreach {
      case (value, idx) =>
        // JDBC parameter indices start at 1, so params(0) binds to parameter 1.
        val index = idx + 1
        value match {
          case enum: Enum[_] => stringHandler(ps, index, enum.toString)
          case int: Int => ps.setInt(index, int)
          case string: String => stringHandler(ps,index, string)
          case double: Double => ps.setDouble(index, double)
          // The calendar built from the DateTime sets the time zone the driver uses for the
          // timestamp.
          case dateTime: DateTime => ps.setTimestamp(index, toTimestamp(dateTime), toCalendar(dateTime))
          case boolean: Boolean => ps.setBoolean(index, boolean)
          case long: Long => ps.setLong(index, long)
          case Setter.NULL_INTEGER => ps.setNull(index, Types.INTEGER)
          case Setter.NULL_BOOLEAN => ps.setNull(index, Types.BOOLEAN)
          case Setter.NULL_DATETIME => ps.setNull(index, Types.TIMESTAMP)
          case Setter.NULL_LONG => ps.setNull(index, Types.BIGINT)
          case Setter.NULL_DOUBLE => ps.setNull(index, Types.DOUBLE)
          // A plain null binds as a VARCHAR null; a value of any type not listed throws a
          // MatchError.
          case null => ps.setNull(index, Types.VARCHAR)
        }
    }
  }
}
