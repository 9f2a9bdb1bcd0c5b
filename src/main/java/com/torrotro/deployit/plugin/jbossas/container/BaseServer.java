package com.torrotro.deployit.plugin.jbossas.container;

import com.google.common.base.Function;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JBoss server installed on a host; inspection fills in its home, version, name and ports from
 * what the server's own tools report.
 */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "JBoss application server")
public abstract class BaseServer extends BaseContainer implements HostContainer {

    /** "7.1.1.Final" or "JBoss_5_1_0" gives the dotted number, "7.1.1" or "5.1.0"; else the text as given. */
    public static final Function<String, String> DECODE_VERSION = (Function<String, String> & Serializable) raw -> {
        Matcher m = Pattern.compile("(\\d+)[._](\\d+)(?:[._](\\d+))?").matcher(raw);
        return m.find() ? m.group(1) + "." + m.group(2) + (m.group(3) != null ? "." + m.group(3) : "") : raw.trim();
    };

    /** A file value as reported over JMX ("file:/opt/jboss/") gives the plain path ("/opt/jboss"). */
    public static final Function<String, String> DECODE_FILE_VALUE = (Function<String, String> & Serializable) raw -> {
        String path = raw.trim().replaceFirst("^file:", "");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    };

    @Property(asContainment = true, description = "Host the server runs on")
    private Host host;

    @Property(description = "Directory the server is installed in")
    private String home;

    @Property(required = false, description = "Version of the server")
    private String version;

    @Property(required = false, description = "Name of the server")
    private String serverName;

    @Property(required = false, description = "HTTP port")
    private Integer httpPort;

    @Property(required = false, description = "HTTPS port")
    private Integer httpsPort;

    @Property(required = false, description = "AJP port")
    private Integer ajpPort;

    @Override
    public Host getHost() {
        return host;
    }
}
