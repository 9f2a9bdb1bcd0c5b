/*
 * Runs ExecuteCommandStep on the local host under a role-based command whitelist, with role
 * assignments kept in a Derby-backed SqlRoleService. It checks the step's exit code and its logged
 * lines for both refused and allowed commands. Each test initializes the holder's local and then
 * remote validator before running any step. The last test calls
 * LocalCommandWhitelistValidator.query directly, with an authentication token that carries the
 * role.
 */
package com.torrotro.deployit.plugin.cmd

import ai.digital.configuration.central.deploy.{CommandWhitelistProperties, Roles}
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.{LogContext, PluginStepsTest}
import com.torrotro.deployit.plugin.PluginStepsTest.{ci, localHost}
import com.torrotro.deployit.plugin.api.flow.StepExitCode
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand
import com.torrotro.deployit.plugin.cmd.step.ExecuteCommandStep
import com.torrotro.deployit.plugin.cmd.whitelist.validator.{CommandWhitelistPayload, CommandWhitelistValidatorHolder, LocalCommandWhitelistValidator}
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.sql.SqlRoleService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

class CommandWhitelistTest {
  // JUnit creates a new instance for each test method, so this boot runs before every test's use
  // of the ci helper.
  PluginStepsTest.boot()

  /**
   * Returns the step's exit code paired with the LogContext for that user, whose errors, output
   * and log the tests inspect.
   */
  private def run(user: String, commandLine: String) = {
    val command = ci[DeployedCommand]("cmd.DeployedCommand", "Infrastructure/local/cmd", "container" -> localHost, "commandLine" -> commandLine)
    val ctx = new LogContext(user)
    (new ExecuteCommandStep(50, command).execute(ctx), ctx)
  }

  @Test def aCommandTheWhitelistForbidsFailsTheStepWithTheWhitelistsMessage(): Unit = {
    // Each test uses its own Derby database name, so role assignments written in one test don't
    // reach another.
    val roles = MainDatabase.context(MainDatabase.derby("whitelist"), classOf[SqlRoleService]).getBean(classOf[SqlRoleService])
    // olga holds role ops; bob, used later, holds no role.
    roles.writeRoleAssignments(List(new Role(null, "ops", List("olga").asJava)).asJava)
    // ops restricts any command matching the regex rm .*, where . matches any character.
    val ops = new Roles; ops.roleName = "ops"; ops.restrictedCommands = List("rm .*").asJava
    val config = new CommandWhitelistProperties; config.enabled = true; config.roles = List(ops).asJava
    CommandWhitelistValidatorHolder.initializeLocalInstance(config, roles)
    CommandWhitelistValidatorHolder.initializeRemoteInstance() // asks the local one through the query handler

    val (refused, log) = run("olga", "rm -rf /tmp/nothing-here")
    assertEquals(StepExitCode.FAIL, refused)
    // The error names the command, the role and the rule that matched it.
    assertEquals(Vector("Command rm -rf /tmp/nothing-here is restricted for role ops by rule rm .*"), log.errors)
    val (ran, out) = run("olga", "echo hello")
    assertEquals(StepExitCode.SUCCESS, ran, out.log)
    // output holds the Executing line first, then the command's stdout.
    assertEquals(Vector("Executing echo hello", "hello"), out.output)
    assertEquals(StepExitCode.SUCCESS, run("bob", "rm -f /tmp/nothing-here")._1) // bob has no role with the rule
  }

  @Test def anAllUsersAllowedListBesideARolesRestrictedListStillRunsAnAllowedCommand(): Unit = {
    val roles = MainDatabase.context(MainDatabase.derby("whitelist-mixed"), classOf[SqlRoleService]).getBean(classOf[SqlRoleService])
    roles.writeRoleAssignments(List(new Role(null, "ops", List("olga").asJava)).asJava)
    val ops = new Roles; ops.roleName = "ops"; ops.restrictedCommands = List("rm .*").asJava
    val config = new CommandWhitelistProperties; config.enabled = true; config.roles = List(ops).asJava
    // Both patterns are also allowed for all users. The test expects echo to run while the role's
    // rm restriction still refuses rm.
    config.allUsers.allowedCommands = List("echo .*", "rm .*").asJava
    CommandWhitelistValidatorHolder.initializeLocalInstance(config, roles)
    CommandWhitelistValidatorHolder.initializeRemoteInstance()

    val (ran, out) = run("olga", "echo hello")
    assertEquals(StepExitCode.SUCCESS, ran, out.log)
    assertEquals(StepExitCode.FAIL, run("olga", "rm -f /tmp/nothing-here")._1) // the role's rule still applies
  }

  @Test def aQueryUsesThePayloadsAuthenticationForRolesWhenTheUserNameHasNone(): Unit = {
    val roles = MainDatabase.context(MainDatabase.derby("whitelist-query"), classOf[SqlRoleService]).getBean(classOf[SqlRoleService])
    // Here ops is assigned to the principal ops-team, not to olga, so olga's role can only come
    // through the token's authority.
    roles.writeRoleAssignments(List(new Role(null, "ops", List("ops-team").asJava)).asJava)
    val ops = new Roles; ops.roleName = "ops"; ops.restrictedCommands = List("rm .*").asJava
    val config = new CommandWhitelistProperties; config.enabled = true; config.roles = List(ops).asJava
    SecurityContextHolder.clearContext() // the query is answered on a thread with no security context
    // The granted authority ops-team is the only link between olga and role ops.
    val olga = new UsernamePasswordAuthenticationToken("olga", null, List(new SimpleGrantedAuthority("ops-team")).asJava)
    val answer = new LocalCommandWhitelistValidator(config, roles).query(new CommandWhitelistPayload("olga", "rm -rf /tmp/x", olga))
    // A Left is the expected answer for rm -rf /tmp/x, which matches ops' rm .* rule; the answer's
    // text becomes the failure message.
    assertTrue(answer.isInstanceOf[Left[_, _]], String.valueOf(answer))
  }
}
