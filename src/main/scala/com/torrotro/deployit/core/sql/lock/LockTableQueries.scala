package com.torrotro.deployit.core.sql.lock

import com.torrotro.deployit.core.sql.{ColumnName, Queries, TableName}

/** One row per named lock; SqlLockService locks the row for the length of a transaction. */
object LockTableSchema {
  val tableName = TableName("XLD_DB_LOCK")
  val lockColumnName = ColumnName("lock_name")
}

trait LockTableQueries extends Queries {
  import LockTableSchema._

  val INSERT_LOCK: String = sqlb"insert into $tableName ($lockColumnName) values (?)"
  val DELETE_LOCK: String = sqlb"delete from $tableName where $lockColumnName = ?"
  /** Writes the row onto itself, which holds its write lock until the transaction ends. */
  val UPDATE_LOCK: String = sqlb"update $tableName set $lockColumnName = ? where $lockColumnName = ?"
}
