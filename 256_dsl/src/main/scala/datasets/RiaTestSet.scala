/*
 * Fills the repository with a fixed set of test data: environments, packages, directories,
 * dictionaries, a pipeline, templates, users with roles and permissions, imported packages,
 * deployments and finished task records. generateSet runs each step in a fixed order. First one
 * creator block stores the CIs, then users and report tasks are added, packages are imported, the
 * pipeline is wired up, two apps are deployed and task records are written. Later steps read CIs
 * back by repository id, so they rely on the earlier steps having stored them. The shared state is
 * the repository service from RepositoryServiceHolder, which several methods fetch for themselves.
 */
package datasets

import java.util.UUID

import ai.digital.deploy.tasker.common.TaskType
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.test.v3._
import com.torrotro.deployit.repository.RepositoryServiceHolder
import com.torrotro.deployit.rest.test.api.DataSet
import dsl._
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

/**
 * Helpers such as createPackageWithDummyEar, deploy, task, user, grant and createTask are not
 * defined here, so they come from the mixed-in traits or the dsl import. This object only chooses
 * what data to make and in what order.
 */
object RiaTestSet extends DataSet with EarUtils with EnvironmentUtils with TaskUtils with CiUtils {
  val logger = LoggerFactory.getLogger("RiaTestSet")

  override def name(): String = "RiaTestSet"

  /**
   * The argument list is ignored, so every call builds the same data set. The steps after the
   * create block read CIs by id, so they must stay after it.
   */
  override def generateSet(args_unused: List[String]): Unit = {

    // Every CI made in this block goes through the one creator c. Environments and packages come
    // first, and the remaining creator calls follow them.
    create(c => {
      createEnvironments(c)
      createPackages(c)

      // The parent folder is created before its child folder dropFolder1/dropFolder2.
      c.directory("Applications/dropFolder1")
      c.directory("Applications/dropFolder1/dropFolder2")

      // asJava turns the Scala map into a java.util.Map, the form that c.dictionary is handed
      // here.
      c.dictionary("PlaceholderDictionary", Map[String, String]("htmlPlaceholder" -> "SampleApp", "config2SecondPlaceholder" -> "config2SecondPlaceholderValue").asJava)

      // The three dictionaries share key1 with the same value and key2 with different values. Each
      // also has one key of its own (key3, key4 or key5), so both overlapping and distinct entries
      // exist.
      c.dictionary("dict1", Map[String, String]("key1" -> "true", "key2" -> "bbbbb", "key3" -> "ccccc").asJava)
      c.dictionary("dict2", Map[String, String]("key1" -> "true", "key2" -> "ddddd", "key4" -> "xxxxx").asJava)
      c.dictionary("dict3", Map[String, String]("key1" -> "true", "key2" -> "eeeee", "key5" -> "false").asJava)

      c.pipeline("AnimalZoo-pipeline")

      // The small template gets a null description, the medium and large ones repeat one sentence
      // to different lengths, and each passes a different trailing number (2, 3, 4).
      c.template("cloud-template-small", null, 2)
      // various sized descriptions
      c.template("cloud-template-medium", "This is a medium dummy template. This is a medium dummy template. This is a medium dummy template. This is a medium dummy template. This is a medium dummy template. This is a medium dummy template. ", 3)
      c.template("cloud-template-large", "This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. This is a very large dummy template. ", 4)
    })

    // Users and report tasks run after the create block because generateTasksForReports reads the
    // created application and environment CIs by id.
    createUsers()

    generateTasksForReports()

    importPackages()

    // pipelines refer to the imported application CIs, so they are configured after the import
    configurePipelines()

    // create some deployed applications
    val startDate1 = new DateTime(2010, 11, 10, 9, 30, 10)
    // startDate1 to completionDate1 spans 1 h 0 min 35 s. startDate2 to completionDate2 spans 3 h
    // 9 min 49 s, so the two pairs give different durations. A Joda DateTime built without a zone
    // uses the default time zone.
    val startDate2 = new DateTime(2010, 11, 15, 7, 20, 56)
    val completionDate1 = new DateTime(2010, 11, 10, 10, 30, 45)
    val completionDate2 = new DateTime(2010, 11, 15, 10, 30, 45)

    // Each of the two apps is deployed to each of the two environments, four deployments in all,
    // matching the four task records written below.
    deploy("Applications/tinyApp/1.0", "Environments/0tinyEnv0")
    deploy("Applications/tinyApp/1.0", "Environments/1newEnv1")

    deploy("Applications/smallApp/1.0", "Environments/0tinyEnv0")
    deploy("Applications/smallApp/1.0", "Environments/1newEnv1")

    // The repository is fetched again here and the CIs are read after the deploy calls, so the
    // internal ids come from the stored CIs. readCisAsMap takes full paths, but its result is
    // looked up by bare name such as "tinyApp".
    val repository = RepositoryServiceHolder.getRepositoryService
    val appCis = readCisAsMap(List("tinyApp", "smallApp").map { "Applications/" + _ }, repository)
    val envCis = readCisAsMap(List("0tinyEnv0", "1newEnv1").map { "Environments/" + _ }, repository)

    // Each record links app and environment by name and by the internal id of the stored CI. It
    // gets a fresh random UUID, so repeated records never share an id.
    task(_.success
      .forApp("tinyApp", appCis("tinyApp").get$internalId)
      .forVersion("1.0")
      .forEnv("0tinyEnv0", envCis("0tinyEnv0").get$internalId)
      .startedAt(startDate1)
      .completedAt(completionDate1)
      .withId(UUID.randomUUID().toString)
      .withDefaultBlock())

    // This is the same app and dates as the record above, but for the second environment.
    task(_.success
      .forApp("tinyApp", appCis("tinyApp").get$internalId)
      .forVersion("1.0")
      .forEnv("1newEnv1", envCis("1newEnv1").get$internalId)
      .startedAt(startDate1)
      .completedAt(completionDate1)
      .withId(UUID.randomUUID().toString)
      .withDefaultBlock())

    // The smallApp records use the second date pair, so their start and duration differ from the
    // tinyApp ones.
    task(_.success
      .forApp("smallApp", appCis("smallApp").get$internalId)
      .forVersion("1.0")
      .forEnv("0tinyEnv0", envCis("0tinyEnv0").get$internalId)
      .startedAt(startDate2)
      .completedAt(completionDate2)
      .withId(UUID.randomUUID().toString)
      .withDefaultBlock())

    task(_.success
      .forApp("smallApp", appCis("smallApp").get$internalId)
      .forVersion("1.0")
      .forEnv("1newEnv1", envCis("1newEnv1").get$internalId)
      .startedAt(startDate2)
      .completedAt(completionDate2)
      .withId(UUID.randomUUID().toString)
      .withDefaultBlock())

    // The cloud operation records name no application and are typed CONTROL. instantiate uses the
    // first date pair and destroy the second, so destroy starts and finishes later.
    task(_.success
      .forCloudOperation("instantiate")
      .forCloudEnv("Environments/SmallCloud")
      .withCloudEnvTemplate("Configuration/SmallCloudEnvTemplate")
      .startedAt(startDate1)
      .completedAt(completionDate1)
      .withId(UUID.randomUUID().toString)
      .forDeploymentType(TaskType.CONTROL)
      .withDefaultBlock())

    task(_.success
      .forCloudOperation("destroy")
      .forCloudEnv("Environments/SmallCloud")
      .withCloudEnvTemplate("Configuration/SmallCloudEnvTemplate")
      .startedAt(startDate2)
      .completedAt(completionDate2)
      .withId(UUID.randomUUID().toString)
      .forDeploymentType(TaskType.CONTROL)
      .withDefaultBlock())

  }

  /**
   * Creates every package through the shared creator. The local helper builds the nested portal
   * structure, and the rest come from inherited helpers.
   */
  private def createPackages(c: Creator): Unit = {

    // For each package, nrPortals portals are made, each with nrPortlets portlets, and each
    // portlet gets nrSettings settings and nrAttributes attributes. With the call below (2, 4, 2,
    // 3) one package holds 2 portals, 8 portlets, 16 settings and 24 attributes.
    def createPackageWithPortal(c: Creator, appName: String, nrPackages: Int, nrPortals: Int, nrPortlets: Int, nrSettings: Int, nrAttributes: Int, portalName: String): Unit = {
      def createPortlets(c: Creator, portletName: String, nrPortlets: Int, nrSettings: Int, nrAttributes: Int, pw: PortalWar) = {
        (0 until nrPortlets).map(j => {
          // Settings and attributes are made inside the c.portlet callback with the new portlet as
          // parent, then added to its collections.
          val portlet = c.portlet(portletName + j, pw)(portlet => {
            portlet.getPortletSettings.addAll(createSettings(c, "setting", nrSettings, portlet).asJava)
            // asScala wraps the live Java collection, so addAll here changes the portlet's own
            // attribute list.
            portlet.getPortletAttributes.asScala.addAll(createAttributes(c, "attribute", nrAttributes, portlet))
          })
          // The portlet name is set after creation and separately from the CI name: CI portlet0
          // gets portlet name myPortlet0.
          portlet.setPortletName("myPortlet" + j)
          portlet
        })
      }

      // Setting j is named settingsName + j and holds "myValue" + j. For example, setting1 holds
      // myValue1.
      def createSettings(c: Creator, settingsName: String, nrSettings: Int, pl: Portlet) = for (j <- 0 until nrSettings) yield {
        val s = c.settings(settingsName + j, pl)
        s.setMySetting("myValue" + j);
        s
      }

      // Attribute a is named attributeName + a and holds "myAttributeValue" + a.
      def createAttributes(c: Creator, attributeName: String, nrAttributes: Int, pl: Portlet) = for (a <- 0 until nrAttributes) yield {
        val s = c.attributes(attributeName + a, pl)
        s.setMyAttribute("myAttributeValue" + a);
        s
      }

      // Portlets are created inside the c.portal callback so that the portal p exists as their
      // parent.
      def createPortal(c: Creator, portalName: String, nrPortlets: Int, nrSettings: Int, nrAttributes: Int, dp: DeploymentPackage): Deployable = {
        c.portal(portalName, dp)(p => {
          p.getPortlets.addAll(createPortlets(c, "portlet", nrPortlets, nrSettings, nrAttributes, p).asJava)
        })
      }

      // Portals are created inside the callback with dp as their parent. The callback itself
      // returns an empty list.
      createPackage(c, appName, nrPackages)(dp => {
        for (i <- 0 until nrPortals) {
          // Portal names take the loop index as a suffix, giving portalApp0 and portalApp1 for the
          // call below.
          createPortal(c, portalName + i, nrPortlets, nrSettings, nrAttributes, dp)
        }
        Nil
      })
    }

    // Package creation calls have no order dependence on each other, but tinyApp and smallApp must
    // exist for the deploy calls in generateSet.
    createEmptyPackage(c, "EmptyPackage", 1)

    createPackageWithDummyEar(c, "newApp", 10, 1, "newEar")
    createPackageWithDummyEar(c, "oldApp", 10, 3, "oldEar")
    createPackageWithDummyEar(c, "otherApp", 10, 5, "otherEar")

    createPackageWithDummyEarAndConfigurationFile(c, "tinyApp", 10, 1, "tinyEar")
    createPackageWithDummyEar(c, "smallApp", 100, 2, "smallEar")
    createPackageWithDummyEar(c, "largeApp", 100, 20, "largeEar")
    createPackageWithDummyEarWithProperties(c, "dictionaryApp", 10, 2, "dictionaryEar")
    createPackageWithDummyEar(c, "renameApp", 2, 1, "renameEar")
    createPackageWithDummyEar(c, "dragApp", 2, 1, "dragEar")

    createPackageWithDummyEar(c, "parallelApp", 3, 3, "parallelEar")
    // This call passes the same ear name, parallelEar, as parallelApp.
    createPackageWithDummyEarWithFailingStep(c, "parallelFailingApp", 3, 3, "parallelEar")

    // The arguments are 4 packages, 2 portals, 4 portlets, 2 settings and 3 attributes, all named
    // from "portalApp".
    createPackageWithPortal(c, "portalApp", 4, 2, 4, 2, 3, "portalApp")

    // This forms a dependency chain. mainApp 1.0 needs dependentAppA in range [0.0,0.0], which
    // needs dependentAppB [0.0,0.0], and dependentAppB is created as a plain ear package.
    createPackageWithDependencies(c, "mainApp", "1.0", Map("dependentAppA" -> "[0.0,0.0]"))
    createPackageWithDependencies(c, "dependentAppA", "0.0", Map("dependentAppB" -> "[0.0,0.0]"))
    createPackageWithDummyEar(c, "dependentAppB", 1, 1, "dependantAppB")
  }

  /**
   * Creates five users and five roles, then grants permissions to three of the roles. bob belongs
   * to two roles.
   */
  private def createUsers() = {
    user("mary")
    user("john")
    user("tom")
    user("harry")
    user("bob")

    role("senior-deployer", List("mary", "john"))
    role("junior-deployer", List("tom"))
    role("senior-developer", List("harry"))
    role("junior-developer", List("bob"))
    role("administrator", List("bob"))

    // Partial application fixes the role name, so each later call passes only the permission and
    // the target.
    val grantSeniorDeployer = grant("senior-deployer") _
    grantSeniorDeployer("login", "")
    grantSeniorDeployer("report#view", "")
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

    val grantJuniorDeployer = grant("junior-deployer") _
    grantJuniorDeployer("login", "")
    grantJuniorDeployer("report#view", "")
    grantJuniorDeployer("read", "Applications")
    grantJuniorDeployer("read", "Environments")
    grantJuniorDeployer("read", "Infrastructure")
    grantJuniorDeployer("discovery", "")

    val grantSeniorDevelopor = grant("senior-developer") _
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

  /**
   * Imports nine package versions, five of them AnimalZoo-ear.
   */
  private def importPackages() = {

    importPackage("AnimalZoo-ear/1.0")
    importPackage("AnimalZoo-ear/1.5")
    importPackage("AnimalZoo-ear/2.0")
    importPackage("AnimalZoo-ear/3.0")
    importPackage("AnimalZoo-ear/4.0");
    importPackage("SampleDarWithConfig/1.0")
    importPackage("DragOnEnvApp/1.0")
    importPackage("DragOnEnvApp/2.0")
    importPackage("Person/1.0");

  }

  /**
   * Updates the pipeline CI first, then the application that refers to it, then the flags on the
   * two environments. Each update writes the changed CI back before the next change.
   */
  private def configurePipelines(): Unit = {
    val repository = RepositoryServiceHolder.getRepositoryService
    val animalZoo: ConfigurationItem = repository.read("Applications/AnimalZoo-ear", false)

    val newEnv: Environment = repository.read("Environments/0newEnv0")
    val largeEnv: Environment = repository.read("Environments/0largeEnv0")
    val envs = List(newEnv, largeEnv).asJava

    val pipeline: ConfigurationItem = repository.read("Configuration/AnimalZoo-pipeline")
    // The pipeline property holds the two environments, newEnv then largeEnv, as a Java list.
    pipeline.setProperty("pipeline", envs)

    repository.update(Array(pipeline))

    // The application points at the pipeline object that has just been written.
    animalZoo.setProperty("pipeline", pipeline)

    repository.update(Array(animalZoo))

    // Three flags are set on newEnv and one on largeEnv, so the two environments differ.
    newEnv.setProperty("requiresReleaseNotes", true)
    newEnv.setProperty("requiresSigningOffManager", true)
    newEnv.setProperty("requiresTicketNumber", true)
    repository.update(Array(newEnv))

    largeEnv.setProperty("requiresDocumentationDoneDev", true)
    repository.update(Array(largeEnv))

  }

  /**
   * Writes task records for reports. They mix SUCCESSFUL, ABORTED and FAILED states and INITIAL,
   * UPGRADE and ROLLBACK types across four environments, plus provisioning and control tasks.
   */
  private def generateTasksForReports() = {
    val repository = RepositoryServiceHolder.getRepositoryService
    val appIds = List("newApp", "dictionaryApp", "otherApp", "oldApp", "tinyApp", "mainApp").map { "Applications/" + _ }
    val envIds = List("0tinyEnv0", "0smallEnv0", "0largeEnv0", "0hostEnv0").map { "Environments/" + _ }
    // As in generateSet, the maps are built from full paths and then looked up by bare name.
    val appCis = readCisAsMap(appIds, repository)
    val envCis = readCisAsMap(envIds, repository)

    /*-                           |---- 10  ----|
   *                              |--3-|        |-20-|
   * --------------------------------------------------------> time
   *      ^        ^
   *      |        |
   *      |       newApp 1.0 deployed to 0tinyEnv0
   *     start
   *
   *
   */
    createCurrentTask(appCis("newApp"), "1.0", envCis("0tinyEnv0"), 30, 3, TaskState.SUCCESSFUL, TaskType.INITIAL)
    // dictionaryApp and otherApp get the same two numbers (30, 11) but end ABORTED and FAILED, so
    // only the state tells them apart.
    createCurrentTask(appCis("dictionaryApp"), "1.0", envCis("0tinyEnv0"), 30, 11, TaskState.ABORTED, TaskType.INITIAL)
    createCurrentTask(appCis("otherApp"), "1.0", envCis("0smallEnv0"), 30, 11, TaskState.FAILED, TaskType.INITIAL)
    createTask(appCis("oldApp"), "1.0", envCis("0tinyEnv0"), 2, 7, TaskState.SUCCESSFUL, TaskType.INITIAL)
    createTask(appCis("otherApp"), "1.0", envCis("0tinyEnv0"), 3, 11, TaskState.ABORTED, TaskType.INITIAL)
    createTask(appCis("tinyApp"), "1.0", envCis("0smallEnv0"), 4, 4, TaskState.FAILED, TaskType.INITIAL)
    createTask(appCis("dictionaryApp"), "1.0", envCis("0smallEnv0"), 4, 3, TaskState.SUCCESSFUL, TaskType.INITIAL)
    createTask(appCis("newApp"), "1.0", envCis("0smallEnv0"), 5, 6, TaskState.ABORTED, TaskType.INITIAL)
    createTask(appCis("oldApp"), "1.0", envCis("0smallEnv0"), 6, 17, TaskState.FAILED, TaskType.INITIAL)
    createTask(appCis("newApp"), "1.0", envCis("0largeEnv0"), 6, 14, TaskState.SUCCESSFUL, TaskType.INITIAL)
    createTask(appCis("dictionaryApp"), "1.0", envCis("0smallEnv0"), 7, 10, TaskState.SUCCESSFUL, TaskType.INITIAL)
    // A ROLLBACK record for dictionaryApp on 0smallEnv0 sits beside its two INITIAL records.
    createTask(appCis("dictionaryApp"), "1.0", envCis("0smallEnv0"), 6, 20, TaskState.SUCCESSFUL, TaskType.ROLLBACK)
    createCurrentTask(appCis("newApp"), "1.0", envCis("0largeEnv0"), 3, 10, TaskState.SUCCESSFUL, TaskType.INITIAL)
    // newApp 2.0 on 0largeEnv0 gets an UPGRADE and then a ROLLBACK record after its INITIAL 1.0
    // record.
    createCurrentTask(appCis("newApp"), "2.0", envCis("0largeEnv0"), 2, 20, TaskState.SUCCESSFUL, TaskType.UPGRADE)
    createCurrentTask(appCis("newApp"), "2.0", envCis("0largeEnv0"), 1, 30, TaskState.SUCCESSFUL, TaskType.ROLLBACK)
    createCurrentTask(appCis("oldApp"), "1.0", envCis("0smallEnv0"), 1, 17, TaskState.ABORTED, TaskType.INITIAL)
    // This record uses a fixed date. Its dependency versions match the exact [0.0,0.0] ranges used
    // when the mainApp chain was created.
    createTaskWithDependencies(appCis("mainApp"), "1.0", envCis("0hostEnv0"), new DateTime(2014, 9, 10, 9, 30, 10), 22, TaskState.SUCCESSFUL, TaskType.INITIAL, Map("dependentAppB" -> "0.0", "dependentAppA" -> "0.0"))

    // Both cloud operations use the same template, environment and numbers and differ only in
    // operation name.
    createCurrentProvisoningTask("instantiate", "Configuration/CloudEnvTemplate", "Environments/BigCloud", 1, 17, TaskState.SUCCESSFUL)
    createCurrentProvisoningTask("destroy", "Configuration/CloudEnvTemplate", "Environments/BigCloud", 1, 17, TaskState.SUCCESSFUL)
    createControlTask("someControlTask", appCis("otherApp"), 1, 10, TaskState.SUCCESSFUL)
    // This is the same as the control task above, plus a description argument.
    createControlTask("anotherControlTask", appCis("otherApp"), 1, 10, TaskState.SUCCESSFUL, "control task with description")
  }

}
