/*
 * Names a config file, a property key path, and a class name for deserialization.
 */
package com.torrotro.deployit.config.encryptor

case class EncryptEntry(fileName: String, pathKey: String, className: String)
