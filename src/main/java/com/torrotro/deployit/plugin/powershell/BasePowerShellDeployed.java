package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.ArrayList;
import java.util.List;

/** A deployed handled by PowerShell scripts, with library scripts loaded before them. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed handled by PowerShell scripts")
public class BasePowerShellDeployed<D extends Deployable> extends BaseDeployed<D, HostContainer> {
    @Property(hidden = true, required = false, description = "PowerShell scripts loaded before each script of the deployed")
    private List<String> libraryScripts = new ArrayList<>();

    public List<String> getLibraryScripts() {
        return libraryScripts;
    }
}
