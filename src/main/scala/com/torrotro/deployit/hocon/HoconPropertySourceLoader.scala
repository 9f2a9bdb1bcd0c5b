/*
 * Turns a HOCON resource into a single Spring property source. The stream is read as UTF-8 and
 * parsed with the resource's description as its origin. Substitutions are then resolved, and each
 * leaf path becomes one key holding its unwrapped value.
 */
package com.torrotro.deployit.hocon

import com.typesafe.config.{ConfigFactory, ConfigParseOptions}
import org.springframework.core.env.{MapPropertySource, PropertySource}
import org.springframework.core.io.Resource

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets.UTF_8
import scala.jdk.CollectionConverters._
import scala.util.Using

/** Reads a HOCON file (substitutions resolved) as one property source of its flattened paths ("a.b.c"). */
class HoconPropertySourceLoader {
  def load(name: String, resource: Resource): java.util.List[PropertySource[_]] = {
    // Using closes the reader even when parsing or resolving throws, so a failed resolve does not
    // leave the stream open.
    val config = Using.resource(new InputStreamReader(resource.getInputStream, UTF_8))(r =>
      ConfigFactory.parseReader(r, ConfigParseOptions.defaults.setOriginDescription(resource.getDescription)).resolve())
    // entrySet yields only leaf paths, so {a {b {c = 1}}} gives the single key "a.b.c" with value
    // 1 and no key for a or a.b.
    val values: java.util.Map[String, AnyRef] = config.entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped).toMap.asJava
    java.util.List.of(new MapPropertySource(name, values))
  }
}
