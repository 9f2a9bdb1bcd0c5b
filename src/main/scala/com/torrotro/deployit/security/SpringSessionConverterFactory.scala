/*
 * Declares a factory contract for two Spring converters, object to bytes and bytes to object, each
 * built from a given class loader.
 */
package com.torrotro.deployit.security

import org.springframework.core.convert.converter.Converter

trait SpringSessionConverterFactory {
  def buildSerializer(classLoader: ClassLoader): Converter[Object, Array[Byte]]
  def buildDeserializer(classLoader: ClassLoader): Converter[Array[Byte], Object]
}
