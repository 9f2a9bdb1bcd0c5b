/**
 * Gives every type in this package the test-v3 prefix.
 */
@Prefix("test-v3")
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Prefix;
