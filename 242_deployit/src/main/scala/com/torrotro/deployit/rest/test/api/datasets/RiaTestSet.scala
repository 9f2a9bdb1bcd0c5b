/*
 * Seeds a repository with a fixed set of test data for REST API endpoint tests and records
 * deployment tasks against it. generateSet first runs one create block that builds infrastructure,
 * environments, versioned packages, folders, dictionaries and an empty pipeline. It then adds
 * users, roles and permissions, report tasks, imported packages and pipeline settings. It ends
 * with four deployments that have matching task records. The order matters, because
 * configurePipelines reads items that the create block and importPackages write, and deploy needs
 * the versions and environments made by createPackages and createEnvironments.
 */
package com.torrotro.deployit.rest.test.api.datasets

import com.torrotro.deployit.rest.test.api.DataSet
import com.google.common.io.Files
import java.io.File
import com.google.common.base.Charsets
import com.torrotro.deployit.plugin.test.v3.DummyJeeServer
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.OverthereFile
import org.joda.time.DateTime
import com.torrotro.deployit.task.TaskType
import java.util.UUID
import com.torrotro.deployit.repository.RepositoryServiceHolder
import com.torrotro.deployit.plugin.api.udm.Container
import com.torrotro.deployit.plugin.api.udm.Deployable
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage
import com.torrotro.deployit.plugin.api.udm.Environment
import com.torrotro.deployit.plugin.test.v3.DummyEarWithAllProperties
import com.torrotro.deployit.plugin.test.v3.ConfigurationFiles

object RiaTestSet extends DataSet {
  def name() = "RiaTestSet"

  // A Test set for REST API end point testing
  def generateSet() {

    // The creator's members are imported, so directory, dictionary and pipeline in this block are
    // calls on c.
    create { c =>
      import c._

      // Environments

      createEnvironments(c)

      // Packages

      createPackages(c);

      // Misc

      directory("Applications/dropFolder1")
      // The nested folder is created after its parent folder.
      directory("Applications/dropFolder1/dropFolder2")

      dictionary("PlaceholderDictionary",
          Map(
              "htmlPlaceholder" -> "SampleApp",
              "config2SecondPlaceholder" -> "config2SecondPlaceholderValue"))

      // The three dictionaries share key1 and key2, give key2 a different value in each, and add
      // one key of their own.
      dictionary("dict1", Map("key1" -> "true", "key2" -> "bbbbb", "key3" -> "ccccc"))
      dictionary("dict2", Map("key1" -> "true", "key2" -> "ddddd", "key4" -> "xxxxx"))
      dictionary("dict3", Map("key1" -> "true", "key2" -> "eeeee", "key5" -> "false"))

      // create an empty pipeline
      pipeline("AnimalZoo-pipeline")
    }

    createUsers

    generateTasksForReports

    importPackages

    // This runs after importPackages because it reads "Applications/AnimalZoo-ear", and after the
    // create block because it needs the pipeline and the 0newEnv0 and 0largeEnv0 environments.
    configurePipelines

    /*
     * Deploy tinyApp and smallApp onto 0tinyEnv0 and 1newEnv1
     */
    val startDate1 = new DateTime(2010, 11, 10, 9, 30, 10)
    // The tinyApp tasks use the first pair of dates, which span about one hour on one day; the
    // smallApp tasks use the second pair, 07:20:56 to 10:30:45.
    val startDate2 = new DateTime(2010, 11, 15, 7, 20, 56)

    val completionDate1 = new DateTime(2010, 11, 10, 10, 30, 45)
    val completionDate2 = new DateTime(2010, 11, 15, 10, 30, 45)

    // 0tinyEnv0 and 1newEnv1 are names built by createEnvs, for index 0 of "tiny" and index 1 of
    // "new"; version 1.0 exists because createPackage numbers versions from 0.0.
    deploy("Applications/tinyApp/1.0", "Environments/0tinyEnv0")
    deploy("Applications/tinyApp/1.0", "Environments/1newEnv1")

    deploy("Applications/smallApp/1.0", "Environments/0tinyEnv0")
    deploy("Applications/smallApp/1.0", "Environments/1newEnv1")

    task { t =>
      // Each task gets a random UUID as its id, so the four records stay distinct even though two
      // pairs share the same app, dates and type.
      t.success forApp("tinyApp") forVersion ("1.0") forEnv ("0tinyEnv0") startedAt (startDate1) completedAt (completionDate1) withId (UUID.randomUUID().toString())
    }

    task { t =>
      t.success forApp ("tinyApp") forVersion ("1.0") forEnv ("1newEnv1") startedAt (startDate1) completedAt (completionDate1) withId (UUID.randomUUID().toString())
    }

    task { t =>
      t.success forApp ("smallApp") forVersion ("1.0") forEnv ("0tinyEnv0") startedAt (startDate2) completedAt (completionDate2) withId (UUID.randomUUID().toString())
    }

    task { t =>
      t.success forApp ("smallApp") forVersion ("1.0") forEnv ("1newEnv1") startedAt (startDate2) completedAt (completionDate2) withId (UUID.randomUUID().toString())
    }

  }

  private def createEnvironments(c: Creator) {

    // Servers are named name + "Server" + i, e.g. "smallServer0" and "smallServer1" for two
    // servers; each one gets the given log size and step count and a fixed 1000 ms delay per step.
    def createServers(c: Creator, nrServers: Int, name: String, kbLog: Int, nrSteps: Int): List[DummyJeeServer] = {

      (0 until nrServers).
        map(i => c.server(name + "Server" + i) { s =>
              s.setAmountOfKBLogFiles(kbLog)
              s.setNumberOfSteps(nrSteps)
              s.setStepDelayTimeInMilliSeconds(1000)
            }).toList
    }

    // Environment names wrap the index on both sides, as i + name + "Env" + i, so 25 "small"
    // environments run from "0smallEnv0" to "24smallEnv24"; every environment gets the same
    // container list.
    def createEnvs(c: Creator, name: String, nrEnvs: Int, containers: List[Container]) {
      (0 until nrEnvs).map(i => c.environment(i + name + "Env" + i, containers: _*))
    }

    def createEnvsWithServers(c: Creator, nrEnvs: Int, nrServers: Int, name: String, kbLog: Int, nrSteps: Int) {
      // The servers are created once and shared by every environment in the group.
      createEnvs(c, name, nrEnvs, createServers(c, nrServers, name, kbLog, nrSteps))
    }

    // A single FTP host, e.g. "Host-with-hostServer", is appended to the server list, so each
    // environment in the group holds both the servers and that host.
    def createEnvsWithServersAndHost(c: Creator, nrEnvs: Int, nrServers: Int, name: String, kbLog: Int, nrSteps: Int) {
      val servers = createServers(c, nrServers, name, kbLog, nrSteps)
      val host = List(c.host("Host-with-" + name + "Server") { h =>
        h.setOs("Unix")
        h.setAddress("localhost")
        h.setUsername("admin")
        h.setPassword("admin")
        h.setAccessMethod("FTP")
      })
      createEnvs(c, name, nrEnvs, servers.union(host))
    }

    createEnvsWithServersAndHost(c, 10, 1, "host", 5, 1)

    createEnvsWithServers(c, 10, 1, "tiny", 5, 1)
    createEnvsWithServers(c, 25, 2, "small", 3, 5)
    // Each of the 25 "large" environments holds the same 20 servers, each with 2 KB of logs and 20
    // steps.
    createEnvsWithServers(c, 25, 20, "large", 2, 20)

    createEnvsWithServers(c, 10, 1, "new", 5, 1)
  }

  private def createPackages(c: Creator) {

    // Writes ten asterisks into the file; Guava's Files.write replaces any earlier content, so an
    // existing file is simply rewritten.
    def createFile(tempDir: File, fileName: String): OverthereFile = {
      val file = new File(tempDir, fileName);
      file.createNewFile();
      Files.write("**********", file, Charsets.UTF_8);
      LocalFile.valueOf(file);
    }
    def createDummyEarFile(c: Creator, earName: String, dp: DeploymentPackage, tempDir: File): Deployable = {
      c.ear(earName, dp) { e =>
          e.setFile(createFile(tempDir, earName+".ear"))
        }
    }

    // Same as createDummyEarFile but through earWithProperties, which gives the lambda a
    // DummyEarWithAllProperties.
    def createDummyEarWithPropertiesFile(c: Creator, earName: String, dp: DeploymentPackage, tempDir: File): Deployable = {
      c.earWithProperties(earName, dp){ (e:DummyEarWithAllProperties) =>
          e.setFile(createFile(tempDir, earName+".ear"))
      }
    }

    def createConfigFile(c: Creator, configName: String, dp: DeploymentPackage, tempDir: File): ConfigurationFiles = {
      c.configurationFile(configName, dp) { cf =>
        val directory = new File(tempDir, configName);
        // mkdir returns false when the directory already exists, and then no .config file is
        // written; the configuration item points at the directory in both cases.
        if (directory.mkdir()) {
          createFile(directory, configName + ".config")
        }
        cf.setFile(LocalFile.valueOf(directory))
      }
    }

    // Creates the application once, then versions "0.0" up to (nrPackages - 1) + ".0"; for
    // example, 10 gives 0.0 to 9.0, and the deployables function runs once per version.
    def createPackage(c: Creator, appName: String, nrPackages: Int)(deployables: (DeploymentPackage) => List[Deployable]) {
      val app = c.application(appName);
      (0 until nrPackages).foreach { i =>
          val version = i + ".0"
          c.deploymentPackage(version, app)(deployables);
        }
    }

    def createPackageWithDummyEar(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String, tempDir: File) {
      // The ears are created through c with dp as their package, and the function returns Nil.
      createPackage(c, appName, nrPackages) { dp =>
          (0 until packageSize).foreach { j =>
              createDummyEarFile(c, earName + j, dp, tempDir)
            }
          Nil
        }
    }

    def createPackageWithDummyEarWithProperties(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String, tempDir: File) {
      createPackage(c, appName, nrPackages) { dp =>
          (0 until packageSize).foreach { j =>
              createDummyEarWithPropertiesFile(c, earName + j, dp, tempDir)
            }
          Nil
        }
    }

    def createPackageWithDummyEarAndConfigurationFile(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String, tempDir: File) {
      createPackage(c, appName, nrPackages) { dp =>
          // Each index j adds an ear and a config pair; for tinyApp and j = 0 these are "tinyEar0"
          // and "tinyAppconfig0".
          val configName = appName + "config"
          (0 until packageSize).foreach { j =>
              createDummyEarFile(c, earName + j, dp, tempDir)
              createConfigFile(c, configName + j, dp, tempDir)

            }
          Nil
        }
    }

    // using Google Guava
    val tempDir = Files.createTempDir();

    // All files go into one temp directory, so an ear name that repeats across versions, such as
    // newEar0.ear in all ten newApp versions, refers to one shared file.
    createPackageWithDummyEar(c, "newApp", 10, 1, "newEar", tempDir)
    createPackageWithDummyEar(c, "oldApp", 10, 3, "oldEar", tempDir)
    createPackageWithDummyEar(c, "otherApp", 10, 5, "otherEar", tempDir)
    createPackageWithDummyEarAndConfigurationFile(c, "tinyApp", 10, 1, "tinyEar", tempDir)
    // smallApp gets 100 versions with 2 ears each, and largeApp gets 100 versions with 20 ears
    // each.
    createPackageWithDummyEar(c, "smallApp", 100, 2, "smallEar", tempDir)
    createPackageWithDummyEar(c, "largeApp", 100, 20, "largeEar", tempDir)

    createPackageWithDummyEarWithProperties(c, "dictionaryApp", 10, 2, "dictionaryEar", tempDir)
    createPackageWithDummyEar(c, "renameApp", 2, 1, "renameEar", tempDir)
    createPackageWithDummyEar(c, "dragApp", 2, 1, "dragEar", tempDir)

  }

  private def createUsers {

    user("mary")
    user("john")
    user("tom")
    user("harry")
    user("bob")

    // bob is in two roles, and senior-deployer has two members.
    role("senior-deployer", List("mary", "john"))
    role("junior-deployer", List("tom"))
    role("senior-developer", List("harry"))
    role("junior-developer", List("bob"))
    role("administrator", List("bob"))

    // Fixes the role in grant, leaving permission then path; an empty path is used for permissions
    // that are not tied to a repository folder, such as login.
    def grantSeniorDeployer = grant("senior-deployer",_,_)

    grantSeniorDeployer("login", "")
    grantSeniorDeployer("repo#edit", "Applications")
    grantSeniorDeployer("repo#edit", "Environments")
    grantSeniorDeployer("repo#edit", "Infrastructure")
    grantSeniorDeployer("import#initial", "Applications")
    grantSeniorDeployer("deploy#initial", "Environments")
    grantSeniorDeployer("read", "Applications")
    grantSeniorDeployer("read", "Environments")
    grantSeniorDeployer("read", "Infrastructure")
    grantSeniorDeployer("read", "Configuration")
    grantSeniorDeployer("deploy#initial", "Environments")

    def grantJuniorDeployer = grant("junior-deployer",_,_)

    grantJuniorDeployer("login", "")
    grantJuniorDeployer("read", "Applications")
    grantJuniorDeployer("read", "Environments")
    grantJuniorDeployer("read", "Infrastructure")
    grantJuniorDeployer("discovery", "")

    // Senior developers get the senior-deployer set plus task#assign.
    def grantSeniorDevelopor = grant("senior-developer",_,_)

    grantSeniorDevelopor("login", "")
    grantSeniorDevelopor("repo#edit", "Applications")
    grantSeniorDevelopor("repo#edit", "Environments")
    grantSeniorDevelopor("repo#edit", "Infrastructure")
    grantSeniorDevelopor("import#initial", "Applications")
    grantSeniorDevelopor("deploy#initial", "Environments")
    grantSeniorDevelopor("task#assign", "")
    grantSeniorDevelopor("read", "Applications")
    grantSeniorDevelopor("read", "Environments")
    grantSeniorDevelopor("read", "Infrastructure")
    grantSeniorDevelopor("read", "Configuration")

  }


  private def importPackages {

    importPackage("AnimalZoo-ear/1.0")
    importPackage("AnimalZoo-ear/2.0")
    importPackage("AnimalZoo-ear/3.0")
    importPackage("AnimalZoo-ear/4.0")

    // add a dar package
    importPackage("SampleDarWithConfig/1.0")

  }

  private def configurePipelines {

    import scala.collection.JavaConversions._

    import RepositoryServiceHolder._

    // The repository service is reached through RepositoryServiceHolder, not through the creator
    // used in generateSet.
    val repository = getRepositoryService()

    val animalZoo = repository.read("Applications/AnimalZoo-ear")

    val newEnv = repository.read("Environments/0newEnv0").asInstanceOf[Environment]
    val largeEnv = repository.read("Environments/0largeEnv0").asInstanceOf[Environment]

    // JavaConversions turns the Scala List into the java.util.List the property needs; the
    // pipeline order is newEnv, then largeEnv.
    val envs : java.util.List[Environment] = List(newEnv,largeEnv)

    val pipeline = repository.read("Configuration/AnimalZoo-pipeline")
    pipeline.setProperty("pipeline", envs)
    // The pipeline is saved before the application is given a reference to it.
    repository.update(Array(pipeline))

    animalZoo.setProperty("pipeline", pipeline)
    repository.update(Array(animalZoo))

    // make it so that deployments to newEnv require release notes, ticket info, and signing off manager
    newEnv.setProperty("requiresReleaseNotes", java.lang.Boolean.TRUE)
    newEnv.setProperty("requiresSigningOffManager", java.lang.Boolean.TRUE)
    newEnv.setProperty("requiresTicketNumber", java.lang.Boolean.TRUE)
    repository.update(Array(newEnv))

    // make it so that deploying to largeEnv requires documentation done by dev
    largeEnv.setProperty("requiresDocumentationDoneDev", java.lang.Boolean.TRUE)
    // Each environment is written with its own update after its flags are set.
    repository.update(Array(largeEnv))

  }

  /**
   * The three states are mapped onto task builders in generateTasksForReports: SUCCESSFUL to
   * success, FAILED to successWithFails and ABORTED to failed.
   */
  object TaskState extends Enumeration {
    type TaskState = Value
    val SUCCESSFUL, FAILED, ABORTED = Value
  }

  import TaskState._

  private def generateTasksForReports {

    def createTask(appName: String, version: String, envName: String, month: Int, durationInMinutes: Int, state: TaskState, taskType: TaskType) {
      // Dates are relative to the time of generation; for example, month 4 with duration 4 starts
      // four months ago and completes four minutes later.
      val startDate = new DateTime().minusMonths(month)
      val completionDate = startDate.plusMinutes(durationInMinutes);
      task { t =>
        var dsl = state match {
          case SUCCESSFUL => t.success
          case FAILED     => t.successWithFails
          case ABORTED    => t.failed
        }
        dsl forApp (appName) forVersion (version) forEnv (envName) startedAt (startDate) completedAt (completionDate) withId (UUID.randomUUID().toString()) forDeploymentType (taskType)
      }
    }

    def createCurrentTask(appName: String, version: String, envName: String, days: Int, durationInMinutes: Int, state: TaskState, taskType: TaskType) {
      // Same as createTask but goes back in days, e.g. 30 days with duration 11 completes eleven
      // minutes after a start thirty days ago.
      val startDate = new DateTime().minusDays(days)
      val completionDate = startDate.plusMinutes(durationInMinutes);
      task { t =>
        var dsl = state match {
          case SUCCESSFUL => t.success
          case FAILED     => t.successWithFails
          case ABORTED    => t.failed
        }
        dsl forApp (appName) forVersion (version) forEnv (envName) startedAt (startDate) completedAt (completionDate) withId (UUID.randomUUID().toString()) forDeploymentType (taskType)
      }
    }

    createCurrentTask("newApp", "1.0", "0tinyEnv0", 30, 3, SUCCESSFUL, TaskType.INITIAL)
    createCurrentTask("dictionaryApp", "1.0", "0tinyEnv0", 30, 11, ABORTED, TaskType.INITIAL)
    createCurrentTask("otherApp", "1.0", "0smallEnv0", 30, 11, FAILED, TaskType.INITIAL)

    createTask("oldApp", "1.0", "0tinyEnv0", 2, 7, SUCCESSFUL, TaskType.INITIAL)
    createTask("otherApp", "1.0", "0tinyEnv0", 3, 11, ABORTED, TaskType.INITIAL)
    createTask("tinyApp", "1.0", "0smallEnv0", 4, 4, FAILED, TaskType.INITIAL)
    createTask("dictionaryApp", "1.0", "0smallEnv0", 4, 3, SUCCESSFUL, TaskType.INITIAL)

    createTask("newApp", "1.0", "0smallEnv0", 5, 6, ABORTED, TaskType.INITIAL)
    createTask("oldApp", "1.0", "0smallEnv0", 6, 17, FAILED, TaskType.INITIAL)
    createTask("newApp", "1.0", "0largeEnv0", 6, 14, SUCCESSFUL, TaskType.INITIAL)
    createTask("dictionaryApp", "1.0", "0smallEnv0", 7, 10, SUCCESSFUL, TaskType.INITIAL)
    // dictionaryApp on 0smallEnv0 also gets a rollback task six months back, next to its initial
    // tasks at four and seven months.
    createTask("dictionaryApp", "1.0", "0smallEnv0", 6, 20, SUCCESSFUL, TaskType.ROLLBACK)

    createCurrentTask("newApp", "1.0", "0largeEnv0", 3, 10, SUCCESSFUL, TaskType.INITIAL)
    // newApp on 0largeEnv0 has, by start date, an initial 1.0 three days ago, an upgrade to 2.0
    // two days ago and a rollback one day ago.
    createCurrentTask("newApp", "2.0", "0largeEnv0", 2, 20, SUCCESSFUL, TaskType.UPGRADE)
    createCurrentTask("newApp", "2.0", "0largeEnv0", 1, 30, SUCCESSFUL, TaskType.ROLLBACK)
    createCurrentTask("oldApp", "1.0", "0smallEnv0", 1, 17, ABORTED, TaskType.INITIAL)

  }
}
