/*
 * Loads two YAML files from the classpath into the context environment. getResources expands each
 * location into its matching resources. initialize then parses each resource with
 * YamlPropertySourceLoader, names the sources after the file and places them ahead of all existing
 * sources.
 */
package com.torrotro.deployit.initializers

import org.springframework.boot.env.YamlPropertySourceLoader
import org.springframework.context.{ApplicationContextInitializer, ConfigurableApplicationContext}
import org.springframework.core.io.Resource

class YamlFileApplicationContextInitializer extends ApplicationContextInitializer[ConfigurableApplicationContext] {

  import scala.jdk.CollectionConverters._

  def getResources(applicationContext: ConfigurableApplicationContext, patterns: List[String]): Array[Resource] =
    // Concatenates matches in pattern order; a pattern that matches nothing contributes nothing.
    patterns.foldLeft(Array.empty[Resource])((acc, item) => acc ++ applicationContext.getResources(item))

  val filesToInclude: List[String] = List[String]("classpath:test-deploy-repository.yaml", "classpath:test-deploy-task.yaml")

  override def initialize(applicationContext: ConfigurableApplicationContext) {
    for {
      resource <- getResources(applicationContext, filesToInclude)
    } {
      val yamlPropertySourceLoader = new YamlPropertySourceLoader()
      try {
        val yamlProperties = yamlPropertySourceLoader.load(resource.getFilename(), resource).asScala.toList
        // Because each source is inserted first, later files outrank earlier ones, so values from
        // test-deploy-task.yaml override those from test-deploy-repository.yaml.
        yamlProperties.foreach(yamlProperty =>
          applicationContext.getEnvironment().getPropertySources().addFirst(yamlProperty))
      } catch {
        case e: java.io.IOException =>
          throw new RuntimeException(e)
      }
    }
  }
}
