package com.torrotro.deployit.core.sql.spring

import java.nio.charset.StandardCharsets
import java.sql.{PreparedStatement, Types}
import java.util

import com.torrotro.deployit.core.sql.config.DatabaseDriverConfiguration
import javax.sql.DataSource
import org.springframework.dao.DataAccessException
import org.springframework.jdbc.core.{BatchPreparedStatementSetter, JdbcTemplate, SqlParameterValue, SqlTypeValue, StatementCreatorUtils}
import org.springframework.lang.Nullable

class DeployJdbcTemplate(val dataSource: DataSource, val isMainDatabase: Boolean) extends JdbcTemplate(dataSource) {

  @throws[DataAccessException]
  override def batchUpdate(sql: String, batchArgs: util.List[Array[AnyRef]], argTypes: Array[Int]): Array[Int] = {
    // An empty list returns an empty array without reaching the superclass batch path.
    if (batchArgs.isEmpty) return Array()

    this.batchUpdate(
      sql,
      new BatchPreparedStatementSetter() {
        def setValues(ps: PreparedStatement, i: Int) {
          val values: Array[AnyRef] = batchArgs.get(i)
          var colIndex: Int = 0
          for (value <- values) {
            // JDBC parameters are 1-based, so the index is bumped before use. It also advances
            // past SqlParameterValue entries, which carry their own type.
            colIndex += 1
            value match {
              case paramValue: SqlParameterValue => StatementCreatorUtils.setParameterValue(ps, colIndex, paramValue, paramValue.getValue)
              case _ =>
                // On SQL Server, a string that is not pure ASCII is bound as NVARCHAR whatever
                // argTypes says ("café" is NVARCHAR, "cafe" uses argTypes). A null value is not a
                // String, so it falls through to argTypes.
                val colType: Int = if ((value.isInstanceOf[String] && DatabaseDriverConfiguration.isMSSqlServer(isMainDatabase) &&
                  !StandardCharsets.US_ASCII.newEncoder().canEncode(value.asInstanceOf[String]))) {
                  Types.NVARCHAR
                }
                else if (argTypes.length < colIndex) {
                  SqlTypeValue.TYPE_UNKNOWN
                }
                else {
                  argTypes(colIndex - 1)
                }
                StatementCreatorUtils.setParameterValue(ps, colIndex, colType, value)
            }
          }
        }

        def getBatchSize: Int = batchArgs.size
      })
  }

  /**
    * This implementation overrides a method from superclass which is called by many other overloaded methods, so here we
    * just add a bit of custom logic for SQL Server:
    * If connection is against Microsoft SQL Server we will use implicit conversion to nvarchar/nchar SQL types to avoid
    * the need to have database-level collation support UTF-8 encoding.
    * This will happen only when query contains unicode characters.
    * If not using MSSQL query will use setObjectValue with type UNKNOWN.
    */
  override protected def newArgPreparedStatementSetter(@Nullable args: Array[AnyRef]): ExtendedArgumentPreparedStatementSetter = {
    new ExtendedArgumentPreparedStatementSetter(args, isMainDatabase)
  }
}
