package com.torrotro.deployit.core.sql

/**
 * Returns [number] rows for each possible value of the partition columns. E.g.: top two runs of each system:
 * $ select run_id, system_name 
 * $ from tbl_run
 * $ join (
 * $   select t1.run_id, count(*) as rn
 * $   from tbl_run as t1
 * $   join runs as t2 
 * $   on (
 * $      t1.system_name = t2.system_name 
 * $      and t1.run_id <= t2.run_id
 * $   )
 * $   group by t1.run_id
 * $   having count(*) <= $number
 * $ ) as run_history_rn on (tbl_run.run_id = run_history_rn.run_id)
 */
class TopNPerGroupSelectBuilder(table: TableName, number: Int, primaryKey: ColumnName)(implicit override val sqlDialect: SqlDialect) extends SelectBuilder(table) with Queries {

  private var partitionBy: Seq[Selectable] = Seq()
  def partitionBy(column: Selectable): TopNPerGroupSelectBuilder = {
    partitionBy = partitionBy :+ column
    this
  }

  // Dialects with window functions use row_number(), the others a self join
  private[this] val delegate = if (sqlDialect.supportPartitionBy) new PartitionTopNPerGroup else new JoinTopNPerGroup

  /**
   * Lets the inner builders reach SelectBuilder's parameters, which this class overrides.
   */
  private[this] def superParameters: Seq[Any] = super.parameters

  override def query: String = delegate.query

  override def parameters: Seq[Any] = delegate.parameters

  class JoinTopNPerGroup extends QueryBuilder {
    private def orderByColumns = orderBy map (_.column)

    private def columnConditions = where.filter {
      _ match {
        case cond: ConditionOnColumn => true
        case _ => false
      }
    }.map(_.asInstanceOf[ConditionOnColumn])

    private def orderByConditions = columnConditions filter { cond => orderByColumns.contains(cond.column) }
    private def otherConditions = where diff orderByConditions

    override def query = {
      val partitionByColumns =
        // Column conditions not on an order-by column act as extra partition columns, so joined
        // rows share their values.
        partitionBy ++ (columnConditions.map(_.column) filterNot orderByColumns.contains)
      val equality = partitionByColumns map { column =>
        s"${column.build(Some("x3"))} = ${column.build(Some("x4"))}"
      }
      // The count includes x3 itself, so the first row gets rn 1; tied rows share the higher
      // count.
      val greaterOrEquals = orderBy map {
        _ match {
          case AscOrdering(column) => s"${column.build(Some("x3"))} >= ${column.build(Some("x4"))}"
          case DescOrdering(column) => s"${column.build(Some("x3"))} <= ${column.build(Some("x4"))}"
        }
      }
      val joinCondition = (equality ++ greaterOrEquals).mkString(" and ")
      // Filters on order-by columns go on both x3 and x4, so rows they exclude never count towards
      // a rank.
      val allConditions = otherConditions.map(_.build(Some("x3"))) ++ orderByConditions.map(_.build(Some("x3"))) ++ orderByConditions.map(_.build(Some("x4")))
      val allConditionExpression = mkString(allConditions, prefix = " where ", separator = " and ")
      sqlb"select x1.*, x2.rn from $table x1 join (select x3.$primaryKey, count(*) as rn from $table x3 join $table x4 on ($joinCondition)$allConditionExpression group by x3.$primaryKey having count(*) < ?) x2 on (x1.$primaryKey = x2.$primaryKey)"
    }

    /**
     * Order must match the placeholders in query: other conditions on x3, order-by conditions on
     * x3, the same on x4, then the limit.
     */
    override def parameters = (otherConditions ++ orderByConditions ++ orderByConditions).flatMap(_.arguments) :+ (number + 1).asInstanceOf[AnyRef]
  }

  class PartitionTopNPerGroup extends QueryBuilder {
    private def partitionExpression = partitionBy.map(_.build(None)).mkString(", ")

    override def query =
      // Binds number + 1, so "rn < ?" keeps rows ranked 1 to number.
      sqlb"select * from (select a.$columnExpression, row_number() over (partition by $partitionExpression${orderByClause(sqlDialect)}) as rn from $table a$conditionExpression) x where x.rn < ?"
    override def parameters = superParameters :+ (number + 1).asInstanceOf[AnyRef]
  }
}
