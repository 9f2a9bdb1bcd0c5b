package com.torrotro.deployit.core.sql

import org.springframework.jdbc.core.RowMapper

/** A select written out up to its where clause (joins and all); the conditions added must all hold. */
class SelectFragmentBuilder(fragment: String)(implicit sqlDialect: SqlDialect) extends AbstractQueryBuilder {
  private var conditions: Seq[SqlCondition] = Nil

  def where(condition: SqlCondition): this.type = {
    conditions = conditions :+ condition
    this
  }

  override def query(): String = addPaging(fragment + mkString(conditions.map(_.build(None)), " where ", " and ") + orderExpression)

  override def parameters: Seq[Any] = conditions.flatMap(_.arguments) ++ pagingParameters
}

/** Each row as a map from column label (in any case) to value; timestamps as DateTime in UTC. */
class MapRowMapper extends RowMapper[java.util.Map[String, AnyRef]] {
  override def mapRow(rs: java.sql.ResultSet, rowNum: Int): java.util.Map[String, AnyRef] = spring.toMap(rs)
}
