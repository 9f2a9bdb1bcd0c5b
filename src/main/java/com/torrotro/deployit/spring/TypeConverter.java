package com.torrotro.deployit.spring;

import com.torrotro.deployit.plugin.api.reflect.Type;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a string to a Type object
 */
public class TypeConverter implements Converter<String, Type> {


    @Override
    public Type convert(String source) {
        // No trimming or null handling here; Type.valueOf decides what input is accepted.
        return Type.valueOf(source);
    }
}
