package com.torrotro.deployit.core.sql

trait QueryBuilder {
  def query(): String

  /** The values for the query's placeholders, in order. */
  def parameters: Seq[Any]
}

trait Pageable {
  /** Pages count from 1. */
  def showPage(page: Int, resultsPerPage: Int): this.type
}

/** Ordering and paging shared by the select and join builders; the dialect renders the paging. */
abstract class AbstractQueryBuilder(implicit val sqlDialect: SqlDialect) extends QueryBuilder with Pageable {
  private[sql] var orderBy: Seq[OrderBy] = Nil
  private var page: Option[(Int, Int)] = None

  def orderBy(ordering: OrderBy): this.type = {
    orderBy = orderBy :+ ordering
    this
  }

  override def showPage(page: Int, resultsPerPage: Int): this.type = {
    this.page = Some((math.max(page - 1, 0) * resultsPerPage, resultsPerPage))
    this
  }

  def limit(count: Int): this.type = showPage(1, count)

  protected def orderings: Seq[OrderBy] = orderBy

  /** Empty when unordered, unless the dialect needs an order by anyway. */
  def orderByClause(dialect: SqlDialect): String =
    if (orderings.isEmpty) dialect.defaultOrderBy else orderings.map(_.build).mkString(" order by ", ", ", "")

  /** A paged query is ordered, so the dialect's default order applies to it. */
  protected def orderExpression: String = if (orderings.isEmpty && page.isEmpty) "" else orderByClause(sqlDialect)

  def addPaging(query: String): String = if (page.isEmpty) query else query + sqlDialect.pagingClause

  protected def pagingParameters: Seq[Any] = page.fold(Seq.empty[Any]) { case (offset, count) => sqlDialect.pagingParameters(offset, count) }

  def mkString(items: Seq[String], prefix: String = "", separator: String = ", "): String =
    if (items.isEmpty) "" else items.mkString(prefix, separator, "")

  protected def selectExpression(columns: Seq[Selectable]): String = if (columns.isEmpty) "*" else columns.map {
    case c: ColumnName => c.build(None) + c.columnAliasName.fold("")(" as " + _)
    case s => s.build(None)
  }.mkString(", ")
}

class SelectBuilder(selectTable: TableName, val selectPhrase: String = "select")(implicit sqlDialect: SqlDialect) extends AbstractQueryBuilder {
  private var alias: Option[String] = None
  private[sql] var columns: Seq[Selectable] = Nil
  private[sql] var where: Seq[SqlCondition] = Nil
  private[sql] var groupBy: Seq[Selectable] = Nil

  /** Alias of the table in the from clause. */
  def as(tableAlias: String): this.type = {
    alias = Some(tableAlias)
    this
  }

  def select(column: Selectable): this.type = {
    columns = columns :+ column
    this
  }

  /** Conditions added one after the other must all hold. */
  def where(condition: SqlCondition): this.type = {
    where = where :+ condition
    this
  }

  def groupBy(column: Selectable): SelectBuilder = {
    groupBy = groupBy :+ column
    this
  }

  def columnExpression: String = selectExpression(columns)

  def tableExpression: String = selectTable.name + alias.fold("")(" " + _)

  def conditionExpression: String = mkString(where.map(_.build(None)), " where ", " and ")

  override def query(): String = addPaging(s"$selectPhrase $columnExpression from $tableExpression$conditionExpression" +
    mkString(groupBy.map(_.build(None)), " group by ") + orderExpression)

  override def parameters: Seq[Any] = where.flatMap(_.arguments) ++ pagingParameters
}

sealed abstract class JoinType(val sql: String)

object JoinType {
  case object Inner extends JoinType(" join ")
  case object Left extends JoinType(" left join ")
  case object Right extends JoinType(" right join ")
}

/**
 * Joins select builders on conditions. Columns, conditions, grouping and ordering of every part go
 * into the one query; paging is set on the join.
 */
class JoinBuilder(first: SelectBuilder)(implicit sqlDialect: SqlDialect) extends AbstractQueryBuilder {
  private var joins: Seq[(SelectBuilder, SqlCondition, JoinType)] = Nil

  def join(part: SelectBuilder, condition: SqlCondition, joinType: JoinType = JoinType.Inner): JoinBuilder = {
    joins = joins :+ ((part, condition, joinType))
    this
  }

  private def parts = first +: joins.map(_._1)

  override protected def orderings: Seq[OrderBy] = parts.flatMap(_.orderBy) ++ orderBy

  override def query(): String = addPaging(s"${first.selectPhrase} ${selectExpression(parts.flatMap(_.columns))} from ${first.tableExpression}" +
    joins.map { case (part, condition, joinType) => s"${joinType.sql}${part.tableExpression} on ${condition.build(None)}" }.mkString +
    mkString(parts.flatMap(_.where).map(_.build(None)), " where ", " and ") +
    mkString(parts.flatMap(_.groupBy).map(_.build(None)), " group by ") + orderExpression)

  override def parameters: Seq[Any] = joins.flatMap(_._2.arguments) ++ parts.flatMap(_.where).flatMap(_.arguments) ++ pagingParameters
}
