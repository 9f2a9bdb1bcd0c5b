package com.torrotro.deployit.server.api.importer;

/**
 * What a package to import is: its source, and the application (name, version) it holds. The
 * application's id is its root, the directories below it and its name; a name may itself hold
 * directories ("dir/app").
 */
public class PackageInfo {
    private final ImportSource source;
    private String applicationName;
    private String applicationVersion;
    private String applicationRoot = "Applications";
    private String directories = "/";

    public PackageInfo(ImportSource source) {
        this.source = source;
    }

    public ImportSource getSource() {
        return source;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationRoot() {
        return applicationRoot;
    }

    public void setApplicationRoot(String applicationRoot) {
        this.applicationRoot = applicationRoot;
    }

    /** The path between root and name, starting and ending with "/". */
    public void setDirectories(String directories) {
        this.directories = directories;
    }

    public String getApplicationId() {
        return applicationRoot + directories + applicationName;
    }
}
