package com.torrotro.deployit.booter.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The plugins on the classpath and their versions: each plugin ships a {@value #RESOURCE} resource with its
 * {@code plugin} name and {@code version}.
 */
public class PluginVersions {
    public static final String RESOURCE = "plugin-version.properties";
    private static Map<String, String> versions;

    private static synchronized Map<String, String> versions() {
        if (versions == null) {
            Map<String, String> found = new TreeMap<>();
            try {
                Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(RESOURCE);
                while (resources.hasMoreElements()) {
                    java.util.Properties p = new java.util.Properties();
                    try (InputStream in = resources.nextElement().openStream()) {
                        p.load(in);
                    }
                    found.put(p.getProperty("plugin"), p.getProperty("version"));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the plugin versions", e);
            }
            versions = found;
        }
        return versions;
    }

    public static Set<String> getRegisteredPlugins() {
        return versions().keySet();
    }

    /** The version of the plugin, or null if no such plugin is registered. */
    public static String getVersionFor(String plugin) {
        return versions().get(plugin);
    }
}
