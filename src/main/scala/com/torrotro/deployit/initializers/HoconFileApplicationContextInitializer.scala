/*
 * Loads the classpath file test-xl-deploy.conf with HoconPropertySourceLoader and pushes every
 * resulting property source to the front of the context environment, so its values win over
 * sources already present.
 */
package com.torrotro.deployit.initializers

import com.torrotro.deployit.hocon.HoconPropertySourceLoader
import org.springframework.context.{ApplicationContextInitializer, ConfigurableApplicationContext}

class HoconFileApplicationContextInitializer extends ApplicationContextInitializer[ConfigurableApplicationContext] {

  import scala.jdk.CollectionConverters._

  override def initialize(applicationContext: ConfigurableApplicationContext) {
    try {
      val resource = applicationContext.getResource(s"classpath:test-xl-deploy.conf")
      val hoconPropertySourceLoader = new HoconPropertySourceLoader()
      val hoconProperties = hoconPropertySourceLoader.load("hoconProperties", resource).asScala.toList
      hoconProperties.foreach(hoconProperty =>
        applicationContext.getEnvironment().getPropertySources().addFirst(hoconProperty))
    } catch {
      // Checked IO failures are rethrown unchecked, because initialize cannot declare them.
      case e: java.io.IOException =>
        throw new RuntimeException(e)
    }
  }
}
