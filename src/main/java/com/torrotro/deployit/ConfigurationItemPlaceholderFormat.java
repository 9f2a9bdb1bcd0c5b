package com.torrotro.deployit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to mark the format used to replace placeholders in the fields marked with {@link ConfigurationItemPlaceholders}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationItemPlaceholderFormat {


}
