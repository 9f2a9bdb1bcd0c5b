package com.torrotro.deployit.booter.local.validation;

import com.torrotro.deployit.plugin.api.validation.ValidationContext;
import com.torrotro.deployit.plugin.api.validation.Validator;

/** The rule behind @Range: an integer must lie between minimum and maximum, both included. */
public class RangeValidator implements Validator<Integer> {
    private int minimum = Integer.MIN_VALUE;
    private int maximum = Integer.MAX_VALUE;
    private String message;

    @Override
    public void validate(Integer value, ValidationContext context) {
        if (value != null && (value < minimum || value > maximum)) {
            context.error(message, value, minimum, maximum);
        }
    }
}
