package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.*;

/** Marks a static method that control tasks of type definitions delegate to, under the given name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delegate {
    String name();
}
