package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.ReleaseInfo;

/** The version of the running server, as its release information tells it. */
public final class CurrentVersion {
    private CurrentVersion() {
    }

    public static String get() {
        return ReleaseInfo.getReleaseInfo().getVersion();
    }
}
