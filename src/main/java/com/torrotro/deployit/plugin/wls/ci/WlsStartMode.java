/*
 * Three start modes: node manager, script or Windows service.
 */
package com.torrotro.deployit.plugin.wls.ci;

public enum WlsStartMode {
    NodeManager, Script, WindowsService
}
