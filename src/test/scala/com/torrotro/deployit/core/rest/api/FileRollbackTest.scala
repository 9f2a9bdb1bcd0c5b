package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import java.nio.file.{Files, Path}

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The rollback of an update of file.File deployeds on a LocalHost, over REST. */
class FileRollbackTest extends WebContextTest("filerollback") {
  /** Starts the task over REST; its final state and the log of each step. */
  private def run(id: String): (TaskExecutionState, String) = {
    assertEquals(204, call("POST", s"/tasks/v2/$id/start").getStatus)
    val engine = bean(classOf[IEngine])
    val end = System.currentTimeMillis() + 20000
    while (!engine.retrieve(id).getState.isPassiveAfterExecuting && System.currentTimeMillis() < end) Thread.sleep(20)
    (engine.retrieve(id).getState, engine.retrieve(id).getSteps.asScala.map(s => s"${s.getDescription}: ${s.getState} ${s.getLog}").mkString("\n"))
  }

  /** Generates the deployeds of the prepared deployment, each to the target path, and creates its task. */
  private def task(prepared: String, target: Path): String = {
    val deployment = new ObjectMapper().readTree(call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).asInstanceOf[ObjectNode]
    deployment.path("deployeds").forEach(d => d.asInstanceOf[ObjectNode].put("targetPath", target.toString))
    val task = call("POST", "/deployment", deployment.toString)
    assertEquals(200, task.getStatus, task.getContentAsString)
    task.getContentAsString
  }

  @Test def theRollbackOfAnUpdateOfFilesPutsBackThePreviousVersionsFiles(): Unit = {
    val src = Files.createTempDirectory("src")
    def file(name: String, content: String) = Files.writeString(Files.createDirectories(src.resolve(name).getParent).resolve(src.resolve(name).getFileName), content).toUri
    val created = call("POST", "/repository/cis", s"""[{"id":"Infrastructure/rb-host","type":"overthere.LocalHost","os":"UNIX"},
      {"id":"Environments/rb-dict","type":"udm.Dictionary","entries":{"GREETING":"hello"}},
      {"id":"Environments/rb-env","type":"udm.Environment","members":["Infrastructure/rb-host"],"dictionaries":["Environments/rb-dict"]},
      {"id":"Applications/rb-app","type":"udm.Application"},
      {"id":"Applications/rb-app/1.0","type":"udm.DeploymentPackage","application":"Applications/rb-app"},
      {"id":"Applications/rb-app/1.0/app.properties","type":"file.File","fileUri":"${file("1/app.properties", "greeting={{GREETING}}\n")}"},
      {"id":"Applications/rb-app/2.0","type":"udm.DeploymentPackage","application":"Applications/rb-app"},
      {"id":"Applications/rb-app/2.0/app.properties","type":"file.File","fileUri":"${file("2/app.properties", "greeting={{GREETING}}, world\n")}"},
      {"id":"Applications/rb-app/2.0/extra.properties","type":"file.File","fileUri":"${file("2/extra.properties", "extra={{GREETING}}\n")}"}]""")
    assertEquals(200, created.getStatus, created.getContentAsString)
    val target = Files.createTempDirectory("target")
    val (deployed, deployLog) = run(task(call("GET", "/deployment/prepare/initial?version=Applications/rb-app/1.0&environment=Environments/rb-env").getContentAsString, target))
    assertEquals(TaskExecutionState.EXECUTED, deployed, deployLog)
    val update = task(call("GET", "/deployment/prepare/update?version=Applications/rb-app/2.0&deployedApplication=Environments/rb-env/rb-app").getContentAsString, target)
    val (updated, updateLog) = run(update)
    assertEquals(TaskExecutionState.EXECUTED, updated, updateLog)
    assertEquals(List("app.properties", "extra.properties"), target.toFile.list.toList.sorted)

    val (rolledBack, rollbackLog) = run(call("POST", s"/deployment/rollback/$update").getContentAsString)
    assertEquals(TaskExecutionState.EXECUTED, rolledBack, rollbackLog)
    assertEquals(List("app.properties"), target.toFile.list.toList)
    assertEquals("greeting=hello\n", Files.readString(target.resolve("app.properties")))
  }
}
