package com.torrotro.deployit.plugin.powershell;

import com.torrotro.overthere.OverthereConnection;

import java.util.Map;

/** Writes a (3.x style) step's variables as PowerShell assignments, passwords as they are. */
final class PowerShellVarsConverter {
    private PowerShellVarsConverter() {
    }

    static String javaToPowerShell(OverthereConnection connection, Map<String, Object> vars, boolean uploadArtifacts) {
        return SecurePowerShellVarsConverter.javaToPowerShell(connection, vars, uploadArtifacts, null, false);
    }
}
