/*
 * Stores finished tasks in SQL tables and searches and reports on them. archive writes the whole
 * task as JSON to one table, plus a searchable row in either the control task table or the
 * deployment task table, picked by the task's type metadata. A search turns the parameters into
 * conditions through SqlSearch and reads id and start date from both tables. It merges and sorts
 * these rows in memory and cuts out the page, then loads each id as JSON through getTask or as a
 * row map through row. Reports read the deployment rows in a date range, classify each result and
 * group them by calendar month.
 */
package com.torrotro.deployit.task.archive.sql

import java.io.{Reader, StringReader}
import java.sql.Timestamp
import java.util.stream.{Stream => JStream}

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.engine.api.execution.{TaskExecutionState, TaskWithBlock}
import com.torrotro.deployit.engine.tasker.TaskNotFoundException
import com.torrotro.deployit.task.ArchivedTaskSearchParameters.{DateRange, Status}
import com.torrotro.deployit.task.archive.sql.schema._
import com.torrotro.deployit.task.archive.analytics.{AverageDeploymentsDurationOverTimeReportLine, ThroughputReportLine}
import com.torrotro.deployit.task.archive.{ArchivedTask, DeploymentResult, TaskArchive, TaskReader => ArchiveReader}
import com.torrotro.deployit.task.{ArchivedTaskSearchParameters, TaskMetadata, TaskType}
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._
import scala.util.Try

/** Reads an archived task from its JSON, afresh for every read. */
class CachingTaskReader(json: String) extends ArchiveReader {
  /**
   * Returns a new reader on every call, so each caller reads the JSON from its start; one shared
   * reader would be used up after the first read.
   */
  override def reader: Reader = new StringReader(json)
}

/** The search criteria as conditions on the deployment and the control task tables. */
class SqlSearch(p: ArchivedTaskSearchParameters) extends ArchivedTaskSearchParameters(p) {
  private val shared = ArchivedTasksShared
  /**
   * Conditions on the columns that both tables share; each absent or empty criterion adds nothing,
   * so with no criteria the sequence is empty.
   */
  private def common: Seq[SqlCondition] =
    Option(executedBy).map(SqlCondition.equals(shared.owner, _)).toSeq ++
      (if (users.isEmpty) Nil else Seq(SqlCondition.in(shared.owner, users.asScala.toSeq))) ++
      Option(taskUuid).map(SqlCondition.equals(shared.task_id, _)) ++
      (dateRangeSearch match {
        // BETWEEN uses both dates, AFTER only startDate and BEFORE only endDate; any other range
        // adds no date condition.
        case DateRange.BETWEEN => Seq(SqlCondition.between(shared.start_date, startDate, endDate))
        case DateRange.AFTER => Seq(SqlCondition.after(shared.start_date, startDate))
        case DateRange.BEFORE => Seq(SqlCondition.before(shared.start_date, endDate))
        case _ => Nil
      }) ++
      (status match {
        // COMPLETED_AFTER_RETRY matches DONE just like COMPLETED; the failure check for it is
        // added in deployment, and control refuses it.
        case Status.COMPLETED | Status.COMPLETED_AFTER_RETRY => Seq(SqlCondition.equals(shared.status, TaskExecutionState.DONE.name))
        case Status.CANCELLED => Seq(SqlCondition.equals(shared.status, TaskExecutionState.CANCELLED.name))
        case _ => Nil
      }) ++
      (if (taskExecutionStates.isEmpty) Nil else Seq(SqlCondition.in(shared.status, taskExecutionStates.asScala.toSeq.map(_.name))))

  /**
   * Gives None when task types were requested and all of them are CONTROL, so the deployment table
   * is not queried; with no types requested, no task_type condition is added and every deployment
   * type matches.
   */
  def deployment: Option[Seq[SqlCondition]] = {
    import ArchivedDeploymentTasks._
    val types = taskTypes.asScala.filter(_ != TaskType.CONTROL)
    if (taskTypes.isEmpty || types.nonEmpty) Some(common ++
      (if (types.isEmpty) Nil else Seq(SqlCondition.in(task_type, types.toSeq.map(_.name)))) ++
      (if (applications.isEmpty) Nil else Seq(SqlCondition.in(main_application, applications.asScala.toSeq.map(_.name)))) ++
      (if (environments.isEmpty) Nil else Seq(SqlCondition.in(environment, environments.asScala.toSeq))) ++
      (if (this.status == Status.COMPLETED_AFTER_RETRY) Seq(ConditionOnColumn(failure_count, " > 0")) else Nil))
    else None
  }

  /**
   * The control table has no application, environment or failure count columns, so a search on any
   * of those, or for COMPLETED_AFTER_RETRY, leaves control tasks out entirely.
   */
  def control: Option[Seq[SqlCondition]] =
    if ((taskTypes.isEmpty || taskTypes.contains(TaskType.CONTROL)) && applications.isEmpty && environments.isEmpty && status != Status.COMPLETED_AFTER_RETRY) Some(common)
    else None

  /**
   * Only the first orderBy entry decides the direction; with no entries the order is ascending.
   */
  def ascending: Boolean = orderBy.asScala.headOption.forall(_.b)
  /**
   * Pages count from 1, and page 0 or below is treated as page 1; e.g. page 3 at 10 per page keeps
   * indices 20 to 29. A resultsPerPage of 0 or less returns every id.
   */
  def paged(ids: Seq[String]): Seq[String] = if (resultsPerPage <= 0) ids else ids.slice((page - 1).max(0) * resultsPerPage, page.max(1) * resultsPerPage)
}

/** The task archive in the main database: the task as JSON, plus columns to search on. */
@Component
@Transactional("mainTransactionManager")
class SqlTaskArchive(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                    (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect) extends TaskArchive with Queries {

  /**
   * Keeps null as null, so a missing date is stored as NULL.
   */
  private def ts(d: DateTime): Timestamp = Option(d).map(toTimestamp).orNull

  override def archive(task: TaskWithBlock): Unit = {
    val md = task.getMetadata
    // The JSON row is written for every task type, and getTask reads only this table.
    jdbcTemplate.update(sqlb"insert into ${ArchivedTasks.tableName} (${ArchivedTasks.task_id}, ${ArchivedTasks.task_details}) values (?, ?)",
      task.getId, mapper.writerFor(classOf[TaskWithBlock]).writeValueAsString(task))
    // Missing or unknown type metadata falls back to TaskType.DEFAULT, so such a task gets a
    // deployment row.
    val taskType = Option(md.get(TaskMetadata.TASK_TYPE)).flatMap(t => Try(TaskType.valueOf(t)).toOption).getOrElse(TaskType.DEFAULT)
    if (taskType == TaskType.CONTROL) {
      import ArchivedControlTasks._
      jdbcTemplate.update(sqlb"insert into $tableName ($task_id, $control_task_name, $description, $target_ci, $owner, $status, $start_date, $end_date) values (?, ?, ?, ?, ?, ?, ?, ?)",
        task.getId, md.get(TaskMetadata.TASK_NAME), task.getDescription, md.get(TaskMetadata.CONTROL_TASK_TARGET_CI), task.getOwner,
        task.getState.name, ts(task.getStartDate), ts(task.getCompletionDate))
    } else {
      import ArchivedDeploymentTasks._
      // Milliseconds between start and completion, null if either is missing; e.g. a start at
      // 10:00:00 and completion at 10:01:30 give 90000.
      val millis: java.lang.Long = if (task.getStartDate == null || task.getCompletionDate == null) null else task.getCompletionDate.getMillis - task.getStartDate.getMillis
      // packages holds the main application and version, then each dependency, as comma-separated
      // application/version pairs, e.g. "app/1.0,lib/2.3". The internal environment id is NULL
      // unless the metadata parses as an int. rolled_back starts at 0.
      jdbcTemplate.update(sqlb"insert into $tableName ($task_id, $main_application, $packages, $environment, $environment_internal_id, $task_type, $status, $owner, $start_date, $end_date, $duration, $failure_count, $rolled_back) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
        task.getId, md.get(TaskMetadata.APPLICATION),
        (Option(md.get(TaskMetadata.APPLICATION)).map(a => s"$a/${md.get(TaskMetadata.VERSION)}") ++ task.getPackageDependencies.asScala.map(d => s"${d.getApplication}/${d.getVersion}")).mkString(","),
        md.get(TaskMetadata.ENVIRONMENT_ID), Option(md.get(TaskMetadata.ENVIRONMENT_INTERNAL_ID)).flatMap(_.toIntOption).map(Integer.valueOf).orNull,
        taskType.name, task.getState.name, task.getOwner, ts(task.getStartDate), ts(task.getCompletionDate), millis, Integer.valueOf(task.getFailureCount))
    }
  }

  /**
   * Throws TaskNotFoundException when no JSON row exists; if there are several rows, the first one
   * is used.
   */
  override def getTask(taskId: String): ArchiveReader =
    jdbcTemplate.queryForList(sqlb"select ${ArchivedTasks.task_details} from ${ArchivedTasks.tableName} where ${ArchivedTasks.task_id} = ?", classOf[String], taskId)
      .asScala.headOption.map(new CachingTaskReader(_)).getOrElse(throw new TaskNotFoundException("archive", taskId))

  /** The ids of the matching tasks, by start date, of the requested page. */
  private def ids(parameters: ArchivedTaskSearchParameters): Seq[String] = {
    val search = new SqlSearch(parameters)
    // A table whose conditions are None is not queried and adds no rows.
    def select(table: TableName, conditions: Option[Seq[SqlCondition]]) = conditions.toSeq.flatMap { cs =>
      val b = new SelectBuilder(table).select(ArchivedTasksShared.task_id).select(ArchivedTasksShared.start_date)
      cs.foreach(b.where)
      // Rows with no start date get time 0 and sort first in ascending order; DateTime parameters
      // are turned into Timestamps for JDBC.
      jdbcTemplate.query(b.query(), (rs: java.sql.ResultSet, _: Int) => (rs.getString(1), Option(rs.getTimestamp(2)).map(_.getTime).getOrElse(0L)),
        b.parameters.map { case d: DateTime => toTimestamp(d); case v => v.asInstanceOf[AnyRef] }: _*).asScala
    }
    // Every match from both tables is loaded before paging. The sort is stable, so when start
    // times are equal, deployment rows come before control rows in ascending order.
    val all = (select(ArchivedDeploymentTasks.tableName, search.deployment) ++ select(ArchivedControlTasks.tableName, search.control)).sortBy(_._2)
    search.paged((if (search.ascending) all else all.reverse).map(_._1))
  }

  override def searchForTasks(parameters: ArchivedTaskSearchParameters, streaming: Boolean): JStream[ArchiveReader] = {
    val found = ids(parameters)
    // When streaming, each task's JSON is fetched only as the stream is consumed; otherwise all of
    // them are fetched before the stream is returned.
    if (streaming) found.asJava.stream().map(id => getTask(id))
    else found.map(getTask(_)).asJava.stream()
  }

  /** The task's row of the deployment or the control task table. */
  private def row(id: String): java.util.Map[String, Object] = {
    // Because the iterator is lazy, the control table is queried only if the deployment table has
    // no row; next() throws NoSuchElementException when neither table has the id.
    val m = Seq(ArchivedDeploymentTasks.tableName, ArchivedControlTasks.tableName).iterator
      .flatMap(t => jdbcTemplate.queryForList(sqlb"select * from $t where ${ArchivedTasksShared.task_id} = ?", id).asScala).next()
    // Replaces Timestamp values in place with DateTime and leaves other values unchanged.
    m.replaceAll((_, v) => v match { case t: Timestamp => new DateTime(t.getTime); case o => o })
    m
  }

  override def searchForMaps(parameters: ArchivedTaskSearchParameters, streaming: Boolean): JStream[java.util.Map[String, Object]] = {
    val found = ids(parameters)
    if (streaming) found.asJava.stream().map(id => row(id)) else found.map(row).asJava.stream()
  }

  /**
   * Distinct non-null environments of the deployment rows only, since control tasks have no
   * environment.
   */
  override def getAllEnvironments: java.util.List[String] = new java.util.ArrayList(jdbcTemplate.queryForList(
    sqlb"select distinct ${ArchivedDeploymentTasks.environment} from ${ArchivedDeploymentTasks.tableName} where ${ArchivedDeploymentTasks.environment} is not null", classOf[String]))

  /** (start, result, duration) of the deployments (no other tasks) started between begin and end. */
  private def deployments(begin: DateTime, end: DateTime): Seq[(DateTime, DeploymentResult, java.lang.Long)] = {
    import ArchivedDeploymentTasks._
    // Both bounds are inclusive. Rollback tasks count as ROLLBACK whatever their state; otherwise
    // DONE counts as SUCCESS, an unfinished task with failures as FAILED, and any other as
    // ABORTED. A non-numeric or NULL duration becomes null.
    jdbcTemplate.query(sqlb"select $start_date, $task_type, $status, $failure_count, $duration from $tableName where $start_date >= ? and $start_date <= ? and $task_type in (?, ?, ?, ?)",
      (rs: java.sql.ResultSet, _: Int) => (new DateTime(rs.getTimestamp(1).getTime),
        if (rs.getString(2) == TaskType.ROLLBACK.name) DeploymentResult.ROLLBACK else if (rs.getString(3) == TaskExecutionState.DONE.name) DeploymentResult.SUCCESS
        else if (rs.getInt(4) > 0) DeploymentResult.FAILED else DeploymentResult.ABORTED,
        rs.getObject(5) match { case n: Number => java.lang.Long.valueOf(n.longValue); case _ => null }),
      Seq(ts(begin), ts(end)) ++ Seq(TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK).map(_.name): _*).asScala.toSeq
  }

  /**
   * Groups by the year and month of the start date, in chronological order; months without
   * deployments produce no group.
   */
  private def byMonth(ds: Seq[(DateTime, DeploymentResult, java.lang.Long)]) = ds.groupBy(d => (d._1.getYear, d._1.getMonthOfYear)).toSeq.sortBy(_._1)

  override def throughput(begin: DateTime, end: DateTime): java.util.Collection[ThroughputReportLine] =
    // Each month gives a TOTAL line and then one line per result that occurred; e.g. 3 successes
    // and 1 failure in a month give TOTAL 4, SUCCESS 3, FAILED 1. The per-result lines are not in
    // a fixed order.
    byMonth(deployments(begin, end)).flatMap { case ((y, m), ds) =>
      ThroughputReportLine(y, m, ds.size, DeploymentResult.TOTAL.name) +: ds.groupBy(_._2).toSeq.map { case (r, rs) => ThroughputReportLine(y, m, rs.size, r.name) }
    }.asJava

  override def averageDurationDeploymentsOverTime(begin: DateTime, end: DateTime): java.util.Collection[AverageDeploymentsDurationOverTimeReportLine] =
    // Only successful deployments with a known duration count, and the average uses integer
    // division in milliseconds; e.g. 1000, 2000 and 2500 give 5500 / 3 = 1833. Every group has at
    // least one entry, so it never divides by zero.
    byMonth(deployments(begin, end).filter(d => d._2 == DeploymentResult.SUCCESS && d._3 != null)).map { case ((y, m), ds) =>
      AverageDeploymentsDurationOverTimeReportLine(y, m, ds.size, ds.map(_._3.longValue).sum / ds.size)
    }.asJava

  /**
   * showPage(0, 0) on new parameters built from the given ones makes paged return every matching
   * id, so the size is the full total.
   */
  override def countTotalResults(parameters: ArchivedTaskSearchParameters): Int = ids(new ArchivedTaskSearchParameters(parameters).showPage(0, 0)).size

  override def purgeTask(taskId: String): Unit =
    // Deletes by id from the JSON table and both search tables; a table with no row for the id is
    // left unchanged.
    Seq(ArchivedTasks.tableName, ArchivedDeploymentTasks.tableName, ArchivedControlTasks.tableName)
      .foreach(t => jdbcTemplate.update(sqlb"delete from $t where ${ArchivedTasksShared.task_id} = ?", taskId))

  override def markTaskAsRolledBack(taskId: String): Unit =
    // Only deployment rows have this flag, so for a control task id no row is updated.
    jdbcTemplate.update(sqlb"update ${ArchivedDeploymentTasks.tableName} set ${ArchivedDeploymentTasks.rolled_back} = 1 where ${ArchivedDeploymentTasks.task_id} = ?", taskId)
}
