/**
 * Marks the school package with the prefix "school" through the Prefix annotation.
 */
@Prefix("school")
package com.torrotro.deployit.plugin.test.school;

import com.torrotro.deployit.plugin.api.udm.Prefix;
