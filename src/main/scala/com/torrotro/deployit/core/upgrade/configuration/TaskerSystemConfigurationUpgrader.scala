/*
 * Builds the task settings written to deploy-task.yaml from the legacy xl-deploy Config sections
 * xl.task, xl.scheduler, xl.planner and xl.file-watch. The composed upgrader trait drives the flow
 * and calls these hooks. Properties and central YAML input pass the configuration through
 * unchanged, and no in-sourced files or deployit keys are listed.
 */
package com.torrotro.deployit.core.upgrade.configuration

import java.io.File
import java.util

import com.typesafe.config.Config
import com.torrotro.deployit.core.config.{FileWatchConfiguration, PlannerConfiguration, SchedulerConfiguration, TaskerSystemConfiguration}
import com.torrotro.deployit.core.upgrade.configuration.TaskerSystemConfigurationUpgrader._
import com.torrotro.deployit.core.upgrade.configuration.common.ComposedConfUpgrader
import com.torrotro.deployit.server.api.upgrade.Upgrade

class TaskerSystemConfigurationUpgrader extends Upgrade with ComposedConfUpgrader[TaskerSystemConfiguration] {
  override def destinationFileName: String = "deploy-task.yaml"

  override def configurationFileDescription: String = "Task"

  /**
   * Order matters: xl.task replaces the whole object first, so scheduler and planner sections set
   * afterwards survive. File-watch is applied last, so it lands on the planner read from
   * xl.planner if present, otherwise on the existing planner.
   */
  override protected def processXlDeployConf(xlDeployConf: Config, config: TaskerSystemConfiguration): TaskerSystemConfiguration = {
    var taskConfig = config
    if (xlDeployConf.hasPath(TASK_PATH)) {
      taskConfig = getYamlConfig(xlDeployConf, TASK_PATH, classOf[TaskerSystemConfiguration])
    }
    if (xlDeployConf.hasPath(SCHEDULER_PATH)) {
      taskConfig.scheduler = getYamlConfig(xlDeployConf, SCHEDULER_PATH, classOf[SchedulerConfiguration])
    }

    if (xlDeployConf.hasPath(PLANNER_PATH)) {
      taskConfig.planner = getYamlConfig(xlDeployConf, PLANNER_PATH, classOf[PlannerConfiguration])
    }

    if (xlDeployConf.hasPath(FILE_WATCH_PATH)) {
      taskConfig.planner.fileWatch = getYamlConfig(xlDeployConf, FILE_WATCH_PATH, classOf[FileWatchConfiguration])
    }

    taskConfig
  }

  /**
   * No deployit properties feed task settings, so the input config is returned as is.
   */
  override protected def processDeployItConf(properties: util.Properties, config: TaskerSystemConfiguration): TaskerSystemConfiguration = {
    config
  }

  override protected def processCentralConfigYamlFile(map: util.Map[String, AnyRef], config: TaskerSystemConfiguration, addIfExistsFn: AddIfExistsFn): TaskerSystemConfiguration = {
    config
  }

  override protected def getInitialConfig: TaskerSystemConfiguration = new TaskerSystemConfiguration()

  /**
   * These prefixes match the paths checked in processXlDeployConf.
   */
  override protected def listXlDeployConfPrefixes: List[String] = List(TASK_PATH, SCHEDULER_PATH, PLANNER_PATH, FILE_WATCH_PATH)

  override protected def yamlPrefix: String = "deploy.task"

  override protected def listInsourcedYamlFiles: List[File] = List()

  override protected def listDeployitConfKeyNames: List[String] = List()
}

object TaskerSystemConfigurationUpgrader {
  val TASK_PATH = "xl.task"
  val SCHEDULER_PATH = "xl.scheduler"
  val PLANNER_PATH = "xl.planner"
  val FILE_WATCH_PATH = "xl.file-watch"
}
