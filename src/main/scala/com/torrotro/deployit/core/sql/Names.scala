package com.torrotro.deployit.core.sql

/**
 * Something that stands in a select list, a condition or an ordering. A given alias replaces the
 * table alias of the columns it renders.
 */
trait Selectable {
  def build(alias: Option[String]): String
}

case class TableName(name: String)

case class ColumnName(name: String, alias: Option[String] = None, columnAliasName: Option[String] = None) extends Selectable {
  def tableAlias(tableAlias: String): ColumnName = copy(alias = Some(tableAlias))

  def tableAlias(tableAlias: Option[String]): ColumnName = copy(alias = tableAlias)

  /** The name the column gets in a select list ("path as env_path"). */
  def columnAlias(columnAlias: String): ColumnName = copy(columnAliasName = Some(columnAlias))

  override def build(tableAlias: Option[String]): String = tableAlias.orElse(alias).fold(name)(a => s"$a.$name")
}

/** A function over one column, or over all rows when it has none (count(*)). */
case class SqlFunction(function: String, argument: Option[Selectable]) extends Selectable {
  override def build(alias: Option[String]): String = s"$function(${argument.fold("*")(_.build(alias))})"
}

object SqlFunction {
  def countAll(): SqlFunction = SqlFunction("count", None)

  def lower(column: Selectable): SqlFunction = SqlFunction("lower", Some(column))
}

sealed trait OrderBy {
  def column: Selectable

  def build: String
}

case class AscOrdering(column: Selectable) extends OrderBy {
  override def build: String = column.build(None)
}

case class DescOrdering(column: Selectable) extends OrderBy {
  override def build: String = column.build(None) + " desc"
}

object OrderBy {
  def asc(column: Selectable): OrderBy = AscOrdering(column)

  def desc(column: Selectable): OrderBy = DescOrdering(column)
}
