package com.torrotro.deployit.plugin.api.flow;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

/** An artifact's content staged to a target, or to be copied there when a step asks for it. */
public interface StagedFile {
    OverthereFile get(OverthereConnection connection, ExecutionContext ctx);
}
