/*
 * Checks the Upgrade contract. shouldBeApplied holds only for a version of the upgrade's own
 * component that is older than the upgrade's target. Upgrades sort by target version and then by
 * class name, and UpgradeException fills its format arguments into the message. JcrUpgradeTest
 * runs the AWS plugin's CITypeUpgrader against a RawRepository that records each renameType call,
 * so the renames can be read back from a map.
 */
package com.torrotro.deployit.server.api.upgrade

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Which upgrades apply to a component's version, and the order they run in (Upgrade). */
class UpgradeTest {
  /**
   * An Upgrade whose doUpgrade always reports success and whose target is the given component and
   * version string.
   */
  private class To(component: String, version: String) extends Upgrade {
    def doUpgrade(): Boolean = true
    def upgradeVersion(): Version = Version.valueOf(component, version)
  }
  /**
   * Has the same target as a To of deployit 3.9.4 but a different class, so sorting must fall back
   * to the class name.
   */
  private class Other extends To("deployit", "3.9.4")

  @Test def appliesOnlyToOlderVersionsOfItsComponent(): Unit = {
    val u = new To("deployit", "3.10.0")
    // Versions compare by number, not as text: 3.9.4 is older than 3.10.0, although "3.9" sorts
    // after "3.1" as a string.
    assertTrue(u.shouldBeApplied(Version.valueOf("deployit", "3.9.4")))
    assertFalse(u.shouldBeApplied(Version.valueOf("deployit", "3.10.0")))
    // 10.0.0-SNAPSHOT counts as newer than 3.10.0, so the upgrade does not apply to it, even
    // though the text "10" sorts before "3".
    assertFalse(u.shouldBeApplied(Version.valueOf("deployit", "10.0.0-SNAPSHOT")))
    // A version of another component never triggers the upgrade, not even 0.0.0.
    assertFalse(u.shouldBeApplied(Version.valueOf("was-plugin", "0.0.0")))
  }

  @Test def runsByVersionThenByClassName(): Unit = {
    val (late, early, tie) = (new To("deployit", "4.0.1"), new To("deployit", "3.9.4"), new Other)
    val sorted = java.util.Arrays.asList[Upgrade](late, tie, early)
    java.util.Collections.sort(sorted)
    // tie (Other) and early (To) both target 3.9.4, so class name decides and Other comes first;
    // late, at 4.0.1, ends the list.
    assertEquals(java.util.Arrays.asList(tie, early, late), sorted)
  }

  @Test def failureMessageIsFormatted(): Unit =
    // Each %s is replaced by the next argument in order, as String.format does.
    assertEquals("Could not perform upgrade X to upgrade to 3.7.1",
      new UpgradeException("Could not perform upgrade %s to upgrade to %s", "X", "3.7.1").getMessage)
}

/** A JCR upgrade (the AWS plugin's type renames) runs on the repository the upgrader hands it. */
class JcrUpgradeTest {
  @Test def runsOnTheRepositoryItWasGiven(): Unit = {
    val renamed = new java.util.HashMap[String, String]()
    // Only renameType does anything here: it records old name to new name in the map that the
    // assertions read.
    val repository = new com.torrotro.deployit.server.api.repository.RawRepository {
      def renameType(oldTypeName: String, newTypeName: String): Unit = renamed.put(oldTypeName, newTypeName)
      def read(id: String) = null
      def create(id: String) = null
      def delete(id: String): Unit = ()
      def findNodesByType(t: com.torrotro.deployit.plugin.api.reflect.Type) = java.util.List.of()
    }
    val upgrade = new com.torrotro.deployit.plugin.aws.upgrade.CITypeUpgrader
    // The upgrader applies to version 7.4.2 of the xld-aws-plugin component.
    assertTrue(upgrade.shouldBeApplied(Version.valueOf("xld-aws-plugin", "7.4.2")))
    // The repository has to be set before doUpgrade, since the renames go to whichever repository
    // was handed over.
    upgrade.setRawRepository(repository)
    assertTrue(upgrade.doUpgrade())
    assertEquals("aws.vpc.VPC", renamed.get("aws.ec2.VPC"))
    assertEquals("aws.lambda.FunctionZip", renamed.get("aws.LambdaFunction.ZipSpec"))
  }
}
