/*
 * Describes a standalone WebSphere Liberty Profile server as a deployment container, with each
 * setting declared as an annotated field that the plugin framework fills from its metadata. The
 * settings cover the host and directory layout, a reload switch, and a Connector category for
 * reaching the server's REST JMX connector over HTTPS. The host is the only field with accessors
 * in this class, and getHost fulfils the HostContainer contract inherited through WlpContainer.
 */
package com.torrotro.deployit.plugin.wlp.container;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.api.validation.Range;
import com.torrotro.deployit.plugin.overthere.Host;

/**
 * This is the server container to which artifacts are deployed.
 */
@Metadata(
        description = "An standalone WebSphere Liberty Profile server",
        inspectable = true
)
public class Server extends BaseContainer implements WlpContainer {

    /**
     * Marked as containment, which ties the server to the host it sits under.
     */
    @Property(asContainment = true, description = "Host upon which the container resides")
    private Host host;

    /**
     * Root of the installation; the default configuration directory sits beneath it under
     * usr/servers and the deployed name.
     */
    @Property(description = "The base directory for the WebSphere Liberty Profile installation, such as /opt/IBM/WebSphereLiberty/.",
            label = "Root installation directory")
    private String wlpInstallDir;

    /**
     * Left null when not set; this class only describes the fallback path and does not compute it.
     */
    @Property(required = false, description = "The configuration directory of the WebSphere Liberty Profile server, " +
            "such as /opt/IBM/WebSphereLiberty/usr/servers/defaultServer. " +
            "Defaults to ${deployed.wlpInstallDir}/usr/servers/${deployed.name} if not specified.",
            label = "Server configuration directory")
    private String serverConfigDir;

    /**
     * A primitive field, so it can never be null; the declared default turns it on unless a user
     * clears it.
     */
    @Property(required = false, label = "Reload server configuration",
            defaultValue = "true",
            category = "Reloading",
            description = "Notify the WLP server about server.xml changes after deployments and undeployments.")
    private boolean reloadServerConfiguration;

    /**
     * Together with httpsPort, this names the endpoint of the REST JMX connector.
     */
    @Property(required = false, description = "Host name or IP address of the server.",
            category = "Connector")
    private String hostname;

    /**
     * Boxed so it can stay null when unset; the range check admits every TCP port from 0 through
     * 65535 inclusive.
     */
    @Property(required = false, label = "HTTPS port", description = "HTTPS port of the server where the REST JMX connector is exposed.",
            category = "Connector")
    @Range(minimum = 0, maximum = 65535, message = "Value should be in the range 0 through 65535.")
    private Integer httpsPort;

    /**
     * First half of the connector credentials, paired with the password below.
     */
    @Property(required = false, description = "Name of the user to authenticate agains the REST JMX connector.",
            category = "Connector")
    private String username;

    /**
     * Flagged as a password property, so the framework handles it as secret input.
     */
    @Property(required = false, description = "Password of the user.",
            password = true,
            category = "Connector")
    private String password;

    /**
     * Trust store used to check the server's certificate on the HTTPS connection.
     */
    @Property(required = false, label = "Trust store file path",
            description = "The trust store file containing authorized certificates.",
            category = "Connector")
    private String trustStorePath;

    /**
     * Flagged as a password property, like the connector password.
     */
    @Property(required = false, label = "Trust store password",
            description = "The password for the trust store file.",
            password = true,
            category = "Connector")
    private String trustStorePassword;

    /**
     * Hidden from ordinary editing; the default names the generic SSL protocol, while a value such
     * as TLSv1.2 pins one version.
     */
    @Property(required = false, description = "The underlying protocol used for communication, e.g. SSL, SSLv3, TLS, TLSv1.2 etc.",
            defaultValue = "SSL",
            hidden = true,
            category = "Connector")
    private String sslProtocol;

    /**
     * Hidden and off by default; turning it on skips matching the certificate against the
     * hostname.
     */
    @Property(required = false, defaultValue = "false",
            description = "Ignores host verification checks, use in development environments only.",
            hidden = true,
            category = "Connector")
    private boolean trustAllHostnames;

    /**
     * Hidden and off by default; turning it on skips certificate checks, so the trust store no
     * longer decides the outcome.
     */
    @Property(required = false, defaultValue = "false",
            description = "Ignores certificate verification checks, use in development environments only.",
            hidden = true,
            category = "Connector")
    private boolean trustAllCertificates;

    /**
     * The default of 60000 milliseconds allows one minute to open the connection.
     */
    @Property(required = false, defaultValue = "60000",
            description = "Timeout opening a communications link to the resource, in milliseconds.",
            hidden = true,
            category = "Connector")
    private Integer connectTimeout;

    /**
     * Uses the same one-minute default, applied to reads once the connection is open.
     */
    @Property(required = false, defaultValue = "60000",
            description = "Timeout reading from Input stream when a connection is established, in milliseconds.",
            hidden = true,
            category = "Connector")
    private Integer readTimeout;


    /**
     * Implements the HostContainer method that is reached through WlpContainer.
     */
    @Override
    public Host getHost() {
        // Returns the stored reference as it is, which stays null until it is assigned.
        return host;
    }

    /**
     * The only setter in this class; the other properties have no accessors here.
     */
    public void setHost(final Host host) {
        this.host = host;
    }
}
