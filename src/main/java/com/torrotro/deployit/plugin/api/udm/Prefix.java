package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** The type prefix of the configuration item classes of a package. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface Prefix {
    String value();
}
