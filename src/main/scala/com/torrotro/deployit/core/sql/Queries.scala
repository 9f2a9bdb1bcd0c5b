package com.torrotro.deployit.core.sql

/**
 * The sqlb"..." interpolator: tables and columns render as their names, anything else as text.
 * Values go in as ? placeholders, never through sqlb.
 */
trait Queries {
  implicit class SqlbInterpolator(context: StringContext) {
    def sqlb(args: Any*): String = context.s(args.map {
      case table: TableName => table.name
      case column: Selectable => column.build(None)
      case other => other
    }: _*)
  }
}
