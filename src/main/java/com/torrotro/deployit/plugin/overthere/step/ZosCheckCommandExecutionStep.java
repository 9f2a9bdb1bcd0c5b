/*
 * Specialises the command execution check with a description that names the host's address (or its
 * name) and its connection type. It also exposes that connection type as text.
 */
package com.torrotro.deployit.plugin.overthere.step;

import com.torrotro.deployit.plugin.overthere.Host;

public class ZosCheckCommandExecutionStep extends CheckCommandExecutionStep {

    private final String hostname;
    private final String connectionType;

    public ZosCheckCommandExecutionStep(Host host) {
        super(host);
        this.connectionType = host.getProperty("connectionType").toString();
        // The address falls back to the host name when the host has no address property.
        if (host.hasProperty("address")) {
            this.hostname = (String) host.getProperty("address");
        } else {
            this.hostname = host.getName();
        }
    }

    @Override
    public String getDescription() {
        return "Check whether XL Deploy can execute commands on " + hostname + " using " + connectionType;
    }

    public String getConnectionType() {
        return connectionType;
    }
}
