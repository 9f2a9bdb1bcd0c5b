/*
 * Accepts a string only if it is a case-insensitive boolean literal or a value wrapped in double
 * braces, otherwise reporting an error; null passes.
 */
package com.torrotro.deployit.booter.local.validation;

import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

import org.apache.commons.lang3.StringUtils;

public class BooleanOrPlaceholderValidator implements Validator<String> {

    @Override
    public void validate(String value, ValidationContext context) {
        if (value == null) {
            return;
        }
        if (!isPlaceholder(value) && !isBoolean(value)) {
            context.error("This value is not valid. The expected type is boolean or placeholder.", (Object) value);
        }
    }

    private boolean isPlaceholder(String param) {
        // Only the delimiters are checked, so "{{}}" counts as a placeholder.
        return StringUtils.startsWith(param, "{{") && StringUtils.endsWith(param, "}}");
    }

    private boolean isBoolean(String param) {
        // "TRUE" passes, but " true" or "yes" do not.
        return param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false");
    }
}
