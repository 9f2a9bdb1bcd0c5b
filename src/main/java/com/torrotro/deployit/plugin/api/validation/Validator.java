package com.torrotro.deployit.plugin.api.validation;

/** Checks a property value (or a whole item, for type rules) and reports what is wrong to the context. */
public interface Validator<T> {
    void validate(T value, ValidationContext context);
}
