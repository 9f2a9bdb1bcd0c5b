/*
 * Immutable value describing a join through a relations table: the join table and column, a
 * predicate column with its CiPKType value, and an optional ordering column.
 */
package com.torrotro.deployit.repository.sql.specific

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }
import com.torrotro.deployit.repository.sql.base.CiPKType

case class RelationsTableJoinDef(joinTable: TableName, joinColumn: ColumnName, predicateColumn: ColumnName,
                                 predicate: CiPKType, orderColumn: Option[ColumnName])
