// Stands in for the maker's plugin manager class loader (com.torrotro.plugin), not served by Maven Central.
package com.torrotro.plugin.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/** Loads the classes and service entries of the installed plugins. */
public class PluginClassLoader extends URLClassLoader {
    public PluginClassLoader(URL[] plugins, ClassLoader parent) {
        super(plugins, parent);
    }
}
