package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One documented parameter of a MethodHelp, in parameter order. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterHelp {
    String name();
    String description();
}
