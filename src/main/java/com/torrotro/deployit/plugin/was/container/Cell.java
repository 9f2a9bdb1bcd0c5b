/*
 * Describes what any WebSphere cell exposes: its version, install home, admin login settings,
 * host, and derived paths to the config directory, plugin file and bin scripts. It combines the
 * WAS container, health-policy membership, Python managing and custom-property roles in one type.
 */
package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.DerivedProperty;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;

public interface Cell extends WasContainer, HealthPolicyMembershipContainer, PythonManagingContainer, WasCustomPropertyContainer {
    @Override
    @DerivedProperty("cellName")
    public String getCellName();
    public WasVersion getVersion();
    public void setVersion(WasVersion version);
    public String getWasHome();
    public int getPort();
    public Host getCellHost();
    public String getUsername();
    public String getPassword();
    public String getConfigDirPath();
    public String getPluginFilePath();
    public String getWsadminPath();

    public String getVersionInfoPath();

    public String getStartServerPath();

    public String getStopServerPath();

    public String getServerStatusPath();
}
