/*
 * Declares a field-level validation rule that rejects a set, list or string-map property holding
 * more than one item. The Rule annotation binds the rule to the nested Validator under the rule
 * type wlp-singleton-collection, and ApplicableTo limits it to those property kinds. The validator
 * counts the items in the value, handling a Map separately from a Collection, and reports through
 * the validation context.
 */
package com.torrotro.deployit.plugin.wlp.validator;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.validation.ApplicableTo;
import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.deployit.plugin.api.validation.ValidationContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.Map;

/**
 * Annotation for custom validation that allows a collection property (list, set or map) to hold at most one item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Rule(clazz = SingletonCollection.Validator.class, type = "wlp-singleton-collection")
@ApplicableTo({PropertyKind.SET_OF_CI, PropertyKind.SET_OF_STRING,
        PropertyKind.LIST_OF_CI, PropertyKind.LIST_OF_STRING,
        PropertyKind.MAP_STRING_STRING})
@Target(ElementType.FIELD)
public @interface SingletonCollection {

    // The %s placeholder receives the item count that was found.
    static final String DEFAULT_MESSAGE = "The collection property can not contain more than 1 item, found: %s";

    public String message() default DEFAULT_MESSAGE;

    class Validator implements com.torrotro.deployit.plugin.api.validation.Validator<Object> {

        /**
         * Starts from the default text, and nothing in this class assigns it otherwise.
         */
        private String message = DEFAULT_MESSAGE;

        public void validate(Object value, ValidationContext context) {
            // Map properties are not Collections, so their size is taken directly
            int size = value instanceof Map ? ((Map<?, ?>) value).size() : ((Collection<?>) value).size();
            // Empty and single-item values pass; for example, a list of three items fails.
            if (size != 1 && size != 0) {
                // Passes the size as the argument for the placeholder, so three items yield
                // "found: 3".
                context.error(message, size);
            }
        }
    }
}
