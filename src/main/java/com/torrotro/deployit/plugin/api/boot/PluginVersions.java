package com.torrotro.deployit.plugin.api.boot;

/** The plugin versions under the name the older server code uses. */
public class PluginVersions extends com.torrotro.deployit.booter.local.PluginVersions {
}
