package com.torrotro.deployit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a field with this annotation to use it as a property of a <code>ConfigurationItem</code>.
 * 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD })
public @interface ConfigurationItemProperty {
	
	/**
	 * Defines to the category into which the property belongs. 
	 * 
	 * It is used by the client to categorize the prompt for the property.
	 * 
	 * @return the category into which this property belongs.
	 */
	String category() default "Common";
	
	/**
	 * To make this a child CI containment
	 * 
	 * @return true if the property should be made as a containment
	 */
	boolean asContainment() default false;
	
	/**
	 * The label of the property. The labels are displayed by the XL Deploy client.
	 * 
	 * @return the label of the property
	 */
	String label() default "";
	
	/**
	 * The description of the property. Descriptions are displayed by the XL Deploy client.
	 * 
	 * @return the description of the property
	 */
	String description() default "";
	
	/**
	 * Controls if this property is required to have a value.
	 * 
	 * @return the required flag
	 */
	boolean required() default false;
	
	/**
	 * Controls if this property can be edited.
	 * 
	 * @return the editable flag
	 */
	boolean editable() default true;
	
	/** 
	 * Reinforce that the property class must match the property name.
	 * 
	 * @return the property class must match the property name
	 */
	boolean hasClass() default false;
	
	/**
	 * Treat the property as a password.
	 *
	 */
	boolean password() default false;

	/**
	 * Identifying property
	 * @return is this property part of the compound key for this CI
	 */
	boolean identifying() default false;

	/**
	 * Is this property used as parameter for ci discovery or is it a result of discovery
	 * @return is the property used as parameter for discovery
	 */
	boolean discoveryParam() default false;

	/**
	 * Defines whether when discovering this CI, this property is needed as discovery param
	 */
	boolean discoveryRequired() default true;

	/**
	 * The size of the input. The size can be used by the XL Deploy client.
	 * 
	 * @return the size {@link Size}
	 */
	Size size() default Size.DEFAULT;

	// Input size hint for the client; a property that does not set size() gets DEFAULT.
	// Annotations refer to these constants by name, so renaming or removing one breaks any
	// annotated class that uses it when that annotation is read. Adding new constants does not
	// affect existing uses.
	enum Size {
		DEFAULT, SMALL, MEDIUM, LARGE
	};	
}
