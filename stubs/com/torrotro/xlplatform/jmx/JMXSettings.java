// Stand-in for the maker's JMX library (xlplatform.jmx): the settings under "xl.jmx" (enabled, hostname, port).
package com.torrotro.xlplatform.jmx;

import com.typesafe.config.Config;

public class JMXSettings {

    private final boolean enabled;
    private final String hostname;
    private final int port;

    public JMXSettings(Config config) {
        enabled = config.hasPath("xl.jmx.enabled") && config.getBoolean("xl.jmx.enabled");
        hostname = config.hasPath("xl.jmx.hostname") ? config.getString("xl.jmx.hostname") : "localhost";
        port = config.hasPath("xl.jmx.port") ? config.getInt("xl.jmx.port") : 1099;
    }

    public boolean enabled() {
        return enabled;
    }

    public String hostname() {
        return hostname;
    }

    public int port() {
        return port;
    }
}
