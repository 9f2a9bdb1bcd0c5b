package com.torrotro.deployit.plugin.api.validation;

import java.lang.annotation.*;

/**
 * Marks an annotation as a validation rule. The booter creates a {@code clazz} for each use and copies the
 * annotation's values into its fields of the same name; {@code type} names the rule in type definitions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Rule {
    Class<? extends Validator<?>> clazz();

    String type();
}
