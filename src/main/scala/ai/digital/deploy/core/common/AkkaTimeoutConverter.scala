/*
 * Turns duration strings into Akka Timeout values using HoconDurationConverter. The companion
 * object's method passes null through, while the class is a Spring converter applied when binding
 * configuration properties.
 */
package ai.digital.deploy.core.common

import ai.digital.configuration.central.deploy.converter.HoconDurationConverter
import akka.util.Timeout
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding
import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

object AkkaTimeoutConverter {

  // Null-safe variant: a null source yields a null timeout
  def convert(source: String): Timeout =
    Option(source).map(s => new Timeout(HoconDurationConverter.convert(s))).orNull
}

@Component
@ConfigurationPropertiesBinding
class AkkaTimeoutConverter extends Converter[String, Timeout] {
  /**
   * Unlike the object's method, this has no null guard.
   */
  def convert(source: String): Timeout = new Timeout(HoconDurationConverter.convert(source))
}
