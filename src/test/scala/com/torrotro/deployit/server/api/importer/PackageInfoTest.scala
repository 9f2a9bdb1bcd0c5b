/*
 * Checks that PackageInfo builds an application id from the Applications root, any directories set
 * and the name, and that a name holding a slash keeps it.
 */
package com.torrotro.deployit.server.api.importer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Where an imported application lands: root, directories, name. */
class PackageInfoTest {
  @Test def applicationIdIsRootDirectoriesAndName(): Unit = {
    val info = new PackageInfo(null)
    info.setApplicationName("dir/app")
    assertEquals("Applications/dir/app", info.getApplicationId)
    info.setApplicationName("app")
    // Slashes at both ends of the directories do not double up: directories "/a/b/" and name "app"
    // give "Applications/a/b/app".
    info.setDirectories("/a/b/")
    assertEquals("Applications/a/b/app", info.getApplicationId)
  }
}
