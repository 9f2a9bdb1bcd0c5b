/*
 * Defines a test host whose PowerShell steps run the script file through the executable under
 * stubs/middleware/powershell, with no library scripts.
 */
package com.torrotro.deployit.plugin.test.it

import java.io.File

import com.torrotro.deployit.plugin.api.udm.Metadata
import com.torrotro.deployit.plugin.overthere.Host
import com.torrotro.deployit.plugin.powershell.PowerShellContainer
import com.torrotro.overthere.{CmdLine, OverthereFile}

/** Test type: a Windows host whose PowerShell is the stand-in in stubs/middleware. */
@Metadata(description = "A Windows host whose PowerShell is the stand-in")
class PowerShellHost extends Host with PowerShellContainer {
  override def getRuntimePath: String = ""
  override def getLibraryScripts: java.util.List[String] = java.util.Collections.emptyList()
  override def getScriptCommandLine(script: OverthereFile): CmdLine =
    // The relative path is resolved against the working directory, so the tests must run from the
    // project root for the executable to be found.
    CmdLine.build(new File("stubs/middleware/powershell/powershell").getAbsolutePath, "-NonInteractive", "-File", script.getPath)
}
