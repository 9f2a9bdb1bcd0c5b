package com.torrotro.deployit.booter.local.validation;

import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

import java.util.Collection;
import java.util.regex.Pattern;

/** The rule behind @Regex: a string, or each string of a collection, must match the pattern. */
public class RegexValidator implements Validator<Object> {
    private String pattern;
    private String message;

    @Override
    public void validate(Object value, ValidationContext context) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> validate(v, context));
        } else if (value != null && !value.toString().isEmpty() && !Pattern.matches(pattern, value.toString())) {
            context.error(message, value);
        }
    }
}
