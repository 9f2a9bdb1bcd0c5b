/*
 * Configuration item for PowerShell on a host. It holds the host that scripts run on, the program
 * to start, a runtime directory and a list of library scripts. It builds each script's command
 * line by passing powershellPath and the uploaded script to PowerShellStepUtils.commandLine.
 */
package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.List;

/** PowerShell on a host: the program that runs the scripts of the deployeds on it, with its runtime and library scripts. */
@SuppressWarnings("serial")
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "PowerShell on a host, which runs the scripts of PowerShell deployeds")
public class Container extends BaseContainer implements PowerShellContainer {
    @Property(asContainment = true, description = "Host PowerShell runs on")
    private Host host;
    /**
     * Becomes the first word of the command line unchanged, so a bare name such as "powershell" is
     * resolved on the host itself.
     */
    @Property(required = false, defaultValue = "powershell", description = "The PowerShell program: a path on the host, or a name found on its PATH")
    private String powershellPath = "powershell";
    @Property(required = false, hidden = true, description = "Class path directory of scripts put before each script")
    private String runtimePath;
    @Property(required = false, hidden = true, description = "PowerShell scripts loaded before each script run on this container")
    private List<String> libraryScripts = new ArrayList<>();

    @Override
    public Host getHost() {
        return host;
    }

    @Override
    public String getRuntimePath() {
        return runtimePath;
    }

    @Override
    public List<String> getLibraryScripts() {
        return libraryScripts;
    }

    @Override
    public CmdLine getScriptCommandLine(OverthereFile script) {
        // Example: powershellPath "pwsh" and script /tmp/x.ps1 give pwsh -ExecutionPolicy
        // Unrestricted -InputFormat None -NonInteractive -NoProfile -File /tmp/x.ps1.
        return PowerShellStepUtils.commandLine(powershellPath, script);
    }
}
