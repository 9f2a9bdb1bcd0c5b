/*
 * Recursively walks a nested YAML map and encrypts string values whose key contains "password",
 * leaving other values unchanged. It also reports whether any value needed new encryption.
 */
package com.torrotro.deployit.config.encryptor

import scala.jdk.CollectionConverters._

class YamlPropertySourceEncryptor(textEncryptor: DeployTextEncryptor) {
  // Returns whether any password value was newly encrypted, together with the updated map
  def process(input: java.util.Map[String, AnyRef]) : (Boolean, java.util.Map[String, AnyRef]) = {
    var found = false

    def traverse(m: java.util.Map[String, AnyRef]) : java.util.Map[String, AnyRef] = {
      // Builds a new map instead of mutating the input. Nested maps recurse, but lists pass
      // through unchanged, so passwords inside lists are not touched.
      m.asScala.toMap.map({
        case (key, value) => {
          val v = value match {
            case m: java.util.Map[String, AnyRef] => traverse(m)
            case s: String => {
              // The match is a case-sensitive substring test: `db-password` matches, `Password`
              // does not.
              if (key contains "password") {
                if (!textEncryptor.isEncrypted(s)) {
                  found = true
                }
                textEncryptor.ensureEncrypt(s)
              } else {
                s
              }
            }
            case m => m
          }
          (key, v)
        }
      }).asJava
    }

    val payload = traverse(input)

    (found, payload)
  }
}
