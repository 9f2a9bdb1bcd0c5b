package com.torrotro.deployit.core.sql.config

/**
 * Whether the main and the reporting database are Microsoft SQL Server, where non-ASCII text is
 * bound as NVARCHAR. Set by the database configuration once it knows each database's dialect.
 */
object DatabaseDriverConfiguration {
  @volatile var isMainDatabaseMSSqlServer: Boolean = false
  @volatile var isReportingDatabaseMSSqlServer: Boolean = false

  def isMSSqlServer(isMainDatabase: Boolean): Boolean =
    if (isMainDatabase) isMainDatabaseMSSqlServer else isReportingDatabaseMSSqlServer
}
