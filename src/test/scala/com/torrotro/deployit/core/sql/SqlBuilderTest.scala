/*
 * Checks the SQL that SelectBuilder, JoinBuilder, TopNPerGroupSelectBuilder and SqlCondition build
 * for each dialect. Some tests compare the query text and parameter list. Others run the query on
 * the shared Derby database through MainDatabase.jdbc. Tests that touch data insert rows with
 * withRows or withTasks and remove them in a finally, so the tables end as they began. run keeps
 * only the first column of each result row, as a string.
 */
package com.torrotro.deployit.core.sql

import com.torrotro.deployit.core.sql.MainDatabase.jdbc
import com.torrotro.deployit.core.sql.lock.LockTableSchema.{lockColumnName => name, tableName => locks}
import com.torrotro.deployit.engine.tasker.repository.sql.{ActiveTaskMetadataSchema, ActiveTaskSchema}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SqlBuilderTest {

  /**
   * Selects lock names starting with "p", highest name first. Pages count from 1, so page 3 of
   * size 2 skips 4 rows.
   */
  private def paged(dialect: SqlDialect, page: Int, size: Int) = new SelectBuilder(locks)(dialect)
    .where(SqlCondition.like(name, "p%")).orderBy(OrderBy.desc(name)).showPage(page, size)

  /**
   * Binds the builder's parameters in order and keeps column 1 of each row, in result order.
   */
  private def run(builder: QueryBuilder) = jdbc.query(builder.query(), Setter(builder.parameters), (rs: java.sql.ResultSet, _: Int) => rs.getString(1)).asScala.toList

  private def withRows[T](table: String, column: String, values: String*)(block: => T): T = {
    values.foreach(v => jdbc.update(s"insert into $table ($column) values (?)", v))
    // The deletes run even when the block throws, removing each inserted value again.
    try block finally values.foreach(v => jdbc.update(s"delete from $table where $column = ?", v))
  }

  @Test def pagesOnDerby(): Unit = withRows("XLD_DB_LOCK", "lock_name", "p1", "p2", "p3", "p4", "p5") {
    // Descending order is p5, p4, p3, p2, p1; page 2 of size 2 skips p5 and p4 and returns p3, p2.
    assertEquals(List("p3", "p2"), run(paged(DerbyDialect, 2, 2)))
  }

  @Test def pagingPerDialect(): Unit = {
    // Derby binds the offset before the fetch count, and Postgres binds the limit before the
    // offset. So the same page 3 of size 2 yields (4, 2) and (2, 4) after the like pattern.
    assertEquals("select * from XLD_DB_LOCK where lock_name like ? order by lock_name desc offset ? rows fetch next ? rows only", paged(DerbyDialect, 3, 2).query())
    assertEquals(Seq("p%", 4, 2), paged(DerbyDialect, 3, 2).parameters)
    assertEquals("select * from XLD_DB_LOCK where lock_name like ? order by lock_name desc limit ? offset ?", paged(PostgresDialect, 3, 2).query())
    assertEquals(Seq("p%", 2, 4), paged(PostgresDialect, 3, 2).parameters)
    // SQL Server needs an order by for offset/fetch, so with no orderBy the dialect orders by
    // (select null). Page 1 gives offset 0.
    assertEquals("select * from XLD_DB_LOCK order by (select null) offset ? rows fetch next ? rows only",
      new SelectBuilder(locks)(MSSqlServerDialect).showPage(1, 5).query())
  }

  @Test def escapedLikeMatchesWildcardsLiterally(): Unit = withRows("XLD_DB_LOCK", "lock_name", "a_1", "ab1") {
    // The Scala literal is a\_%. The escaped underscore matches only itself, so a_1 matches and
    // ab1 does not.
    val select = new SelectBuilder(locks)(DerbyDialect).select(name).where(SqlCondition.likeEscaped(name, "a\\_%")(DerbyDialect))
    assertEquals(List("a_1"), run(select))
    // MySQL treats a backslash in a string literal as an escape, so its escape clause doubles it.
    assertEquals(" escape '\\\\'", MySqlDialect.likeEscape)
  }

  @Test def conditionsKeepParametersInPlaceholderOrder(): Unit = {
    val condition = SqlCondition.or(SqlCondition.in(name.tableAlias("l"), Seq("a", "b")), SqlCondition.equals(SqlFunction.lower(name), "c"))
    // The alias prefixes only the aliased column; the column inside lower() stays bare.
    assertEquals("(l.lock_name in (?, ?) or lower(lock_name) = ?)", condition.build(None))
    // Arguments come out in placeholder order: the two in-list values, then the value compared
    // with lower().
    assertEquals(Seq("a", "b", "c"), condition.arguments)
  }

  private def withTasks(block: => Unit): Unit = {
    // Owners are alice (t1, t2) and bob (t3). Each task gets one metadata row whose value is "v"
    // plus its id, such as vt2.
    Seq("t1" -> "alice", "t2" -> "alice", "t3" -> "bob").foreach { case (t, o) =>
      jdbc.update("insert into XLD_ACTIVE_TASKS (task_id, task_owner) values (?, ?)", t, o)
      jdbc.update("insert into XLD_ACTIVE_TASKS_METADATA (task_id, metadata_key, metadata_value) values (?, ?, ?)", t, "k", s"v$t")
    }
    // Empties both tables completely, metadata first, whether or not the block fails.
    try block finally Seq("XLD_ACTIVE_TASKS_METADATA", "XLD_ACTIVE_TASKS").foreach(t => jdbc.update(s"delete from $t"))
  }

  @Test def joinFiltersOnEveryPartOnDerby(): Unit = withTasks {
    implicit val dialect: SqlDialect = DerbyDialect
    val tasks = new SelectBuilder(ActiveTaskSchema.tableName).as("t").select(ActiveTaskSchema.task_id.tableAlias("t"))
      .where(SqlCondition.equals(ActiveTaskSchema.task_owner.tableAlias("t"), "alice")).orderBy(OrderBy.asc(ActiveTaskSchema.task_id.tableAlias("t")))
    val metadata = new SelectBuilder(ActiveTaskMetadataSchema.tableName).as("m").where(SqlCondition.equals(ActiveTaskMetadataSchema.metadata_value.tableAlias("m"), "vt2"))
    // The metadata part's filter on vt2 also restricts the joined result. t1 belongs to alice but
    // its value is vt1, so only t2 comes back.
    val join = new JoinBuilder(tasks).join(metadata, SqlCondition.equals(ActiveTaskSchema.task_id.tableAlias("t"), ActiveTaskMetadataSchema.task_id.tableAlias("m")), JoinType.Left).showPage(1, 5)
    assertEquals(List("t2"), run(join))
  }

  @Test def topTaskPerOwner(): Unit = withTasks {
    def top(dialect: SqlDialect) = new TopNPerGroupSelectBuilder(ActiveTaskSchema.tableName, 1, ActiveTaskSchema.task_id)(dialect)
      .partitionBy(ActiveTaskSchema.task_owner).orderBy(OrderBy.desc(ActiveTaskSchema.task_id))
    // Keeps one row per owner, highest task id first: t2 for alice and t3 for bob. The result is
    // sorted because rows from different groups have no fixed order.
    assertEquals(List("t2", "t3"), run(top(DerbyDialect)).sorted)
    // The row bound is a bound parameter compared with rn using less-than.
    assertEquals("select * from (select a.*, row_number() over (partition by task_owner order by task_id desc) as rn from XLD_ACTIVE_TASKS a) x where x.rn < ?",
      top(PostgresDialect).query())
  }
}
