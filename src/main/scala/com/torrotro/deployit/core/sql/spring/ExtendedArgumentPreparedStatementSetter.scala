/*
 * Binds each statement argument, sending strings that hold non-ASCII characters as NVARCHAR when
 * DatabaseDriverConfiguration reports SQL Server for the database chosen by isMainDatabase. An
 * SqlParameterValue binds with its own type, and any other value binds with an unknown type.
 */
package com.torrotro.deployit.core.sql.spring

import java.nio.charset.StandardCharsets.US_ASCII
import java.sql.Types.NVARCHAR
import java.sql.{PreparedStatement, SQLException}

import com.torrotro.deployit.core.sql.config.DatabaseDriverConfiguration
import org.springframework.jdbc.core.SqlTypeValue.TYPE_UNKNOWN
import org.springframework.jdbc.core.{ArgumentPreparedStatementSetter, SqlParameterValue, StatementCreatorUtils}

class ExtendedArgumentPreparedStatementSetter(val args: Array[AnyRef], val isMainDatabase: Boolean) extends
  ArgumentPreparedStatementSetter(args) {

  @throws(classOf[SQLException])
  override protected def doSetValue(ps: PreparedStatement, parameterPosition: Int, argValue: Any) {
    // A wrapped value keeps the SQL type it declares and skips the string check.
    if (argValue.isInstanceOf[SqlParameterValue]) {
      val paramValue: SqlParameterValue = argValue.asInstanceOf[SqlParameterValue]
      StatementCreatorUtils.setParameterValue(ps, parameterPosition, paramValue, paramValue.getValue)
    }
    else {

      // On SQL Server, "café" fails the ASCII encoder because of "é", so it binds as NVARCHAR,
      // while "cafe" falls through to the unknown type.
      if ((argValue.isInstanceOf[String] && DatabaseDriverConfiguration.isMSSqlServer(isMainDatabase) &&
        !US_ASCII.newEncoder().canEncode(argValue.asInstanceOf[String]))) {
        StatementCreatorUtils.setParameterValue(ps, parameterPosition, NVARCHAR, argValue)
      }
      else {
        StatementCreatorUtils.setParameterValue(ps, parameterPosition, TYPE_UNKNOWN, argValue)
      }
    }
  }
}
