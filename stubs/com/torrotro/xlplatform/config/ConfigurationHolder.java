// Stand-in for com.torrotro.xlplatform.config.ConfigurationHolder of the maker's xl-platform library:
// holds the server's loaded configuration for code that is not wired by Spring.
package com.torrotro.xlplatform.config;

import com.typesafe.config.Config;

public final class ConfigurationHolder {
    private static volatile Config config;

    private final ProductConfiguration product;

    public ConfigurationHolder(ProductConfiguration product) {
        this.product = product;
    }

    /** Loads the product's configuration and holds it. */
    public void init() {
        init(product.configuration());
    }

    public static void init(Config loaded) {
        config = loaded;
    }

    /** The held configuration, or null before the server has loaded one. */
    public static Config get() {
        return config;
    }
}
