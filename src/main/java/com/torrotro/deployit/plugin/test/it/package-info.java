/**
 * Marks the it package with the prefix "it" through the Prefix annotation.
 */
@Prefix("it")
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.Prefix;
