package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** The icon (a resource path) that shows a type in the user interface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeIcon {
    String value();
}
