/*
 * Where conditions whose build renders SQL with one ? per value and whose arguments hold those
 * values in placeholder order. Builders join the rendered conditions with and, then concatenate
 * their arguments in the same order, so each value lines up with its placeholder. An alias passed
 * to build replaces the table alias of the columns.
 */
package com.torrotro.deployit.core.sql

import org.joda.time.DateTime

/**
 * A where condition: its SQL with a placeholder per value, and the values in placeholder order.
 */
sealed trait SqlCondition {
  def build(alias: Option[String]): String

  def arguments: Seq[Any]
}

/** A condition on one column; the operator text follows the column. */
case class ConditionOnColumn(column: Selectable, operator: String, arguments: Seq[Any] = Nil) extends SqlCondition {
  /**
   * Each operator starts with a space, so " = ?" on column name renders "name = ?".
   */
  override def build(alias: Option[String]): String = column.build(alias) + operator
}

case class ColumnsEqual(left: Selectable, right: Selectable) extends SqlCondition {
  override def build(alias: Option[String]): String = s"${left.build(alias)} = ${right.build(alias)}"

  override def arguments: Seq[Any] = Nil
}

case class Junction(conditions: Seq[SqlCondition], separator: String) extends SqlCondition {
  /**
   * The parentheses keep an or inside an and-list grouped. For example, or(a, b) renders "(a or
   * b)".
   */
  override def build(alias: Option[String]): String = conditions.map(_.build(alias)).mkString("(", separator, ")")

  override def arguments: Seq[Any] = conditions.flatMap(_.arguments)
}

object SqlCondition {
  /** A Selectable value compares two columns; any other value is a parameter. */
  def equals(column: Selectable, value: Any): SqlCondition = value match {
    case other: Selectable => ColumnsEqual(column, other)
    case _ => ConditionOnColumn(column, " = ?", Seq(value))
  }

  def equalsNull(column: Selectable): SqlCondition = ConditionOnColumn(column, " is null")

  def in(column: Selectable, values: Iterable[Any]): SqlCondition =
    // One placeholder per value: in(col, Seq(1, 2, 3)) renders "col in (?, ?, ?)" with arguments
    // 1, 2, 3.
    ConditionOnColumn(column, values.toSeq.map(_ => "?").mkString(" in (", ", ", ")"), values.toSeq)

  def subselect(column: Selectable, select: SelectBuilder): SqlCondition =
    // The subquery's text is inlined, and its parameters, paging included, become this condition's
    // arguments in the same order.
    ConditionOnColumn(column, s" in (${select.query()})", select.parameters)

  def like(column: Selectable, pattern: String): SqlCondition = ConditionOnColumn(column, " like ?", Seq(pattern))

  /** A backslash in the pattern escapes the next % or _. */
  def likeEscaped(column: Selectable, pattern: String)(implicit sqlDialect: SqlDialect): SqlCondition =
    ConditionOnColumn(column, " like ?" + sqlDialect.likeEscape, Seq(pattern))

  def before(column: Selectable, time: DateTime): SqlCondition = ConditionOnColumn(column, " < ?", Seq(time))

  def after(column: Selectable, time: DateTime): SqlCondition = ConditionOnColumn(column, " > ?", Seq(time))

  def between(column: Selectable, begin: DateTime, end: DateTime): SqlCondition =
    // Begin comes before end, matching the two placeholders.
    ConditionOnColumn(column, " between ? and ?", Seq(begin, end))

  def and(conditions: Seq[SqlCondition]): SqlCondition = Junction(conditions, " and ")

  def or(conditions: SqlCondition*): SqlCondition = Junction(conditions, " or ")
}
