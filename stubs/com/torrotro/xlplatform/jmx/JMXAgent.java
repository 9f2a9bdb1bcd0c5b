// Stand-in for the maker's JMX library (xlplatform.jmx): when enabled, serves the platform MBean server
// over RMI at service:jmx:rmi:///jndi/rmi://<hostname>:<port>/jmxrmi.
package com.torrotro.xlplatform.jmx;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;

import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JMXAgent {

    public void start(JMXSettings settings) {
        if (!settings.enabled()) {
            return;
        }
        try {
            LocateRegistry.createRegistry(settings.port());
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + settings.hostname() + ":" + settings.port() + "/jmxrmi");
            JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer()).start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the JMX agent on port " + settings.port(), e);
        }
    }
}
