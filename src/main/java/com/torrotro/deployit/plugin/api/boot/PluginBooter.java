package com.torrotro.deployit.plugin.api.boot;

import com.torrotro.deployit.booter.local.LocalBooter;

/** The type system booter under the name plugin tools use. */
public class PluginBooter extends LocalBooter {
}
