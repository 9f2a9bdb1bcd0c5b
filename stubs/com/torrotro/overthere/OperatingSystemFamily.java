// Stand-in for the overthere library, written for this build: host OS families and their conventions.
package com.torrotro.overthere;

public enum OperatingSystemFamily {
    WINDOWS(".bat", "\\", "\r\n"), UNIX(".sh", "/", "\n"), ZOS(".sh", "/", "\n");

    private final String scriptExtension, fileSeparator, lineSeparator;

    OperatingSystemFamily(String scriptExtension, String fileSeparator, String lineSeparator) {
        this.scriptExtension = scriptExtension;
        this.fileSeparator = fileSeparator;
        this.lineSeparator = lineSeparator;
    }

    public String getScriptExtension() {
        return scriptExtension;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }
}
