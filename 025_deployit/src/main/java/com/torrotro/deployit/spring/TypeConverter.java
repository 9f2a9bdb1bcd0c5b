/*
 * Spring converter that turns a string into a Type by calling Type.valueOf.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.plugin.api.reflect.Type;

import org.springframework.core.convert.converter.Converter;

public class TypeConverter implements Converter<String, Type> {
    @Override
    public Type convert(String source) {
        return Type.valueOf(source);
    }
}
