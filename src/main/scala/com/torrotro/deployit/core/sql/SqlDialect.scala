package com.torrotro.deployit.core.sql

import javax.sql.DataSource

import com.torrotro.deployit.core.sql.lock.LockTableSchema

/** What differs between the databases the repository runs on. */
sealed abstract class SqlDialect {
  /** Whether row_number() over (partition by ...) is available. */
  def supportPartitionBy: Boolean = true

  /** Appended to a paged query; its placeholders take pagingParameters. */
  def pagingClause: String = " offset ? rows fetch next ? rows only"

  def pagingParameters(offset: Int, count: Int): Seq[Any] = Seq(offset, count)

  /** The order by for paging and window functions when the query names none. */
  def defaultOrderBy: String = ""

  def likeEscape: String = " escape '\\'"

  /** A column whose name is a reserved word here (such as "key"), quoted as the schema created it. */
  def quoted(column: ColumnName): ColumnName = column

  /** Reads the lock row so that no other transaction takes it until this one ends. */
  def lockSelectBuilder(): LockSelectBuilder = new LockSelectBuilder(LockTableSchema.tableName)(this) {
    override def query: String = super.query + " for update"
  }
}

case object DerbyDialect extends SqlDialect {
  override def supportPartitionBy: Boolean = false

  override def quoted(column: ColumnName): ColumnName = column.copy(name = "\"" + column.name.toUpperCase + "\"")
}

case object OracleDialect extends SqlDialect

case object Db2Dialect extends SqlDialect

case object PostgresDialect extends SqlDialect {
  override def pagingClause: String = " limit ? offset ?"

  override def pagingParameters(offset: Int, count: Int): Seq[Any] = Seq(count, offset)
}

case object MySqlDialect extends SqlDialect {
  override def pagingClause: String = " limit ? offset ?"

  override def pagingParameters(offset: Int, count: Int): Seq[Any] = Seq(count, offset)

  /** A backslash escapes inside MySQL string literals, so the escape character is written twice. */
  override def likeEscape: String = " escape '\\\\'"

  override def quoted(column: ColumnName): ColumnName = column.copy(name = s"`${column.name}`")
}

case object MSSqlServerDialect extends SqlDialect {
  override def defaultOrderBy: String = " order by (select null)"

  override def quoted(column: ColumnName): ColumnName = column.copy(name = s"[${column.name}]")

  override def lockSelectBuilder(): LockSelectBuilder = new LockSelectBuilder(LockTableSchema.tableName)(this) {
    override def tableExpression: String = super.tableExpression + " with (updlock, rowlock)"
  }
}

object SqlDialect {
  implicit def fromSchemaInfo(implicit schemaInfo: SchemaInfo): SqlDialect = schemaInfo.sqlDialect

  private val byProductName = Seq("derby" -> DerbyDialect, "postgres" -> PostgresDialect, "mysql" -> MySqlDialect,
    "mariadb" -> MySqlDialect, "microsoft sql server" -> MSSqlServerDialect, "oracle" -> OracleDialect, "db2" -> Db2Dialect)

  /** Picks the dialect from the database product the data source connects to. */
  def initializeDialect(dataSource: DataSource): SqlDialect = {
    val connection = dataSource.getConnection
    val product = try connection.getMetaData.getDatabaseProductName.toLowerCase finally connection.close()
    byProductName.collectFirst { case (name, dialect) if product.contains(name) => dialect }
      .getOrElse(throw new IllegalStateException(s"Unsupported database: $product"))
  }
}

/** The dialect of a database and the schema its tables are in, if configured. */
class SchemaInfo(val sqlDialect: SqlDialect, val schemaName: Option[String])
