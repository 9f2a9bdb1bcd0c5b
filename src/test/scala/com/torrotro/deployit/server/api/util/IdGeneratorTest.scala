/*
 * Checks that generateId joins the parent id to only the last segment of the child's name.
 */
package com.torrotro.deployit.server.api.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IdGeneratorTest {
  @Test def childIdIsParentIdAndLastSegmentOfName(): Unit = {
    // "Applications/folder/app" under "Environments/env" keeps just "app".
    assertEquals("Environments/env/app", IdGenerator.generateId("Environments/env", "Applications/folder/app"))
    assertEquals("Applications/app/1.0", IdGenerator.generateId("Applications/app", "1.0"))
  }
}
