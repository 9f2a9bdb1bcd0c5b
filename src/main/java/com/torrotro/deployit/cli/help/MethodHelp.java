/*
 * Runtime-retained annotation that HelpScanner reads by reflection to document a CLI method's
 * description, parameters and return value.
 */
package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MethodHelp {
	String description() default "Not Documented";
	ParameterHelp[] parameters() default {};
	String returns() default "Nothing is returned from this method";
	String deprecated() default "";
}
