/*
 * Coerces loosely typed values to boxed Boolean, Integer or Date; null passes through and
 * unmatched values are cast directly.
 */
package com.torrotro.deployit.core

import org.joda.time.DateTime
import java.math.{BigDecimal => BD}

object TypeConversions {
  def enforceBoolean(any: Any): java.lang.Boolean = any match {
    case null => null
    // Any nonzero int value is true, e.g. 2 or -1, while a Double 0.5 truncates to 0 and gives
    // false.
    case n: Number => n.intValue() != 0
    case b => b.asInstanceOf[java.lang.Boolean]
  }

  def enforceInteger(any: Any): Integer = any match {
    case null => null
    case d: BD => d.intValue()
    case i => i.asInstanceOf[Integer]
  }

  def enforceDate(any: Any): java.util.Date = any match {
    case null => null
    case t: java.sql.Timestamp => new java.util.Date(t.getTime)
    case t: DateTime => t.toLocalDateTime.toDate
    case d => d.asInstanceOf[java.util.Date]
  }

}
