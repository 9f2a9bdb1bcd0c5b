/** The PowerShell plugin: steps that run PowerShell scripts on hosts. */
@Prefix("powershell")
package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.udm.Prefix;
