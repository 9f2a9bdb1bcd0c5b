/*
 * Builds test deployment packages through a Creator. createPackage makes one application and, for
 * each of nrPackages versions, a package whose contents come from a callback. The public helpers
 * pass in callbacks that add dummy EARs, a failing EAR, EARs with all properties, or EARs paired
 * with configuration directories. These callbacks return Nil and add their deployables through the
 * Creator calls made inside them. Every generated file goes into one temporary directory shared by
 * the whole instance.
 */
package dsl

import java.io.File
import java.nio.file.Files

import com.torrotro.deployit.plugin.api.udm.{Application, Deployable, DeploymentPackage}
import com.torrotro.overthere.OverthereFile
import com.torrotro.overthere.local.LocalFile

trait EarUtils {

  /**
   * Created once when the trait is initialised. Every EAR file and config directory is written
   * here, so names that repeat across packages point at the same files on disk.
   */
  private val tempDir = Files.createTempDirectory("ear-utils").toFile
  
  def createEmptyPackage(c: Creator, appName: String, nrPackages: Int): Unit = {
    createPackage(c, appName, nrPackages) { dp => List()}
  }

  def createPackageWithDummyEar(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String): Unit = {
    createPackage(c, appName, nrPackages) { dp =>
      for (j <- 0 until packageSize) createDummyEarFile(c, earName + j, dp)
      Nil
    }
  }

  def createPackageWithDummyEarWithFailingStep(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String): Unit = {
    createPackage(c, appName, nrPackages) { dp =>
      // Only the first EAR fails, named earName + "failing0"; the loop starts at 1, so the package
      // still holds packageSize EARs, e.g. 3 gives failing0, 1 and 2.
      createDummyEarFileWithFailingStep(c, earName + "failing" + 0, dp)
      for (j <- 1 until packageSize) createDummyEarFile(c, earName + j, dp)
      Nil
    }
  }
  def createPackageWithDummyEarWithProperties(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String) = {
    createPackage(c, appName, nrPackages) { dp =>
      for (j <- 0 until packageSize) createDummyEarWithPropertiesFile(c, earName + j, dp)
      Nil
    }
  }

  def createPackageWithDummyEarAndConfigurationFile(c: Creator, appName: String, nrPackages: Int, packageSize: Int, earName: String): Unit = {
    createPackage(c, appName, nrPackages) { dp =>
      val configName =  appName + "config"
      for (j <- 0 until packageSize) {
        createDummyEarFile(c, earName + j, dp)
        createConfigFile(c, configName + j, dp)
        }
      Nil
    }
  }

  def createConfigFile(c: Creator, configName: String, dp: DeploymentPackage) = {
    c.configurationFile(configName, dp) { cf =>
      val directory = new File(tempDir, configName)
      // mkdir returns false when the directory already exists, as it does when a later package
      // reuses configName + j. In that case no new file is written, but the config item still
      // points at the existing directory.
      if (directory.mkdir()) createFile(directory, configName + ".config")
      cf.setFile(LocalFile.valueOf(directory))
    }
  }

  def createFile(tempDir: File, fileName: String): OverthereFile = {
    val file = new File(tempDir, fileName)
    // createNewFile does nothing if the file exists; the write below replaces its contents either
    // way, so reused names are harmless.
    file.createNewFile
    com.google.common.io.Files.asCharSink(file, com.google.common.base.Charsets.UTF_8).write("**********")
    LocalFile.valueOf(file)
  }

  def createPackage(c: Creator, appName: String, nrPackages: Int)(deployables: DeploymentPackage => List[_ <: Deployable]): Unit = {
    val app: Application = c.application(appName)
    for (i <- 0 until nrPackages) {
      // Versions run "0.0", "1.0", … up to nrPackages - 1. Setting lastVersion before each package
      // leaves the application at the highest one; nrPackages of 0 creates only the application.
      val version = i + ".0"
      app.setLastVersion(version)
      c.deploymentPackage(version, app)(deployables)
    }
  }

  def createDummyEarFile(c: Creator, earName: String, dp: DeploymentPackage): Deployable = {
    import com.torrotro.deployit.plugin.test.v3.DummyEar
    c.ear(earName, dp) { e: DummyEar =>
      e.setFile(createFile(tempDir, earName + ".ear"))
    }
  }

  def createDummyEarFileWithFailingStep(c: Creator, earName: String, dp: DeploymentPackage): Deployable = {
    import com.torrotro.deployit.plugin.test.v3.DummyEar
    c.ear(earName, dp) { e: DummyEar =>
      e.setFile(createFile(tempDir, earName + ".ear"))
      e.setFailToDeployOnDummyJeeServer(true)
    }
  }

  def createDummyEarWithPropertiesFile(c: Creator, earName: String, dp: DeploymentPackage): Deployable = {
    import com.torrotro.deployit.plugin.test.v3.DummyEarWithAllProperties
    c.earWithProperties(earName, dp) { e: DummyEarWithAllProperties =>
      e.setFile(createFile(tempDir, earName + ".ear"))
    }
  }

  def createPackageWithDependencies(c: Creator, appName: String, version: String, dependencies: Map[String, String]): Unit = {
    val app: Application = c.application(appName)
    app.setLastVersion(version)
    // Creates a single package with no deployables. It only records the given dependency map.
    c.deploymentPackage(version, app, dependencies) { dp => Nil }
  }

}
