/*
 * Maps each result row to one value of a required class, read from the first column only. The
 * value is read through JdbcUtils, typed when the class is known. A non-null value is then
 * converted: to String by toString, to Number subclasses by NumberUtils, and otherwise through the
 * conversion service. A conversion that raises IllegalArgumentException is rethrown as
 * TypeMismatchDataAccessException naming the row number and the column type.
 */
package com.torrotro.deployit.core.sql

import org.springframework.core.convert.ConversionService
import org.springframework.core.convert.support.DefaultConversionService
import org.springframework.dao.TypeMismatchDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.support.JdbcUtils
import org.springframework.lang.Nullable
import org.springframework.util.NumberUtils
import java.sql.{ResultSet, SQLException}

class XlSingleColumnRowMapper[T](requiredType: Class[T]) extends RowMapper[T] {
    /**
     * Starts as Spring's shared default service. Setting it to null turns off the
     * conversion-service branch, so any class other than String or Number then fails.
     */
    private var conversionService: ConversionService = DefaultConversionService.getSharedInstance

    def setConversionService(@Nullable conversionService: ConversionService): Unit = {
      this.conversionService = conversionService
    }

    @Nullable
    @throws[SQLException]
    override def mapRow(rs: ResultSet, rowNum: Int): T = {
      val rsmd = rs.getMetaData
      // Only column 1 is read, and any further columns are ignored.
      val result: Any = getColumnValue(rs, 1, requiredType)

      // SQL NULL skips conversion and is returned as null.
      if (result == null) null.asInstanceOf[T]
      else try convertValueToRequiredType(result, requiredType).asInstanceOf[T] catch {
        case ex: IllegalArgumentException =>
          // Number parse failures are also caught here: a required Integer with the value "abc"
          // raises NumberFormatException, a subclass of IllegalArgumentException.
          throw new TypeMismatchDataAccessException("Type mismatch affecting row number " +
            rowNum + " and column type '" + rsmd.getColumnTypeName(1) + "': " + ex.getMessage)
      }
    }

    @Nullable
    @throws[SQLException]
    protected def getColumnValue(rs: ResultSet, index: Int, @Nullable requiredType: Class[_]): Any =
      // A null class falls back to the untyped read.
      if (requiredType != null) {
        JdbcUtils.getResultSetValue(rs, index, requiredType)
      }
      else {
        getColumnValue(rs, index)
      }

    @Nullable
    @throws[SQLException]
    protected def getColumnValue(rs: ResultSet, index: Int): Any = JdbcUtils.getResultSetValue(rs, index)

    @Nullable
    protected def convertValueToRequiredType(value: Any, requiredType: Class[_]): Any=
      if (classOf[String] == requiredType) {
        value.toString
      }
      else if (classOf[Number].isAssignableFrom(requiredType)) {
        if (value.isInstanceOf[Number]) {
          // For example, a Long read for a required Integer is narrowed here, and NumberUtils
          // raises IllegalArgumentException if the value does not fit.
          NumberUtils.convertNumberToTargetClass(value.asInstanceOf[Number], requiredType.asInstanceOf[Class[Number]])
        }
        else {
          // Non-numeric values are parsed from their text form.
          NumberUtils.parseNumber(value.toString, requiredType.asInstanceOf[Class[Number]])
        }
      }
      else if (conversionService != null && conversionService.canConvert(value.getClass, requiredType)) {
        conversionService.convert(value, requiredType)
      }
      else {
        // Reached when no branch applies, and mapRow turns this into a type mismatch.
        throw new IllegalArgumentException("Value [" + value + "] is of type [" + value.getClass.getName +
          "] and cannot be converted to required type [" + requiredType.getName + "]")
      }
}

object XlSingleColumnRowMapper {
  def apply[T](requiredType: Class[T]): XlSingleColumnRowMapper[T] = new XlSingleColumnRowMapper[T](requiredType)
}
