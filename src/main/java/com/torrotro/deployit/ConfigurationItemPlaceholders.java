package com.torrotro.deployit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to mark the property containing a map of variables that are replaced at the moment
 * the package is deployed on the target.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationItemPlaceholders {


}
