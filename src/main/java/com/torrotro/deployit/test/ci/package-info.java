/**
 * Annotates the package with the test-ci prefix for its configuration item types.
 */
@Prefix("test-ci")
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Prefix;
