/**
 * Annotates this package with the prefix "secrets.aws.secretsmanager" through Prefix.
 */
@Prefix("secrets.aws.secretsmanager")
package com.torrotro.deployit.plugin.aws.secretmanager;

import com.torrotro.deployit.plugin.api.udm.Prefix;
