package com.torrotro.deployit.plugin.was.container;

/** WebSphere Application Server versions, oldest first: WAS_85 is 8.5.x. */
public enum WasVersion {
    WAS_61, WAS_70, WAS_80, WAS_85, WAS_90;

    /** The version of a versionInfo version such as "8.5.5.20", or null when it is none of these. */
    public static WasVersion of(String version) {
        String[] parts = version.trim().split("\\.");
        try {
            return parts.length < 2 ? null : valueOf("WAS_" + parts[0] + parts[1]);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
