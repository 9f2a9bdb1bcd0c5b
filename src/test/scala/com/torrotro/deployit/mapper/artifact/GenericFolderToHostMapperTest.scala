/*
 * Checks that moving a folder mapping to another directory on the same host counts as one modified
 * mapping, and that the mapper then deletes the files at the old directory and copies them anew.
 * The test builds two deployments of the same one-file folder that differ only in the target
 * directory. It wraps them as a modification change and collects the deletion steps and then the
 * addition steps into one list, so their order in the list is the order of the calls.
 */
package com.torrotro.deployit.mapper.artifact

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository
import com.torrotro.deployit.{Change, Step}
import com.torrotro.deployit.ci.{Deployment, DeploymentPackage, Environment, Host}
import com.torrotro.deployit.ci.artifact.GenericFolder
import com.torrotro.deployit.ci.artifact.mapping.GenericFolderMapping
import com.torrotro.deployit.steps.{CopyStep, DeleteStep}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.jdk.CollectionConverters._

class GenericFolderToHostMapperTest {

  @Test def aMappingMovedToAnotherDirectoryIsRemovedThereAndCopiedAnew(): Unit = {
    // Loads the type descriptors of the three CI classes before any of them is created.
    new ConfigurationItemTypeDescriptorRepository().loadConfigurationItems(
      List[Class[_]](classOf[GenericFolder], classOf[GenericFolderMapping], classOf[Host]).asJava, new java.util.ArrayList[String])
    val src = Files.createTempDirectory("src"); Files.writeString(src.resolve("a.txt"), "a")
    def deployment(dir: String) = {
      val folder = new GenericFolder; folder.setLabel("files"); folder.setLocation(src.toString)
      val pkg = new DeploymentPackage; pkg.addMember(folder)
      val d = new Deployment(pkg, new Environment); d.addMapping(new GenericFolderMapping(folder, Host.getLocalHost, dir)); d
    }
    val change = new Change[Deployment] {
      def getConfigurationItemClass = classOf[Deployment]
      def isAddition = false; def isModification = true; def isDeletion = false
      val getOldRevision = deployment("/opt/a")
      val getNewRevision = deployment("/opt/b")
    }
    val mapper = new GenericFolderToHostMapper(change)
    // The counts are (added, modified, deleted). Only the directory differs, so the mapping is
    // modified rather than deleted and added.
    assertEquals((0, 1, 0), (mapper.getAddedMappings.size, mapper.getModifiedMappings.size, mapper.getDeletedMappings.size))
    val steps = new java.util.ArrayList[Step]
    mapper.generateDeletionSteps(steps); mapper.generateAdditionSteps(steps)
    assertEquals(List(classOf[DeleteStep], classOf[CopyStep]), steps.asScala.map(_.getClass).toList)
    // The deletion names the one file written into the source folder under the old directory:
    // /opt/a plus a.txt.
    assertEquals(List("Delete /opt/a/a.txt on localhost"), steps.asScala.take(1).map(_.getDescription).toList)
  }
}
