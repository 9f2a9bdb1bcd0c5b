package com.torrotro.deployit.engine.tasker

import java.util

import com.torrotro.deployit.engine.api.execution.TaskPackageDependency
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener
import com.torrotro.deployit.plugin.api.inspection.InspectionContext
import org.springframework.security.core.Authentication

import scala.jdk.CollectionConverters._

/**
 * What a task is made of. The work directory (a repository WorkDir) is kept as given. A task that is
 * not archivable is not written to the archive when it ends.
 */
class TaskSpecification(id: String, description: String, authentication: Authentication, workDir: AnyRef, block: Block,
                        inspectionContext: InspectionContext, recoverable: Boolean, archivable: Boolean) extends Serializable {
  private val listeners = new util.ArrayList[ExecutionStateListener]()
  private val packageDependencies = new util.ArrayList[TaskPackageDependency]()
  private val metadata = new util.HashMap[String, String]()
  private val config = new util.HashMap[String, String]()

  def getId: String = id
  def getDescription: String = description
  def getAuthentication: Authentication = authentication
  def getWorkDir: AnyRef = workDir
  def getBlock: Block = block
  /** The steps of all its blocks, in order. */
  def getSteps: util.List[TaskStep] = block.getStepList.asScala.collect { case s: TaskStep => s }.asJava
  def getInspectionContext: InspectionContext = inspectionContext
  def isRecoverable: Boolean = recoverable
  def isArchivable: Boolean = archivable
  def getListeners: util.List[ExecutionStateListener] = listeners
  def getPackageDependencies: util.List[TaskPackageDependency] = packageDependencies
  def getMetadata: util.Map[String, String] = metadata
  /** The server settings steps read when no configuration is held (the "config" task attribute); empty by default. */
  def getConfig: util.Map[String, String] = config
}
