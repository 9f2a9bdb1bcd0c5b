/*
 * Fixed server locations held as relative File constants, plus the plugin file extension; the
 * class itself is never instantiated.
 */
package com.torrotro.deployit;

import java.io.File;

public final class XldServerPaths {

    private XldServerPaths() {
    }

    /**
     * Relative paths resolve against the process working directory.
     */
    public static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");
    public final static File EXT_FOLDER = new File("ext");
    public final static File XL_PLUGINS_FOLDER = new File("plugins");
    public final static File XL_HOTFIX_PLUGINS_FOLDER = new File("hotfix/plugins");
    public final static String XL_PLUGIN_EXTENSION = "xldp";


}
