// Stands in for the cloud host library's factory (com.torrotro.overcast.host.CloudHostFactory). Hosts are
// configured in overcast.conf on the classpath (or -Dovercast.conf.file), one section per label:
//   <label>.hostname = the name of a host that is already running; such a host needs no setup or teardown.
package com.torrotro.overcast.host;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

public final class CloudHostFactory {

    private CloudHostFactory() {
    }

    /** The host configured under the label, or null when there is none. */
    public static CloudHost getCloudHost(String label) {
        String file = System.getProperty("overcast.conf.file");
        Config config = (file != null ? ConfigFactory.parseFile(new File(file)) : ConfigFactory.parseResources("overcast.conf")).resolve();
        String path = "\"" + label + "\".hostname";
        if (!config.hasPath(path)) {
            return null;
        }
        final String hostName = config.getString(path);
        return new CloudHost() {
            public void setup() {
            }

            public void teardown() {
            }

            public String getHostName() {
                return hostName;
            }
        };
    }
}
