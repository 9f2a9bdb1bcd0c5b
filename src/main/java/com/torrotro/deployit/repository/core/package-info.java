/**
 * Gives the configuration item types declared in this package the "core" type prefix.
 */
@Prefix("core")
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Prefix;
