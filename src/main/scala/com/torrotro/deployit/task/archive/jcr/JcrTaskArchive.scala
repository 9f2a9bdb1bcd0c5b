/*
 * Stores, finds, reads and deletes archived tasks held in a JCR repository under the root child
 * node "tasks". All repository work runs inside jcrTemplate.execute, which supplies the Session,
 * and writes persist only at the session.save() that ends each writing method. Searches build a
 * query with JcrArchivedTaskSearchQueryBuilder, walk its rows through withTaskNode and pass each
 * row's "task" node to TaskReader. Single lookups either resolve a slash-separated id as a node
 * path or search by uuid and insist on exactly one hit.
 */
package com.torrotro.deployit.task.archive.jcr

import java.util.regex.Pattern
import javax.jcr.query.QueryResult
import javax.jcr.{Node, PathNotFoundException, RepositoryException, Session}

import com.torrotro.deployit.engine.api.execution.{BlockState, TaskWithBlock}
import com.torrotro.deployit.engine.tasker.TaskNotFoundException
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.task.archive.jcr.JcrTaskArchive._
import com.torrotro.deployit.task.archive.ArchivedTask
import com.torrotro.deployit.task.{ArchivedBlockSearchParameters, MigrationStatus}
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

@Component
class JcrTaskArchive {

  /**
   * Null until Spring injects it or the one-argument constructor sets it; every method below
   * depends on it.
   */
  @Autowired
  @BeanProperty
  var jcrTemplate: JcrTemplate = _

  /**
   * Allows building the archive without Spring: runs the no-argument constructor, then sets the
   * template.
   */
  def this(jcrTemplate: JcrTemplate) {
    this()
    this.jcrTemplate = jcrTemplate
  }

  def archive(task: TaskWithBlock): Unit = {
    logger.info("Archiving task [{}] with metadata [{}]", task.getId, task.getMetadata, "")
    jcrTemplate.execute[Unit] { session =>
      val rootNode = getTasksRootNode(session)
      val archiver = TaskArchiver(task)
      // TaskArchiver writes the task beneath the "tasks" node; nothing is persisted until the save
      // on the next line.
      archiver.save(rootNode)
      session.save()
    }
  }

  def updateMigrationStatus(path: String, newStatus: MigrationStatus): Unit = {
    // A null newStatus clears the property instead of setting it. If the node never had the
    // property, only the save runs. The path must name an existing node, or session.getNode fails.
    val statusName = Option(newStatus).map(_.name).orNull
    jcrTemplate.execute { session =>
      val taskNode = session.getNode(path)
      if (statusName != null) {
        taskNode.setProperty("migrationStatus", statusName)
      } else if (taskNode.hasProperty("migrationStatus")) {
        taskNode.getProperty("migrationStatus").remove()
      }
      session.save()
    }
  }

  def getTask(taskId: String, loadSteps: Boolean): ArchivedTask = {
    // Ids with four path segments are resolved by node path, anything else by uuid
    val matcher = qualifiedTaskIdPattern.matcher(taskId)
    if (matcher.matches()) {
      // For "env/app/v1/t1", only "env" goes through EnvironmentId.encode; "app", "v1" and "t1"
      // are appended unchanged, and the result is resolved under the "tasks" node.
      val internalId = EnvironmentId.encode(matcher.group(1)) + "/" + matcher.group(2) + "/" + matcher.group(3) + "/" + matcher.group(4)
      getTaskUsingFullyQualifiedPath(internalId, loadSteps)
    } else {
      getTaskUsingUuid(taskId, loadSteps)
    }
  }

  /**
   * Every matching task node is purged, then one save runs. The given taskUuid, not each node's
   * own id, drives the sub-task cleanup. A row that throws RepositoryException is logged by
   * withTaskNode and skipped.
   */
  private def purge(taskUuid: String, params: JcrArchivedTaskSearchParameters): Unit = {
    jcrTemplate.execute { session =>
      val queryResult = executeJcrQuery(session, params)
      withTaskNode(queryResult) { taskNode =>
        doPurge(taskUuid, session, taskNode)
      }
      session.save()
    }
  }

  def purgeTaskByPath(path: String): Unit = {
    jcrTemplate.execute { session =>
      val taskNode = session.getNode(path)
      // The task's own id comes from its "$id" property so that doPurge can find its sub-tasks.
      val taskUuid = taskNode.getProperty("$id").getString

      doPurge(taskUuid, session, taskNode)
      session.save()
    }
  }

  private def doPurge(taskUuid: String, session: Session, taskNode: Node): Unit = {
    // Sub-tasks are looked up only when packageDependencyNames holds at least one value, and they
    // are removed before the task itself. All removals stay pending until the caller saves.
    if (taskNode.hasProperty("packageDependencyNames") && taskNode.getProperty("packageDependencyNames").getValues.nonEmpty) {
      purgeSubTasks(taskUuid, session)
    }
    taskNode.remove()
  }

  def purgeTask(taskUuid: String): Unit = {
    val params = searchById(taskUuid)
    purge(taskUuid, params)
  }

  /**
   * Removes each task found as a child of taskUuid directly, without saving and without following
   * their own sub-tasks.
   */
  private def purgeSubTasks(taskUuid: String, session: Session): Unit = {
    val params = new JcrArchivedTaskSearchParameters()
    params.childTasksFor(taskUuid)

    val queryResult = executeJcrQuery(session, params)
    withTaskNode(queryResult) { taskNode =>
      taskNode.remove()
    }
  }

  /**
   * Keys each task by its node path, the form that updateMigrationStatus and purgeTaskByPath
   * accept. Tasks are read in migration form.
   */
  def searchPathAndTasks(params: JcrArchivedTaskSearchParameters): scala.collection.Map[String, ArchivedTask] = {
    jcrTemplate.execute { session =>
      val result = scala.collection.mutable.Map.empty[String, ArchivedTask]
      val queryResult = executeJcrQuery(session, params)
      withTaskNode(queryResult) { node =>
        result.put(node.getPath, TaskReader(node).readForMigration())
      }
      result
    }
  }

  /**
   * Both Java-facing variants read the full result inside the session; only the second skips
   * loading steps.
   */
  def searchTasks(params: JcrArchivedTaskSearchParameters): java.util.Collection[ArchivedTask] = searchTasks(params, loadSteps = true).asJava

  def searchTasksWithoutLoadingSteps(params: JcrArchivedTaskSearchParameters): java.util.Collection[ArchivedTask] = searchTasks(params, loadSteps = false).asJava

  /**
   * Streams tasks, with steps loaded, to the callback while the session is open instead of
   * collecting them.
   */
  def searchTasks(params: JcrArchivedTaskSearchParameters, callback: TaskCallback): Unit = searchTasks(params, callback, loadSteps = true)

  def countTasks(params: JcrArchivedTaskSearchParameters): Long = {
    jcrTemplate.execute { session =>
      // Counts rows without reading any task; per the JCR RangeIterator contract, getSize returns
      // -1 when the repository cannot determine the size.
      executeJcrQuery(session, params).getRows.getSize
    }
  }

  def getBlock(taskId: String, blockId: String): BlockState = {
    // When blockId equals StepReader.FAKE_BLOCK_ID, no block query is run. The task is found by
    // id, and its first child node is read as a step block.
    if (blockId == StepReader.FAKE_BLOCK_ID) {
      jcrTemplate.execute { session =>
        val queryBuilder = new JcrArchivedTaskSearchQueryBuilder(session.getWorkspace.getQueryManager, session.getValueFactory, searchById(taskId))
        val query = queryBuilder.buildQuery()

        withSingleResult(query.execute(), s"Cannot load block $blockId in task $taskId") { row =>
          val taskNode = row.getNode("task")

          // Per the JCR NodeIterator contract, nextNode throws NoSuchElementException if the task
          // has no child nodes.
          val stepNode = taskNode.getNodes().nextNode()
          new StepReader().readStepBlock(stepNode, loadSteps = true)
        }
      }
    } else {
      jcrTemplate.execute { session =>
        // The descendant join must yield exactly one row, or withSingleResult raises
        // NotFoundException.
        val queryBuilder = new JcrArchivedBlockSearchQueryBuilder(session.getWorkspace.getQueryManager.getQOMFactory, session.getValueFactory, new ArchivedBlockSearchParameters(taskId, blockId))
        val query = queryBuilder.buildQuery()
        withSingleResult(query.execute(), s"Cannot load block $blockId in task $taskId") { row =>
          val blockNode = row.getNode(JcrArchivedBlockSearchQueryBuilder.BLOCK_SELECTOR_NAME)
          RootBlockReader(blockNode).read(blockNode, loadSteps = true, uptodateModel = true)
        }
      }
    }
  }

  private def getTaskUsingFullyQualifiedPath(fullyQualifiedPath: String, loadSteps: Boolean): ArchivedTask = {
    try {
      jcrTemplate.execute { session =>
        val tasksNode = getTasksRootNode(session)
        val taskNode = tasksNode.getNode(fullyQualifiedPath)
        val task = TaskReader(taskNode).readWithStep(loadSteps)
        // A null from readWithStep means the node exists but is not a task.
        if (task == null) {
          throw new NotFoundException(s"Cannot load task $fullyQualifiedPath because that object with that id is not a task")
        }
        task
      }
    } catch {
      // Turns a missing path into NotFoundException, so callers see one exception type for both
      // failures.
      case _: PathNotFoundException =>
        throw new NotFoundException(s"Cannot load task $fullyQualifiedPath because it does not exist")
    }
  }

  private def getTaskUsingUuid(taskUuid: String, loadSteps: Boolean): ArchivedTask = {
    val parameters = searchById(taskUuid)

    val deploymentTaskInfo = if (loadSteps) searchTasks(parameters) else searchTasksWithoutLoadingSteps(parameters)

    // One hit is returned. None raises TaskNotFoundException. Two or more raise NotFoundException,
    // and its message lists every match.
    if (deploymentTaskInfo.size == 1) {
      deploymentTaskInfo.iterator().next()
    } else if (deploymentTaskInfo.isEmpty) {
      throw new TaskNotFoundException("archive", taskUuid)
    } else {
      throw new NotFoundException(s"Cannot load task $taskUuid because there are multiple tasks with same id. " + deploymentTaskInfo)
    }
  }

  private def searchById(taskUuid: String): JcrArchivedTaskSearchParameters = {
    val taskSearch = new JcrArchivedTaskSearchParameters()
    taskSearch.withUniqueId(taskUuid)
    taskSearch
  }

  private def getTasksRootNode(session: Session) =
    session.getRootNode.getNode("tasks")

  /**
   * Each task is read completely while the session is open and returned as an immutable List.
   */
  private def searchTasks(params: JcrArchivedTaskSearchParameters, loadSteps: Boolean): Seq[ArchivedTask] = {
    jcrTemplate.execute[Seq[ArchivedTask]] { session =>
      val queryResult = executeJcrQuery(session, params)
      val listBuffer = ListBuffer.empty[ArchivedTask]
      mapQueryResultToTasks(queryResult, loadSteps) { task =>
        listBuffer += task
      }
      listBuffer.toList
    }
  }

  private def searchTasks(params: JcrArchivedTaskSearchParameters, callback: TaskCallback, loadSteps: Boolean): Unit = {
    jcrTemplate.execute { session =>
      val queryResult = executeJcrQuery(session, params)
      mapQueryResultToTasks(queryResult, loadSteps)(callback)
    }
  }

  /**
   * Each search and purge goes through here, building a new query from the current session's query
   * manager and value factory.
   */
  private def executeJcrQuery(session: Session, params: JcrArchivedTaskSearchParameters) = {
    val queryBuilder = new JcrArchivedTaskSearchQueryBuilder(session.getWorkspace.getQueryManager, session.getValueFactory, params)
    val query = queryBuilder.buildQuery()
    query.execute()
  }

  private def mapQueryResultToTasks(result: QueryResult, loadSteps: Boolean)(callback: TaskCallback): Unit = {
    withTaskNode(result) { taskNode =>
      val task = TaskReader(taskNode).readWithStep(loadSteps)
      callback.doWithTask(task)
    }
  }

  /**
   * Each row must carry a "task" selector. A RepositoryException from one row, whether raised by
   * getNode or by f, is logged and the loop moves on. Callers therefore get partial results rather
   * than a failure.
   */
  private def withTaskNode(result: QueryResult)(f: Node => Unit): Unit = {
    val iterator = result.getRows
    while (iterator.hasNext) {
      try {
        val taskNode = iterator.nextRow.getNode("task")
        f(taskNode)
      } catch {
        case rre: RepositoryException => logger.error("Error while reading archived task", rre)
      }
    }
  }

  /**
   * Reads one row ahead to tell a unique result from duplicates. Zero rows raise NotFoundException
   * with the message and a period, and two or more rows raise the multiple-results message. f runs
   * only on exactly one row.
   */
  private def withSingleResult[T](queryResult: QueryResult, message: String)(f: javax.jcr.query.Row => T): T = {
    val iterator = queryResult.getRows
    if (iterator.hasNext) {
      val row = iterator.nextRow()
      if (iterator.hasNext) {
        throw new NotFoundException(s"$message because there are multiple results with same id.")
      }
      f(row)
    } else {
      throw new NotFoundException(s"$message.")
    }
  }

}

object JcrTaskArchive {

  /**
   * Greedy groups: for "a/b/c/d/e" the first group takes "a/b" and the other three take "c", "d"
   * and "e". Any id with at least three slashes therefore matches.
   */
  private val qualifiedTaskIdPattern = Pattern.compile("^(.*)/(.*)/(.*)/(.*)$")
  private val logger = LoggerFactory.getLogger(classOf[JcrTaskArchive])

}
