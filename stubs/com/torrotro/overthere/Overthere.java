// Stand-in for the overthere library, written for this build: opens a connection by protocol name.
package com.torrotro.overthere;

import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.ssh.SshConnection;

public final class Overthere {
    private Overthere() {
    }

    public static OverthereConnection getConnection(String protocol, ConnectionOptions options) {
        switch (String.valueOf(protocol)) {
            case "local":
                return new LocalConnection(options);
            case "ssh":
                return new SshConnection(options);
            default:
                throw new IllegalArgumentException("protocol " + protocol + " is not supported by this replacement");
        }
    }
}
