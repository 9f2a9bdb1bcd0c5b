/*
 * Binds the shared named-entity resolver to FileCopyStrategy, passing "file.FileCopyStrategy" and
 * "defaultCopyStrategy" as its two constructor arguments.
 */
package com.torrotro.deployit.plugin.file.defaults

import com.torrotro.deployit.core.defaults.DefaultNamedEntityResolver
import com.torrotro.deployit.plugin.file.FileCopyStrategy

class DefaultFileCopyStrategyResolver extends DefaultNamedEntityResolver[FileCopyStrategy]("file.FileCopyStrategy", "defaultCopyStrategy")
