/*
 * Sorts definitions with DefinitionSorter.prioritySort used as a sortWith comparator.
 * Configuration comes first, then Infrastructure, Environments and Applications. Kinds outside
 * that order, here Roles and Users, follow in their input order.
 */
package com.torrotro.deployit.ascode.service.order

import com.torrotro.ascode.yaml.model.Definition
import com.torrotro.deployit.ascode.yaml.model.CiSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DefinitionSorterTest {
  @Test def configurationComesFirstAndUnknownKindsLastInTheirOrder(): Unit = {
    val kinds = List("Applications", "Roles", "Environments", "Configuration", "Users", "Infrastructure")
    val sorted = kinds.map(Definition("xl-deploy/v1", None, _, CiSpec(Nil, Nil))).sortWith(DefinitionSorter.prioritySort).map(_.kind)
    assertEquals(List("Configuration", "Infrastructure", "Environments", "Applications", "Roles", "Users"), sorted)
  }
}
