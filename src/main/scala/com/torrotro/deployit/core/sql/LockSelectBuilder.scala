/*
 * Restricts a SelectBuilder to a plain select-columns-from-where query. Paging, grouping, ordering
 * and limit throw UnsupportedOperationException, and query leaves them out.
 */
package com.torrotro.deployit.core.sql

abstract class LockSelectBuilder(table: TableName)(implicit override val sqlDialect: SqlDialect) extends SelectBuilder(table) {
  override def addPaging(query: String): String = throw new UnsupportedOperationException
  override def groupBy(selectable: Selectable): SelectBuilder = throw new UnsupportedOperationException
  override def orderBy(orderBy: OrderBy): this.type = throw new UnsupportedOperationException
  override def limit(count: Int): this.type = throw new UnsupportedOperationException
  
  /**
   * conditionExpression is placed directly after the table, so it must carry its own leading space
   * or be empty.
   */
  override def query: String = s"$selectPhrase $columnExpression from $tableExpression$conditionExpression"
}
