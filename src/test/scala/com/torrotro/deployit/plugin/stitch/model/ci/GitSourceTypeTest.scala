package com.torrotro.deployit.plugin.stitch.model.ci

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.steps.CheckGitConnectionStep
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The Git source type, registered by the type system, validates its URL, branch regex and cron properties, and checks its connection. */
class GitSourceTypeTest {
  @Test def gitSourceValidatesUrlRegexAndCron(): Unit = {
    LocalBooter.boot()
    val descriptor = Type.valueOf("stitch.GitSource").getDescriptor
    val source: GitSource = descriptor.newInstance("Configuration/rules")
    source.setRepositoryUrl("git@example.com:team/rules.git")
    source.setMasterBranchName("main")
    source.setBranchRegex(".+")
    source.cronExpression = "0 0 * * * *"
    assertEquals(List(), descriptor.validate(source).asScala.map(_.getMessage).toList)
    source.setRepositoryUrl("not a url")
    source.setBranchRegex("(")
    source.cronExpression = "every hour"
    assertEquals(3, descriptor.validate(source).size)
    // its connection check, a control task of the type definition delegated to SourceControlTasks (no parameters)
    val steps: java.util.List[Step] = descriptor.getControlTask("checkConnection").invoke(source)
    assertEquals(List(classOf[CheckGitConnectionStep]), steps.asScala.map(_.getClass).toList)
  }
}
