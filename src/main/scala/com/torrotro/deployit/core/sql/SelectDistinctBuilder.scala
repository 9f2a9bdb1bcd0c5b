/*
 * Builds "select distinct" queries by passing that phrase to SelectBuilder; everything else is
 * inherited.
 */
package com.torrotro.deployit.core.sql

class SelectDistinctBuilder(table: TableName)(implicit override val sqlDialect: SqlDialect) extends SelectBuilder(table, "select distinct")
