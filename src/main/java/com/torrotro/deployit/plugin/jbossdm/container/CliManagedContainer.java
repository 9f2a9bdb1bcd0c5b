/*
 * Describes a JBoss installation managed through its command-line interface. The host, install
 * directory, management address and port, and credentials are configuration properties.
 * createDaemon combines them into a CliDaemon. The CLI path is built from the host operating
 * system's file separator and script extension, so the same container definition works on any host
 * family.
 */
package com.torrotro.deployit.plugin.jbossdm.container;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.jbossdm.step.CliDaemon;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.OperatingSystemFamily;

/** A JBoss domain or standalone server managed through the JBoss CLI, which runs on its host. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "JBoss domain or server managed through the CLI")
public abstract class CliManagedContainer extends BaseContainer implements HostContainer {

    @Property(asContainment = true, description = "Host the CLI runs on")
    private Host host;

    @Property(description = "Directory JBoss is installed in")
    private String home;

    /**
     * If unset, the management interface is reached at localhost. The CLI runs on the host, so
     * localhost means that host.
     */
    @Property(required = false, defaultValue = "localhost", description = "Host of the management interface")
    private String adminHostAddress;

    /**
     * The port defaults to 9999 when it is not set.
     */
    @Property(required = false, defaultValue = "9999", description = "Port of the management interface")
    private int adminPort;

    @Property(required = false, description = "User of the management interface")
    private String username;

    @Property(required = false, password = true, description = "Password of the management interface")
    private String password;

    @Override
    public Host getHost() {
        return host;
    }

    /** A new CLI daemon on this container's management interface, running bin/jboss-cli of its home on its host. */
    public CliDaemon createDaemon() {
        OperatingSystemFamily os = host.getOs();
        // Home "/opt/jboss" on a Unix host gives "/opt/jboss/bin/jboss-cli" followed by that
        // family's script extension.
        String cli = home + os.getFileSeparator() + "bin" + os.getFileSeparator() + "jboss-cli" + os.getScriptExtension();
        // Each call builds a new daemon. BaseStep keeps one per container in the execution
        // context, so steps reuse it instead of calling this again.
        return new CliDaemon(cli, username, password, adminHostAddress, adminPort, host);
    }
}
