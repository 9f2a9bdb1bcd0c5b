/*
 * Builds a Deployment of Applications/Shop to Environments/Prod whose environment holds one
 * Dictionary. It runs postInit on an AutoFillingConfigurationFilesMapping and checks which of its
 * key-value pairs get filled and that its target directory is set.
 */
package com.torrotro.deployit.plugin.dictionary

import com.torrotro.deployit.ci.{Application, Deployment, DeploymentPackage, Environment}
import com.torrotro.deployit.ci.mapping.KeyValuePair
import com.torrotro.deployit.plugin.dictionary.ci.{AutoFillingConfigurationFilesMapping, Dictionary}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class AutoFillerTest {

  @Test def fillsBlankPairsFromTheMostSpecificDictionaryKeyAndTakesTheTargetDirectory(): Unit = {
    val app = new Application; app.setLabel("Applications/Shop")
    val pkg = new DeploymentPackage; pkg.setApplication(app)
    val dict = new Dictionary
    // The keys run from general to specific: db.url, prod.db.url and shop.prod.db.url. The test
    // expects the most specific key, shop.prod.db.url, to win with shop-prod.
    Seq("db.url" -> "any", "prod.db.url" -> "prod", "shop.prod.db.url" -> "shop-prod", "shop.dir" -> "/opt/shop")
      .foreach { case (k, v) => dict.getKeyValuePairs.add(new KeyValuePair(k, v)) }
    val env = new Environment; env.setLabel("Environments/Prod"); env.addMember(dict)
    val mapping = new AutoFillingConfigurationFilesMapping
    // user already has a value and keeps it; unknown matches no dictionary key and stays blank.
    mapping.getKeyValuePairs.addAll(List(new KeyValuePair("db.url", ""), new KeyValuePair("user", "preset"),
      new KeyValuePair("unknown", ""), new KeyValuePair("TARGET_DIRECTORY", "")).asJava)
    dict.getKeyValuePairs.add(new KeyValuePair("TARGET_DIRECTORY", "/opt/shop/conf"))

    mapping.postInit(new Deployment(pkg, env))

    // TARGET_DIRECTORY is absent from the pairs after postInit. Its dictionary value,
    // /opt/shop/conf, is instead what getTargetDirectory returns.
    assertEquals(Map("db.url" -> "shop-prod", "user" -> "preset", "unknown" -> ""), KeyValuePair.toMap(mapping.getKeyValuePairs).asScala.toMap)
    assertEquals("/opt/shop/conf", mapping.getTargetDirectory)
  }
}
