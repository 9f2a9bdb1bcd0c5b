/*
 * Hands the given files unchanged to DefaultConfigurationHashProvider and adds no members of its
 * own.
 */
package com.torrotro.deployit.core.config.hash

import java.io.File

case class InMemoryConfigurationHashProvider(files: Seq[File]) extends DefaultConfigurationHashProvider(files)
