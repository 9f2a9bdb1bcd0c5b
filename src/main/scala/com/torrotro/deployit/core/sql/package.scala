package com.torrotro.deployit.core

import java.sql.{PreparedStatement, Timestamp, Types}
import java.util.{Calendar, TimeZone}

import org.joda.time.{DateTime, DateTimeZone}

/**
 * Time conversions for the SQL repository. Values bound with a calendar (Setter, setTimestamp) are
 * stored in UTC and read back with UTC_CALENDAR.
 */
package object sql {

  /** A new calendar on each use, since drivers may change the one they are given. */
  def UTC_CALENDAR: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

  def toTimestamp(dateTime: DateTime): Timestamp = new Timestamp(dateTime.getMillis)

  def toCalendar(dateTime: DateTime): Calendar = dateTime.toDateTime(DateTimeZone.UTC).toGregorianCalendar

  def toDateTime(timestamp: Timestamp): DateTime = if (timestamp == null) null else new DateTime(timestamp.getTime)

  /** Binds the time in UTC; a null time binds a TIMESTAMP null. */
  def setTimestamp(ps: PreparedStatement, index: Int, dateTime: DateTime): Unit =
    if (dateTime == null) ps.setNull(index, Types.TIMESTAMP) else ps.setTimestamp(index, toTimestamp(dateTime), toCalendar(dateTime))

  def setTimestamp(ps: PreparedStatement): (Int, DateTime) => Unit = setTimestamp(ps, _, _)
}
