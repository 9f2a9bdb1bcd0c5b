package com.torrotro.deployit;

import java.io.File;

/**
 * All paths are relative, so they resolve against the process working directory.
 * CENTRAL_CONFIG_FOLDER reads CENTRAL_CONFIG_PATH before that field is declared. This works only
 * because the field is a compile-time constant referenced by its qualified name, so keep it a
 * static final String set from a literal.
 */
public final class XldServerPaths {

    private XldServerPaths(){}

    /**
     * Default path to the deployit.conf file.
     */
    public static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");

    /**
     * The base path for the configuration.
     */
    public static final File CONFIG_FOLDER = new File("conf");

    /**
     * The base path for the default Central Configuration resources.
     */
    public static final File CENTRAL_CONFIG_FOLDER = new File(XldServerPaths.CENTRAL_CONFIG_PATH);

    /**
     * The location of the type-defaults.properties configuration file.
     */
    public static final File TYPE_DEFAULTS = new File(CENTRAL_CONFIG_FOLDER, "type-defaults.properties");

    /**
     * The default location of the versioning file.
     */
    public static final File DEFAULT_CENTRAL_CONFIG_VERSION_FILE = new File("conf", "central-config.version");

    /**
     * The ext folder.
     */
    public static final File EXT_FOLDER = new File("ext");

    public static final File XL_PLUGINS_FOLDER = new File("plugins");

    /**
     * The folder for local plugins.
     */
    public static final File XL_PLUGINS_LOCAL_FOLDER = new File("plugins/__local__");

    /**
     * The folder for official plugins.
     */
    public static final File XL_PLUGINS_OFFICIAL_FOLDER = new File("plugins/xld-official");

    /**
     * The name of the central configuration path.
     */
    public static final String CENTRAL_CONFIG_PATH = "centralConfiguration";

    /**
     * The folder for hotfix plugins.
     */
    public static final File XL_HOTFIX_PLUGINS_FOLDER = new File("hotfix/plugins");

    /**
     * The extension for XL plugins.
     */
    public static final String XL_PLUGIN_EXTENSION = "xldp";
}
