package com.torrotro.deployit.plugin.api.flow;

import com.torrotro.overthere.OverthereConnection;

/** A host that artifacts can be staged to before the steps that need them run. */
public interface StagingTarget {
    OverthereConnection getConnection();

    /** The directory staged files go to, or null when the target does not stage. */
    String getStagingDirectoryPath();
}
