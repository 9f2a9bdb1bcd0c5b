/*
 * Describes a host as an infrastructure configuration item and turns its properties into Overthere
 * connection options to open a connection. getConnection builds new options on each call. Every
 * property the item's type descriptor lists is copied by name, except protocol and the temporary
 * directory. A jumpstation value is expanded recursively into nested options, a legacy CIFS
 * connection type is rewritten, and a non-blank temporary directory becomes the tmp option. The
 * check connection control task wraps the host in one step.
 */
package com.torrotro.deployit.plugin.overthere;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.flow.StagingTarget;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.step.CheckConnectionStep;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.cifs.CifsConnectionType;
import com.torrotro.xlplatform.satellite.Satellite;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, virtual = true, description = "Machine that runs middleware, on which scripts can be executed, etc.")
public class Host extends BaseContainer implements HostContainer, StagingTarget {

    /**
     * Selects the connection kind in Overthere.getConnection and is never copied into the options.
     */
    @Property(description = "Protocol to use when connecting to this host", hidden = true)
    private String protocol;

    @Property(description = "Operating system")
    private OperatingSystemFamily os;
    
    /**
     * Passed to Overthere under the key tmp, and only when it is not blank after trimming.
     */
    @Property(category = "Advanced", description = "Directory into which temporary files are stored. Will be cleaned up when the connection is closed.", required = false)
    private String temporaryDirectoryPath;

    public OverthereConnection getConnection() {
        logger.debug("Using connection protocol {}", protocol);
        // Options are rebuilt from the current property values, so a changed property applies to
        // the next connection.
        return Overthere.getConnection(protocol, getConnectionOptions());
    }

    private ConnectionOptions getConnectionOptions() {
        ConnectionOptions options = new ConnectionOptions();
        copyPropertiesToConnectionOptions(options, this);
        // A whitespace-only path such as "  " counts as blank, so no tmp option is set.
        if (!Strings.nullToEmpty(getTemporaryDirectoryPath()).trim().isEmpty()) {
            // The untrimmed value is stored.
            setConnectionOption(options, "tmp", getTemporaryDirectoryPath());
        }
        logger.debug("Created connection options: {}", options);
        return options;
    }

    @SuppressWarnings("unchecked")
    protected void copyPropertiesToConnectionOptions(ConnectionOptions options, ConfigurationItem ci) {
        // Reads each value through its descriptor, so the same code serves the host and a
        // jumpstation item.
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            setConnectionOption(options, pd.getName(), value);
        }

        // Runs after every property is copied so a copied connectionType is present; nested
        // jumpstation options are fixed the same way through recursion.
        fixLegacyCifsConnectionType(options);
    }

    private void setConnectionOption(ConnectionOptions options, String key, Object value) {
        // These two keys are skipped here because the caller handles them.
        if (!key.equals("protocol") && !key.equals("temporaryDirectoryPath")) {
            // Null values and values whose text is empty are left out rather than set.
            if (value != null && !Strings.isNullOrEmpty(value.toString())) {
                if (key.equals("jumpstation")) {
                    ConnectionOptions jumpstationOptions = new ConnectionOptions();
                    // The value must be a ConfigurationItem or the cast fails; its properties
                    // become a nested options object under the same key.
                    copyPropertiesToConnectionOptions(jumpstationOptions, (ConfigurationItem) value);
                    options.set(key, jumpstationOptions);
                } else {
                    options.set(key, value);
                }
            }
        }

    }

    // Replaces a legacy connection type value with the matching Overthere CifsConnectionType.
    private void fixLegacyCifsConnectionType(ConnectionOptions options) {
        Object connectionType = options.getOptional("connectionType");
        // Values that are already a CifsConnectionType, or absent, are left untouched.
        if (connectionType instanceof LegacyCifsConnectionType) {
            switch ((LegacyCifsConnectionType)connectionType) {
                case TELNET:
                    connectionType = CifsConnectionType.TELNET;
                    break;
                case WINRM:
                    connectionType = CifsConnectionType.WINRM;
                    break;
                // The HTTP and HTTPS variants both map to WINRM, and the protocol choice moves
                // into winrmEnableHttps, overwriting any value copied earlier.
                case WINRM_HTTP:
                    logger.warn("Translating legacy CIFS connection type " + LegacyCifsConnectionType.WINRM_HTTP +
                                " to new type " + CifsConnectionType.WINRM + " and setting " + "winrmEnableHttps" + " option to false");
                    connectionType = CifsConnectionType.WINRM;
                    options.set("winrmEnableHttps", false);
                    break;
                case WINRM_HTTPS:
                    logger.warn("Translating legacy CIFS connection type " + LegacyCifsConnectionType.WINRM_HTTPS +
                            " to new type " + CifsConnectionType.WINRM + " and setting " + "winrmEnableHttps" + " option to true");
                    connectionType = CifsConnectionType.WINRM;
                    options.set("winrmEnableHttps", true);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown value [%s] for property [%s] of type "
                            +LegacyCifsConnectionType.class.getName(), new Object[]{connectionType, connectionType}));
            }
            // Replaces the legacy enum so Overthere only sees the new type.
            options.set("connectionType", connectionType);
        }
    }

    @ControlTask(description = "Check connection")
    public List<Step<?>> checkConnection() {
        // The list holds exactly one step, which checks this host.
        return Lists.newArrayList((Step<?>) new CheckConnectionStep(this));
    }

    @Override
    public Host getHost() {
        // A host is its own container.
        return this;
    }

    public OperatingSystemFamily getOs() {
        return os;
    }

    public void setOs(OperatingSystemFamily os) {
        this.os = os;
    }

    /**
     * Not excluded by setConnectionOption, so when set it is also copied into the connection
     * options under its own name.
     */
    @Property(category = "Advanced", description = "Directory artifacts are staged to before a deployment runs; none when empty.", required = false)
    private String stagingDirectoryPath;

    /**
     * Also copied into the connection options under its own name when set.
     */
    @Property(category = "Advanced", description = "Satellite the host is reached through; none: the server itself.", required = false)
    private Satellite satellite;

    public String getStagingDirectoryPath() {
        return stagingDirectoryPath;
    }

    public Satellite getSatellite() {
        return satellite;
    }

    public String getTemporaryDirectoryPath() {
        return temporaryDirectoryPath;
    }

    public void setTemporaryDirectoryPath(String temporaryDirectoryPath) {
        this.temporaryDirectoryPath = temporaryDirectoryPath;
    }

    private static Logger logger = LoggerFactory.getLogger(Host.class);
}
