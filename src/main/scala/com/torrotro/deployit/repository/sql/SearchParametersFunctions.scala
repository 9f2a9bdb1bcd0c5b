/*
 * Helpers that narrow a CI search by adding a WHERE condition for one criterion to a
 * SelectBuilder. Each one does nothing when its criterion is null, or when the property map is
 * empty. The conditions target the CIS table, and reach CI_PROPERTIES through a subselect on CI
 * ids. Callers chain these helpers on one builder, and forPage picks which page of results that
 * builder shows.
 */
package com.torrotro.deployit.repository.sql

import java.util.Calendar
import java.util.Map

import com.torrotro.deployit.core.sql
import com.torrotro.deployit.core.sql.{SelectBuilder, SqlCondition, SqlDialect, SqlFunction}
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.sql.base._

import scala.collection.convert.ImplicitConversions._

object SearchParametersFunctions {
  /**
   * Matches the given type and every subtype the DescriptorRegistry returns for it, each compared
   * as a string against ci_type.
   */
  def withType(selectBuilder: SelectBuilder, ciType: Type)(implicit sqlDialect: SqlDialect) = if (ciType != null) {
    selectBuilder.where(
      SqlCondition.in(CIS.ci_type, (ciType :: DescriptorRegistry.getSubtypes(ciType).toList).map(_.toString))
    )
  }

  def withParent(selectBuilder: SelectBuilder, parent: String)(implicit sqlDialect: SqlDialect) = if (parent != null) {
    // "/" stands for the root, whose children have a null parent_id. Any other parent is resolved
    // to its row id through a subselect on its path.
    if (parent == "/") {
      selectBuilder.where(SqlCondition.equalsNull(CIS.parent_id))
    } else {
      selectBuilder.where(SqlCondition.subselect(CIS.parent_id,
        new SelectBuilder(CIS.tableName).select(CIS.ID).where(SqlCondition.equals(CIS.path, idToPath(parent)))
      ))
    }
  }

  def withAncestor(selectBuilder: SelectBuilder, ancestor: String)(implicit sqlDialect: SqlDialect) = if (ancestor != null) {
    // Matches only paths strictly below the ancestor. For an ancestor path A, it matches A/b and
    // A/b/c, but the trailing "/%" leaves out A itself.
    selectBuilder.where(SqlCondition.like(CIS.path, s"${idToPath(ancestor)}/%"))
  }

  def withName(selectBuilder: SelectBuilder, value: String, exact: Boolean)(implicit sqlDialect: SqlDialect) = if (value != null) {
    if (exact) {
      selectBuilder.where(SqlCondition.equals(CIS.name, value))
    } else {
      // A wildcard search compares the lowercased name with the lowercased pattern, so it ignores
      // case. A plain value must match exactly, once each escaped "\%" is turned into a literal
      // "%".
      if (AbstractSearchParametersSelectBuilder.isWildCardBasedSearch(value)) {
        AbstractSearchParametersSelectBuilder.validateEscapeSearchString(value)
        selectBuilder.where(SqlCondition.likeEscaped(SqlFunction.lower(CIS.name), value.toLowerCase()))
      } else {
        selectBuilder.where(SqlCondition.equals(CIS.name, value.replace("\\%", "%")))
      }
    }
  }

  def withId(selectBuilder: SelectBuilder, value: String, exact: Boolean)(implicit sqlDialect: SqlDialect) = if (value != null) {
    if (exact) {
      selectBuilder.where(SqlCondition.equals(CIS.path, idToPath(value)))
    } else {
      // The wildcard pattern is applied to the raw value; idToPath is used for the exact
      // search above and the exact-match branch below.
      if (AbstractSearchParametersSelectBuilder.isWildCardBasedSearch(value)) {
        AbstractSearchParametersSelectBuilder.validateEscapeSearchString(value)
        // As with names, lowercasing both sides makes the wildcard path match ignore case.
        selectBuilder.where(SqlCondition.likeEscaped(SqlFunction.lower(CIS.path), value.toLowerCase()))
      } else {
        selectBuilder.where(SqlCondition.equals(CIS.path, idToPath(value).replace("\\%", "%")))
      }
    }
  }

  /**
   * withBefore and withAfter bound modified_at, after converting the Calendar to a Joda DateTime.
   */
  def withBefore(selectBuilder: SelectBuilder, cal: Calendar)(implicit sqlDialect: SqlDialect) = if (cal != null) {
    selectBuilder.where(SqlCondition.before(CIS.modified_at, new org.joda.time.DateTime(cal)))
  }

  def withAfter(selectBuilder: SelectBuilder, cal: Calendar)(implicit sqlDialect: SqlDialect) = if (cal != null) {
    selectBuilder.where(SqlCondition.after(CIS.modified_at, new org.joda.time.DateTime(cal)))
  }

  def withProperties(builder: SelectBuilder, properties: Map[String, String])(implicit sqlDialect: SqlDialect) = if (!properties.isEmpty) {
    val subSelect = new SelectBuilder(CI_PROPERTIES.tableName).select(CI_PROPERTIES.ci_id)
    // For each property, adds a condition to the same subselect: the property name must equal the
    // key, and the lowercased string_value must match the lowercased value with LIKE.
    properties.forEach { case (key: String, value: String) =>
      AbstractSearchParametersSelectBuilder.validateEscapeSearchString(value)
      subSelect.where(sql.SqlCondition.and(Seq(
        // TODO: Doesn't this have to be likeEscaped?
        SqlCondition.equals(CI_PROPERTIES.name, key),
        SqlCondition.like(
          SqlFunction.lower(CI_PROPERTIES.string_value),
          value.toLowerCase()))))
    }
    // Keeps only CIs whose id is among those the property subselect returns.
    builder.where(SqlCondition.subselect(CIS.ID, subSelect))
  }

  /**
   * Unlike the filters, this always runs and returns Unit, and it leaves page numbering to
   * SelectBuilder.showPage.
   */
  def forPage(selectBuilder: SelectBuilder, page: Int, resultsPerPage: Int)(implicit sqlDialect: SqlDialect): Unit = {
    selectBuilder.showPage(page, resultsPerPage)
  }
}
