/*
 * Drives the deployment REST routes end to end against a running server. The environment and
 * version fixtures build items directly through the repository bean. Each test then takes a
 * deployment through prepare, generate deployeds, validate, create task and run, and checks both
 * the step descriptions and the deployed application the repository ends up holding. The
 * repository changes after the task reaches EXECUTED, so every repository check goes through
 * await, which polls. The tests use distinct environment and application ids (rest-env, rest-dep,
 * rest-err), so the items one test creates never meet another test's ids.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.WebContextTest
import java.nio.file.Files

import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.test.ci.DummyFileArtifact
import com.torrotro.overthere.local.LocalFile
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Deployments over the server's web context, as ServerStartTest drives it. */
class DeploymentResourceTest extends WebContextTest("deploymentresource") {
  /**
   * A def, not a val, so the engine bean is looked up in the context on every use.
   */
  private def engine = bean(classOf[IEngine])

  /** Whether the condition holds within 10 s (the engine's listeners run after the state has changed). */
  private def await(condition: => Boolean): Boolean = {
    // Deadline 10 000 ms from now.
    val end = System.currentTimeMillis() + 10000
    // condition is by-name, so it is evaluated again on each pass, sleeping 10 ms in between.
    while (!condition && System.currentTimeMillis() < end) Thread.sleep(10)
    // A final evaluation gives the result, so after the deadline a false condition makes the
    // caller's assertTrue fail instead of waiting forever.
    condition
  }

  /** Starts the task over REST (/tasks/v2 or the /task of the CLI); its steps once it has executed. */
  private def run(id: String, tasks: String = "/tasks/v2"): List[String] = {
    // The state must be EXECUTED before the steps are read, otherwise the assertion fails with the
    // task's actual state.
    val task = runTask(id, tasks)
    assertEquals(TaskExecutionState.EXECUTED, task.getState)
    task.getSteps.asScala.map(_.getDescription).toList
  }

  /**
   * The type name string selects the descriptor that instantiates the item, so it must be a
   * registered type whose class fits T.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  private def repository = bean(classOf[RepositoryService])

  /** An environment of one server; a version of the application with one artifact per name (its property differing by version). */
  private def environment(name: String): Environment = {
    // The single container of the environment, stored under Infrastructure with the environment's
    // own name.
    val host = ci[Container]("test-v3.DummyJeeServer", s"Infrastructure/$name")
    val env = ci[Environment]("udm.Environment", s"Environments/$name")
    env.setMembers(java.util.Set.of(host))
    // The host and the environment that refers to it are stored in one create call, host first.
    repository.create(host, env)
    env
  }

  private def version(application: String, name: String, artifacts: String*): DeploymentPackage = {
    val dir = Files.createTempDirectory("pkg")
    // A second version of the same application attaches to the stored one: "1.0" creates
    // Applications/rest-shop, "2.0" reads it back.
    val app = if (repository.exists(application)) repository.read[Application](application) else ci[Application]("udm.Application", application)
    val v = ci[DeploymentPackage]("udm.DeploymentPackage", s"$application/$name")
    v.setApplication(app)
    artifacts.foreach { a =>
      // Artifact ids nest under the version, e.g. Applications/rest-shop/1.0/a.
      val artifact = ci[DummyFileArtifact]("test-ci.DummyFileArtifact", s"${v.getId}/$a")
      // Each call writes into its own temp directory; the file holds the artifact and version
      // names, e.g. "a 1.0".
      artifact.setFile(LocalFile.valueOf(Files.writeString(dir.resolve(a), s"$a $name").toFile))
      artifact.setProperty("excludeFileNamesRegex", name) // differs between the versions: the deployed is modified
      v.addDeployable(artifact)
    }
    // The application is included only while it is not yet stored. For "1.0" this creates the
    // application, the version and artifact a; for "2.0" only the version and its artifact.
    repository.create((Seq(app).filterNot(a => repository.exists(a.getId)) ++ (v +: v.getDeployables.asScala.toSeq)): _*)
    v
  }

  private def createTask(prepared: String) = {
    // The inner call generates deployeds from the prepared specification; posting that result to
    // /deployment creates the task, and the body of that answer is the task id.
    val task = call("POST", "/deployment", call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString)
    assertEquals(200, task.getStatus, task.getContentAsString)
    task.getContentAsString
  }

  @Test def preparesGeneratesValidatesAndDeploysAVersion(): Unit = {
    environment("rest-env")
    version("Applications/rest-shop", "1.0", "a")
    version("Applications/rest-shop", "2.0", "a")
    val app = "Environments/rest-env/rest-shop"
    // Waits until the deployed application exists and points at the given version id.
    def deployed(version: String) = await(repository.exists(app) && repository.read[DeployedApplication](app).getVersion.getId == version)

    val prepared = call("GET", "/deployment/prepare/initial?version=Applications/rest-shop/1.0&environment=Environments/rest-env")
    assertEquals(200, prepared.getStatus, prepared.getContentAsString)
    val generated = call("POST", "/deployment/prepare/deployeds", prepared.getContentAsString)
    // The generated deployed sits on the environment's host and has the planned type for a
    // DummyFileArtifact.
    assertTrue(generated.getContentAsString.contains("""{"id":"Infrastructure/rest-env/a","type":"test-ci.PlannedDeployedFile""""), generated.getContentAsString)
    val validated = call("POST", "/deployment/validate", generated.getContentAsString)
    assertEquals(200, validated.getStatus, validated.getContentAsString)
    // An initial deployment of one artifact gives exactly stop, copy, start.
    assertEquals(List("stop", "copy a", "start"), run(createTask(validated.getContentAsString)))
    assertTrue(deployed("Applications/rest-shop/1.0"))

    // An update is prepared from the id of the deployed application, not from the environment.
    val update = createTask(call("GET", s"/deployment/prepare/update?version=Applications/rest-shop/2.0&deployedApplication=$app").getContentAsString)
    // The artifact's excludeFileNamesRegex differs between 1.0 and 2.0, so the deployed is
    // modified and an "update a" step appears.
    assertTrue(run(update).contains("update a"))
    assertTrue(deployed("Applications/rest-shop/2.0"))

    // Posting the id of the executed update task answers with the id of a new rollback task.
    val rollback = call("POST", s"/deployment/rollback/$update").getContentAsString
    // The rollback task's metadata records its type and the update task it reverses.
    assertEquals(("ROLLBACK", update), (engine.retrieve(rollback).getMetadata.get("taskType"), engine.retrieve(rollback).getMetadata.get("rollbackTask")))
    // The rollback is started through the CLI's /task route instead of /tasks/v2.
    assertTrue(run(rollback, "/task").contains("update a"))
    val steps = call("GET", s"/task/$rollback/step").getContentAsString
    // The step listing reports the task as EXECUTED while the step itself is DONE.
    assertTrue(steps.contains("\"state\":\"EXECUTED\"") && steps.contains("""{"description":"update a","state":"DONE""""), steps)
    // Rolling back the update restores version 1.0 on the environment.
    assertTrue(deployed("Applications/rest-shop/1.0"))

    // Undeploying the same artifact gives stop, remove, start.
    assertEquals(List("stop", "remove a", "start"), run(createTask(call("GET", s"/deployment/prepare/undeploy?deployedApplication=$app").getContentAsString)))
    assertTrue(await(!repository.exists(app)))
  }

  @Test def aVersionIsDeployedWithTheVersionItDependsOn(): Unit = {
    environment("rest-dep")
    version("Applications/rest-lib", "1.0", "l")
    val web = version("Applications/rest-web", "1.0", "w")
    // The dependency names the application by its short name and the version by number; update is
    // needed because the version is already stored.
    web.setApplicationDependencies(java.util.Map.of("rest-lib", "1.0"))
    repository.update(web)
    val prepared = call("GET", "/deployment/prepare/initial?version=Applications/rest-web/1.0&environment=Environments/rest-dep").getContentAsString
    // The prepared specification carries the dependency as a required deployment.
    assertTrue(prepared.contains(""""requiredDeployments":[{"id":"""), prepared)
    // The library is deployed first, each application with its own stop, copy, start.
    assertEquals(List("stop", "copy l", "start", "stop", "copy w", "start"), run(createTask(prepared)))
    assertTrue(await(repository.exists("Environments/rest-dep/rest-lib") && repository.exists("Environments/rest-dep/rest-web")))
  }

  @Test def aMissingEnvironmentIs404AnApplicationOrAMissingDependency400(): Unit = {
    // A version without artifacts; its environment does not exist yet.
    val v = version("Applications/rest-err", "1.0")
    val missing = call("GET", "/deployment/prepare/initial?version=Applications/rest-err/1.0&environment=Environments/none")
    assertEquals(404, missing.getStatus)
    assertTrue(missing.getContentAsString.contains("Environments/none"), missing.getContentAsString)
    // The version parameter names the application itself, so it is rejected with 400 before the
    // missing environment matters.
    val noVersion = call("GET", "/deployment/prepare/initial?version=Applications/rest-err&environment=Environments/none")
    assertEquals(400, noVersion.getStatus)
    assertTrue(noVersion.getContentAsString.contains("is not a Version"), noVersion.getContentAsString)
    // With the environment created, the next failure can only come from the dependency.
    environment("rest-err")
    v.setApplicationDependencies(java.util.Map.of("rest-none", "1.0"))
    repository.update(v)
    val unsatisfied = call("GET", "/deployment/prepare/initial?version=Applications/rest-err/1.0&environment=Environments/rest-err")
    assertEquals(400, unsatisfied.getStatus)
    // No "rest-none" application exists, so the dependency cannot be resolved.
    assertTrue(unsatisfied.getContentAsString.contains("no version \"1.0\" of application \"rest-none\""), unsatisfied.getContentAsString)
  }
}
