package com.torrotro.deployit.core.defaults

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

/** The default entity of a type: the configuration item of that type (`typeName`) with the given name. */
abstract class DefaultNamedEntityResolver[T <: ConfigurationItem](val typeName: String, val name: String)
