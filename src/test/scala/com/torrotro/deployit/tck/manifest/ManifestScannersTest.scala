/*
 * Checks that RunBookScanner and ConfigurationItemScanner find a known class among the components
 * of a given package; only membership is checked, not the full set.
 */
package com.torrotro.deployit.tck.manifest

import com.lanvelor.ad.plugin.DelegatingJythonRunBook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ManifestScannersTest {

  @Test def findsRunBooksAndConfigurationItemClassesOfAPackage(): Unit = {
    assertTrue(new RunBookScanner().getComponentClasses("com.lanvelor.ad").contains(classOf[DelegatingJythonRunBook]))
    val cis = new ConfigurationItemScanner().getComponentClasses("com.torrotro.deployit.ci")
    assertTrue(cis.contains(classOf[com.torrotro.deployit.ci.Application]))
  }
}
