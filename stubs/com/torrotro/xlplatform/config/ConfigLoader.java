// Stand-in for com.torrotro.xlplatform.config.ConfigLoader of the maker's xl-platform library:
// loads a named HOCON configuration.
package com.torrotro.xlplatform.config;

import java.io.File;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public final class ConfigLoader {
    private ConfigLoader() {
    }

    /**
     * Loads conf/{name} (or, when absent, the classpath resource {name}), with system properties
     * over it and reference.conf under it, all substitutions resolved.
     */
    public static Config loadWithDynamic(String name) {
        File file = new File("conf", name);
        return ConfigFactory.load(file.isFile() ? ConfigFactory.parseFile(file) : ConfigFactory.parseResourcesAnySyntax(name));
    }
}
