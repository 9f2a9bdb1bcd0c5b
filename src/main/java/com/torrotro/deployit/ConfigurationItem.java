package com.torrotro.deployit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to configure a class as a Configuration Item Type in XL Deploy.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ConfigurationItem {
	/**
	 * The description of the configuration item type
	 */
	String description() default "Description unavailable";
	
	/** 
	 * The place in the XL Deploy tree to store instances of this configuration item.
	 */
	String category() default "";

	/**
	 * The place in the JCR tree where XL Deploy expects the parent of each instance of this
	 * configuration item type
	 */
	ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;
	
	/**
	 * True if this configuration item is discoverable
	 */
	boolean discoverable() default false;
}
