/*
 * Implicit extensions let query builders take ordering, joins, OR-combined filters and paging in a
 * fluent chain. Each method works on the wrapped builder and returns a value typed as the caller's
 * own subtype, so chains keep their concrete type.
 */
package com.torrotro.deployit.core.sql

package object sugar {
  implicit class ExtendedAbstractQueryBuilder[T <: AbstractQueryBuilder](builder: T) {
    /**
     * Entries are applied in iteration order; an unmapped field throws IllegalArgumentException
     * after earlier entries were applied. E.g. Seq(("name", false)) orders by the column mapped to
     * "name", descending.
     */
    def applyOrdering(fieldMapping: Map[String, Selectable], order: Iterable[(String, Boolean)]): T = {
      order foreach {
        case (field, ascending) =>
          fieldMapping.get(field) match {
            case Some(column) =>
              builder.orderBy(if (ascending) OrderBy.asc(column) else OrderBy.desc(column))
            case None =>
              throw new IllegalArgumentException(s"Illegal sort column specified: $field")
          }
      }

      builder
    }
  }

  /**
   * A TableName used where a SelectBuilder is expected becomes one, given an implicit SchemaInfo.
   */
  implicit def tableNameToSelectBuilder(tableName: TableName)(implicit schemaInfo: SchemaInfo): SelectBuilder = new SelectBuilder(tableName)

  implicit class ExtendedSelectBuilder[T <: SelectBuilder](builder: T) {
    def leftJoin(joinPart: SelectBuilder, condition: SqlCondition)(implicit schemaInfo: SchemaInfo): JoinBuilder =
      new JoinBuilder(builder).join(joinPart, condition, JoinType.Left)

    def rightJoin(rightPart: SelectBuilder, condition: SqlCondition)(implicit schemaInfo: SchemaInfo): JoinBuilder =
      new JoinBuilder(builder).join(rightPart, condition, JoinType.Right)

    /**
     * Empty filters leave the builder untouched; otherwise each filter is converted and all are
     * OR-ed into one where condition.
     */
    def withDisjunctionFilters[F](toCondition: (F) => SqlCondition, filters: Seq[F]): T =
      if (filters != Nil)
        builder.where(SqlCondition.or(filters map toCondition: _*)).asInstanceOf[T]
      else
        builder
  }

  implicit class ExtendedPageable[T <: Pageable](pageable: T) {
    /**
     * None returns pageable unchanged; Some((2, 20)) calls showPage(2, 20).
     */
    def applyPagination(paging: Option[(Int, Int)]): T = {
      (paging map {
        case (page, resultsPerPage) =>
          pageable.showPage(page.toInt, resultsPerPage.toInt)
      } getOrElse pageable).asInstanceOf[T]
    }

    def applyPagination(page: Int, resultsPerPage: Int): T =
      pageable.showPage(page, resultsPerPage).asInstanceOf[T]
  }

}
