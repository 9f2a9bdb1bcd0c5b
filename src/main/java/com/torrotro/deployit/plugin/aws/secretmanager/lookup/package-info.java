/**
 * Annotates the lookup package with the prefix "secrets.aws.secretsmanager.lookup".
 */
@Prefix("secrets.aws.secretsmanager.lookup")
package com.torrotro.deployit.plugin.aws.secretmanager.lookup;

import com.torrotro.deployit.plugin.api.udm.Prefix;
