package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The description of a CLI object, printed by HelpScanner. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassHelp {
    String description();
}
