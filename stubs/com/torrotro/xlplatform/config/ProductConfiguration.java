// Stand-in for com.torrotro.xlplatform.config.ProductConfiguration of the maker's xl-platform library:
// a source of the product's configuration, read when a ConfigurationHolder is initialised.
package com.torrotro.xlplatform.config;

import com.typesafe.config.Config;

public interface ProductConfiguration {
    Config configuration();
}
