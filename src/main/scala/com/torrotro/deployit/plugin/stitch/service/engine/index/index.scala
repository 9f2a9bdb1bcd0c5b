package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.plugin.api.flow.ITask
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.inspection.InspectionContext
import com.torrotro.deployit.plugin.api.services.Repository
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.SourceScanner
import grizzled.slf4j.Logging

import scala.util.Try

/** Removes the indexed definitions of a source (one branch, None: the main branch), or of all its branches. */
trait IndexCleaner {
  def cleanForSource(sourceId: Int, branchName: Option[String]): Unit
  def removeForSource(sourceId: Int): Unit
}

/** Re-indexes a source branch. */
trait SourceSyncService {
  def sync(source: BaseSource, branchName: Option[String], ctx: Option[ExecutionContext]): Try[Any]
}

trait SourceIndexerService {
  def index()(implicit ctx: ExecutionContext): Unit
  def scanSource(source: BaseSource, branchName: Option[String] = None, ctx: Option[ExecutionContext] = None): Try[Any]
}

/** The scanner for a kind of source, by the class of the source. */
trait SourceScannerRegistry {
  def scannerFor(clazz: Class[_]): SourceScanner
}

/** The log of an indexing run; outside a task it goes to the server log only. */
class ExecutionLogger extends ExecutionContext with Logging {
  def log(message: String): Unit = logOutput(message)
  def error(message: String, e: Throwable): Unit = logError(message, e)
  override def logOutput(output: String): Unit = info(output)
  override def logError(error: String): Unit = logger.error(error)
  override def logError(error: String, t: Throwable): Unit = logger.error(error, t)
  override def getAttribute(name: String): AnyRef = null
  override def setAttribute(name: String, value: AnyRef): Unit = ()
  override def getRepository: Repository = null
  override def getInspectionContext: InspectionContext = null
  override def getTask: ITask = null
}

/** The log of an indexing run in a (control) task: written to the task's log too. */
class ExecutionContextLogger(context: ExecutionContext) extends ExecutionLogger {
  override def logOutput(output: String): Unit = { super.logOutput(output); context.logOutput(output) }
  override def logError(error: String): Unit = { super.logError(error); context.logError(error) }
  override def logError(error: String, t: Throwable): Unit = { super.logError(error, t); context.logError(error, t) }
  override def getAttribute(name: String): AnyRef = context.getAttribute(name)
  override def setAttribute(name: String, value: AnyRef): Unit = context.setAttribute(name, value)
  override def getRepository: Repository = context.getRepository
  override def getInspectionContext: InspectionContext = context.getInspectionContext
  override def getTask: ITask = context.getTask
}
