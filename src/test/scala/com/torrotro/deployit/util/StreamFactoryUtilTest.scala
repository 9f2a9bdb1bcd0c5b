/*
 * Checks how file names map to archive types, first with no configuration, then with configured
 * extensions that add one type and override another.
 */
package com.torrotro.deployit.util

import com.torrotro.xlplatform.config.ConfigurationHolder
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StreamFactoryUtilTest {
  @Test def archiveTypesComeFromBuiltInAndConfiguredExtensions(): Unit = {
    // With no configuration, only the built-in extensions apply.
    ConfigurationHolder.init(null)
    // Matching ignores case, so "App.TAR.GZ" still resolves to tar.gz.
    assertEquals("tar.gz", StreamFactoryUtil.fetchStreamFactory().getArchiveType("App.TAR.GZ"))
    assertNull(StreamFactoryUtil.fetchStreamFactory().getArchiveType("app.dar"))
    ConfigurationHolder.init(ConfigFactory.parseString("xl.xldeploy.placeholders.archive-extensions { dar = zip, \"tar.gz\" = tar }"))
    try {
      val factory = StreamFactoryUtil.fetchStreamFactory()
      // The configured dar gives zip and tar.gz is overridden to tar, while the built-in ear stays
      // zip.
      assertEquals(("zip", "tar", "zip"), (factory.getArchiveType("app.dar"), factory.getArchiveType("x.tar.gz"), factory.getArchiveType("a.ear")))
    } finally ConfigurationHolder.init(null)
  }
}
