/**
 * Marks every type in this package with the Prefix annotation, value settings.
 */
@Prefix("settings")
package com.torrotro.deployit.core.api.dto.settings;

import com.torrotro.deployit.plugin.api.udm.Prefix;
