/**
 * Types of the Conjur plugin get the secrets.cyberark.conjur prefix, like the other secret stores.
 */
@Prefix("secrets.cyberark.conjur")
package com.torrotro.deployit.plugins.cyberark.conjur;

import com.torrotro.deployit.plugin.api.udm.Prefix;
