package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereFile;

import java.util.List;

/** A container whose PowerShell scripts run on its host with its own runtime, library scripts and command line. */
public interface PowerShellContainer extends HostContainer {
    /** Class path directory of scripts put before each script; none when empty. */
    String getRuntimePath();

    List<String> getLibraryScripts();

    CmdLine getScriptCommandLine(OverthereFile script);
}
