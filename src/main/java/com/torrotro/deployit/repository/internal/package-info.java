/**
 * Gives the types declared in this package, such as Root, the "internal" prefix.
 */
@Prefix("internal")
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Prefix;
