package ai.digital.configuration.central.deploy.server

import java.util

import com.fasterxml.jackson.annotation.JsonProperty

import scala.beans.BeanProperty

/** deploy.server.http */
class HttpProperties {
  @BeanProperty var csp: CspProperties = new CspProperties
  @BeanProperty var gzip: GzipProperties = new GzipProperties
}

/** Content-Security-Policy header sent with every response when enabled. */
class CspProperties {
  @BeanProperty var enabled: Boolean = false
  @JsonProperty("policy-directives") @BeanProperty var policyDirectives: String = "frame-ancestors 'self'"
}

/** Response compression; compression is the deflate level (-1 is the library default), minSize is in KiB. */
class GzipProperties {
  @BeanProperty var enabled: Boolean = false
  @BeanProperty var compression: Int = -1
  @JsonProperty("min-size") @BeanProperty var minSize: Int = 2
  @JsonProperty("excluded-paths") @BeanProperty var excludedPaths: util.List[String] = util.List.of()
}
