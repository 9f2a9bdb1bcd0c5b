package com.torrotro.deployit.core.sql.spring

import java.sql.{ResultSet, SQLException}

import org.springframework.core.convert.ConversionService
import org.springframework.core.convert.support.DefaultConversionService
import org.springframework.dao.TypeMismatchDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.support.JdbcUtils
import org.springframework.lang.Nullable
import org.springframework.util.NumberUtils

/**
 * Maps only the first column of each row to requiredType.
 */
class XlSingleColumnRowMapper[T](requiredType: Class[T]) extends RowMapper[T] {

  private var conversionService
  : ConversionService = DefaultConversionService.getSharedInstance

  /**
    * Set a {@link ConversionService} for converting the retrieved JDBC value,
    * instead of the default JDBC-based conversion.
    */
  def setConversionService(@Nullable conversionService: ConversionService): Unit = {
    // Passing null turns off the conversion-service fallback, so types other than String and
    // Number then fail with IllegalArgumentException.
    this.conversionService = conversionService
  }

  @throws[SQLException]
  @Nullable
  override def mapRow(rs: ResultSet, rowNum: Int): T = {
    val rsmd = rs.getMetaData
    // A null requiredType skips typed extraction. A SQL NULL becomes None below and maps to null
    // without conversion.
    val result = getColumnValue(rs, 1, requiredType)
    Option(result) match {
      case Some(value) =>
        try {
          convertValueToRequiredType(value, requiredType).asInstanceOf[T]
        } catch {
          // Only IllegalArgumentException is wrapped, including unparseable or overflowing numbers
          // from NumberUtils. The row number and column type name are added to the message.
          case ex: IllegalArgumentException =>
            throw new TypeMismatchDataAccessException("Type mismatch affecting row number " +
              rowNum + " and column type '" + rsmd.getColumnTypeName(1) + "': " + ex.getMessage)
        }
      case None =>
        null.asInstanceOf[T]
    }
  }

  /**
    * Retrieve a JDBC column value from a ResultSet, using the specified value type.
    * <p>If no type is given, the implementation delegates to
    * {@link #getColumnValue(java.sql.ResultSet, int)}.
    *
    * @param rs           is the ResultSet holding the data
    * @param index        is the column index
    * @param requiredType the type value required
    * @return the Object value
    * @throws SQLException in case of extraction failure
    * @see org.springframework.jdbc.support.JdbcUtils#getResultSetValue(java.sql.ResultSet, int, Class)
    */
  @throws[SQLException]
  @Nullable
  protected def getColumnValue(rs: ResultSet, index: Int, @Nullable requiredType: Class[_]): Any =
    // A null Class does not match the typed pattern, so it falls through to plain extraction.
    requiredType match {
      case cl: Class[_] =>
        JdbcUtils.getResultSetValue(rs, index, cl)
      case _ =>
        getColumnValue(rs, index)
    }

  /**
    * Retrieve a JDBC column value from a ResultSet, using the most appropriate
    * value type. The returned value should be a detached value object, not having
    * any ties to the active ResultSet: in particular, it should not be a Blob or
    * Clob object but rather a byte array respectively String representation.
    * <p>Uses the {@code getObject(index)} method, but includes additional "hacks"
    * to get around Oracle 10g returning a non-standard object for its TIMESTAMP
    * datatype and a {@code java.sql.Date} for DATE columns leaving out the
    * time portion: These columns will explicitly be extracted as standard
    * {@code java.sql.Timestamp} object.
    *
    * @param rs    is the ResultSet holding the data
    * @param index is the column index
    * @return the Object value
    * @throws SQLException in case of extraction failure
    * @see org.springframework.jdbc.support.JdbcUtils#getResultSetValue(java.sql.ResultSet, int)
    */
  @throws[SQLException]
  @Nullable
  protected def getColumnValue(rs: ResultSet, index: Int): Any = {
    JdbcUtils.getResultSetValue(rs, index)
  }

  /**
    * Convert the given column value to the specified required type.
    * Only called if the value is not {@code null}.
    * <p>If the specified type is String, the value will simply get stringified
    * via {@code toString()}. In case of a Number, the value will be
    * converted into a Number, either through number conversion or through
    * String parsing (depending on the value type). In case of another type,
    * a custom {@link ConversionService} will be applied if available and able
    * to convert the value; else, an IllegalArgumentException is thrown.
    *
    * @param value        the column value as extracted from {@code getColumnValue()}
    *                     (never {@code null})
    * @param requiredType the type that each result object is expected to match
    * @see #getColumnValue(java.sql.ResultSet, int, Class)
    */
  @Nullable
  protected def convertValueToRequiredType(value: Any, requiredType: Class[_]): Any = {
    // Any non-null value can be read as a String through toString.
    if (classOf[String] == requiredType) return value.toString
    else if (classOf[Number].isAssignableFrom(requiredType)) {
      if (value.isInstanceOf[Number]) { // Convert original Number to target Number class.
        // Number to Number: for example, a Long 5 becomes an Integer 5. A value outside the
        // target's range raises IllegalArgumentException instead of being truncated.
        return NumberUtils.convertNumberToTargetClass(value.asInstanceOf[Number].asInstanceOf[Number], requiredType.asInstanceOf[Class[_ <: Number]])
      }
      else { // Convert stringified value to target Number class.
        // Other values are parsed from their string form, so "42" becomes 42. Text that does not
        // parse raises IllegalArgumentException.
        return NumberUtils.parseNumber(value.toString, requiredType.asInstanceOf[Class[_ <: Number]])
      }
    }
    else if (conversionService != null && conversionService.canConvert(value.getClass, requiredType)) return conversionService.convert(value.asInstanceOf[AnyRef], requiredType)
    else { // No conversion available for this value.
      // Reached when no conversion service is set or it cannot convert this value class.
      throw new IllegalArgumentException("Value [" + value + "] is of type [" + value.getClass.getName + "] and cannot be converted to required type [" + requiredType.getName + "]")
    }

  }

}
