package com.torrotro.deployit.plugin.overthere;

/**
 * Legacy CIFS connection types; Host maps them to com.torrotro.overthere.cifs.CifsConnectionType.
 */
public enum LegacyCifsConnectionType {
    /**
     * A new constant needs a matching case in Host.fixLegacyCifsConnectionType, or that method
     * throws.
     */
    TELNET,
    WINRM,
    WINRM_HTTP,
    WINRM_HTTPS
}
